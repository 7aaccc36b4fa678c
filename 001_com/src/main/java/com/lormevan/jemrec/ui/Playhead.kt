package com.lormevan.jemrec.ui

/** How the shown play position follows the player. */
internal object Playhead {
    /** How often the position is read while a recording plays: once a frame at 60 frames a second. */
    const val FRAME_MS = 16L
}

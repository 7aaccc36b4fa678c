package com.lormevan.jemrec.capture

/** Types describing the playback state. */
class PlaybackRules {
    /** Audio focus changes the player reacts to. */
    enum class Focus { GAIN, LOSS, LOSS_TRANSIENT, LOSS_TRANSIENT_CAN_DUCK }

    /** Whether playback is wanted, and whether it is held back meanwhile. */
    data class Playing(val wanted: Boolean, val heldBack: Boolean)

    enum class Access { ALL, TRANSPORT, NONE }

    /**
     * The title is always given, but the subtitle may be null.
     */
    data class Titles(val title: String, val subtitle: String?)
}

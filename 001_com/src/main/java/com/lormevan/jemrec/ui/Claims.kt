package com.lormevan.jemrec.ui

import com.lormevan.jemrec.recordings.Recording

/**
 * The recordings a delete or restore is already working on, by name, so a second tap while the
 * first is under way does not act on them again.
 */
class Claims() {
    private val held = HashSet<String>()

    /** The player whose controller and state the ear watch moves ([EarWatch.controls]). */
    internal lateinit var places: Playback

    internal constructor(places: Playback) : this() { this.places = places }

    /** Claims those of [recordings] nobody holds yet, and returns them. */
    fun take(recordings: List<Recording>): List<Recording> = synchronized(held) {
        recordings.filter { held.add(it.name) }
    }

    /** Lets [recordings] go again once their action is over. */
    fun give(recordings: List<Recording>) = synchronized(held) {
        held.removeAll(recordings.map { it.name }.toSet())
    }
}

package com.lormevan.jemrec.recordings

/** A part of a call: its packets and when it starts. */
class Part(
    val name: String,
    val incoming: Boolean,
    val startMillis: Long,
    val packets: List<*>,
    /** Negative when there is none. */
    val callAt: Long,
)

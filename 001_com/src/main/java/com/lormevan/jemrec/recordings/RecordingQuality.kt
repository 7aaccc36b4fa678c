package com.lormevan.jemrec.recordings

/**
 * How recordings are encoded: the bit rate the daemon is told (its own default is 64 kbps), and
 * about how much an hour of it takes.
 */
enum class RecordingQuality(val bitRate: Int) {
    STANDARD(64_000);

    /** Megabytes an hour at this bit rate. */
    val mbPerHour: Double get() = bitRate / 8.0 * 3600 / 1_000_000
}

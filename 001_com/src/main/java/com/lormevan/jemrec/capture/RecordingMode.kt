package com.lormevan.jemrec.capture

/** How calls are recorded; stored by name under "recording_mode" (see [LastCallReport.of]). */
enum class RecordingMode {
    AUTOMATIC,
    ON_DEMAND,
}

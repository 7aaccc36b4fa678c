package com.lormevan.jemrec.capture

/** The call monitor's standing notice. */
object CallNotice {
    /** Why the recording stopped before the call did: not at all, or the recorder is being brought back. */
    enum class Stopped { NO, TRYING }

    const val CHANNEL = "jemrec.monitor.v1"
    const val ID = 30
}

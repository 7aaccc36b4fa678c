package com.lormevan.jemrec.calls

/** What the call log tells of a call, as the matching of calls to recordings reads it. */
object CallLogLookup {

    /** A call log entry: when it was logged and whether the call came in. */
    data class Entry(val at: Long, val incoming: Boolean)

    /** A logged call: when, how long, and whether it came in. */
    data class LoggedCall(val at: Long, val seconds: Int, val incoming: Boolean)
}

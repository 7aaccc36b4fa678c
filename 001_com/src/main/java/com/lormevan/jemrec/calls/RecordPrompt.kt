package com.lormevan.jemrec.calls

/** What the record prompt says about the call. */
object RecordPrompt {
    /** "An incoming call", "An outgoing call", or the messenger [remote] names for an app's call. */
    fun callText(remote: String?, incoming: Boolean): String {
        val direction = if (incoming) "incoming" else "outgoing"
        return if (remote.isNullOrBlank()) "An $direction call is starting. Record it?"
        else "An $direction call in $remote is starting. Record it?"
    }
}

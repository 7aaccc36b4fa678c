package com.lormevan.jemrec.capture

import android.telecom.Call
import java.util.concurrent.ConcurrentHashMap

/** The calls telecom has given CallTracker, by creation time, while they last. */
object LiveCalls {
    val live = ConcurrentHashMap<Long, Call>()

    /** The live calls now. */
    val calls: () -> List<Call> = { live.values.toList() }

    /** Whether a call is on hold. */
    fun held(): Boolean = live.values.any { it.details.state == Call.STATE_HOLDING }
}

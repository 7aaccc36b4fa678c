/*
 * Tests one moment against the coverage history, measured from a fixed date.
 */
package com.lormevan.jemrec.recordings

import com.lormevan.jemrec.calls.AfterCall
import com.lormevan.jemrec.calls.CoverageHistory
import java.util.Date

/** Whether the history says recording was off at the given offset from [date]. */
class RecordingSaverLambda6(
    private val history: List<RevealedRecording>,
    private val date: Date,
    private val id: Byte,
) : Function1<Long, Boolean> {

    override fun invoke(offset: Long): Boolean {
        return when (id) {
            // With date.time 10000 and offset 2500, the state at 12500 is looked up, and only OFF
            // gives true.
            0.toByte() -> AfterCall.stateAt(date.time + offset, history) == CoverageHistory.State.OFF
            else -> AfterCall.stateAt(date.time + offset, history) == CoverageHistory.State.OFF
        }
    }
}

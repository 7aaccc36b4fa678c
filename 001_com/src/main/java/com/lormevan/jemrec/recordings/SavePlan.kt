/*
 * Groups the data types a save plan works with: who the call was with and its length (Who), how a
 * recording is cut into parts (Cut), the outcome for a finished call as a closed Decision
 * hierarchy, and the settings that steer it.
 */
package com.lormevan.jemrec.recordings

class SavePlan {

    class Who(
        val party: FileNames.Party,
        val contactIds: List<Long>,
        val seconds: Int,
        val loggedAt: Long?,
    )

    class Cut(
        val parts: List<RecordingSaver.Part>,
        val message: Boolean,
        val clockOffset: Long?,
        val orWhole: RecordingSaver.Part?,
        val notKept: Int,
        val fromFirst: Boolean,
    )

    /** What is done with a finished call's recording. */
    sealed interface Decision

    data class NotAnswered(val start: Long, val incoming: Boolean) : Decision

    data class LeaveOut(val leftOut: List<LeftOut>) : Decision

    data class LeftOut(val start: Long, val incoming: Boolean, val seconds: Int, val callAt: Long)

    enum class Drop { DUPLICATE, GREETING_HANG_UP, GREETING_FAILED }

    /**
     * Unlike LeaveOut, Save keeps some parts while still listing the calls it left out.
     */
    data class Save(val parts: List<RecordingSaver.Part>, val leftOut: List<LeftOut>) : Decision

    class Settings(
        val format: FileNames.Format,
        val ruled: Boolean,
        val keeps: (List<Long>) -> Boolean,
    )
}

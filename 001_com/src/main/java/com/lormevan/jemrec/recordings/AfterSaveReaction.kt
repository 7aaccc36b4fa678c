package com.lormevan.jemrec.recordings

import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.core.content.edit
import com.lormevan.jemrec.calls.AfterCall
import com.lormevan.jemrec.rethrowingCancellation

/**
 * Outcomes after which the call will never be saved.
 */
val DROPPED = setOf(
    RecordingSaver.Outcome.Empty,
    RecordingSaver.Outcome.Skipped,
    RecordingSaver.Outcome.NotAnswered,
    RecordingSaver.Outcome.GreetingHangUp
)

/**
 * Exhaustive over the outcome type, so a new outcome must be mapped here to compile.
 */
fun kindOf(outcome: RecordingSaver.Outcome) = when (outcome) {
    is RecordingSaver.Outcome.Saved -> AfterSave.Kind.SAVED
    RecordingSaver.Outcome.Empty -> AfterSave.Kind.EMPTY
    RecordingSaver.Outcome.Gone -> AfterSave.Kind.GONE
    RecordingSaver.Outcome.Busy -> AfterSave.Kind.BUSY
    RecordingSaver.Outcome.Skipped -> AfterSave.Kind.SKIPPED
    RecordingSaver.Outcome.NotAnswered -> AfterSave.Kind.NOT_ANSWERED
    RecordingSaver.Outcome.GreetingHangUp -> AfterSave.Kind.GREETING_HANG_UP
    RecordingSaver.Outcome.GreetingFailed -> AfterSave.Kind.GREETING_FAILED
    is RecordingSaver.Outcome.Failed -> AfterSave.Kind.FAILED
}

/**
 * Returns whether [cue] was raised. The caller passes this on to the calls it reacts to afterwards.
 */
suspend fun react(
    plan: SavePlan,
    context: Context,
    outcome: RecordingSaver.Outcome,
    number: String,
    incoming: Boolean,
    collector: AfterSave.Collector,
    cueAlreadyRaised: Boolean,
    cue: (String) -> Unit,
): Boolean {
    val row = plan.row(kindOf(outcome), collector)

    if (row.failing == AfterSave.Failing.CLEAR) RecordingSaver.failingSince(context, number, true)

    row.log?.let { if (row.warn) Log.w("JemRec", it(number)) else Log.i("JemRec", it(number)) }

    // A saved call no longer needs its not-recorded mark; once no marks are left the notice goes too.
    if (outcome is RecordingSaver.Outcome.Saved) {
        // Same lock as the later write so the two read-modify-write steps on the set never
        // interleave.
        synchronized(AfterCall) {
            val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
            val marked = prefs.getStringSet("not_recorded_for", emptySet()) ?: emptySet()
            if (number in marked) {
                val left = marked - number
                prefs.edit {
                    if (left.isEmpty()) remove("not_recorded_for") else putStringSet("not_recorded_for", left)
                }
                if (left.isEmpty()) {
                    // Wrapped so a failure to cancel does not stop the rest of the reaction.
                    runCatching { context.getSystemService(NotificationManager::class.java)!!.cancel(AfterCall.NOT_RECORDED_ID) }
                }
            }
        }
    }

    // And one we decided not to keep will never be saved.
    if (outcome in DROPPED) AfterCall.neverSaved(context, number)

    if (row.notice && outcome is RecordingSaver.Outcome.Saved) {
        // Wrapped so a failing notice does not stop what follows.
        runCatching { AfterCall.saved(context, outcome, outcome.incoming, outcome.startMillis) }
            .onFailure { Log.w("JemRec", collector.tag + ": after-call notice failed", it) }
    }
    if (row.missedCheck) {
        // Cancellation is rethrown; any other failure is only logged.
        runCatching { AfterCall.check(context) }.rethrowingCancellation()
            .onFailure { Log.w("JemRec", collector.tag + ": missed-call check failed", it) }
    }
    row.tell?.let { tell ->
        val reason = tell == AfterSave.Tell.NO_AUDIO

        synchronized(AfterCall) { // a plain write back would drop a mark another thread had only just made
            val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)

            // Earlier marks are kept when a cue was already raised or the not-recorded notice is still
            // showing; otherwise the set starts afresh.
            val carried = cueAlreadyRaised || runCatching {
                // Same notice id as the one cancelled above; if the query fails, the notice counts
                // as not showing.
                context.getSystemService(NotificationManager::class.java)!!.activeNotifications.any {
                    it.id == AfterCall.NOT_RECORDED_ID
                }
            }.getOrDefault(false)
            val prior = if (carried) prefs.getStringSet("not_recorded_for", emptySet()) ?: emptySet() else emptySet()

            // Only NO_AUDIO adds this number to the set; any other tell clears it, e.g. prior {a}
            // with NO_AUDIO gives {a, number}.
            prefs.edit { putStringSet("not_recorded_for", if (reason) prior + number else emptySet()) }
        }
    }

    row.tell?.let { tell ->
        when (tell) {
            // REASON needs a Failed outcome; any other outcome makes this cast throw.
            AfterSave.Tell.REASON -> cue((outcome as RecordingSaver.Outcome.Failed).reason)

            AfterSave.Tell.NO_AUDIO -> cue("No call audio came through. Some phones do not allow calls to be recorded.")

            AfterSave.Tell.GREETING_FAILED ->
                cue("The answering machine answered a call, but could not play your greeting, so it hung up. Run the test call in Settings, Answering machine.")
        }
    }

    if (row.noteEmpty) {
        DaemonFile.parse(number).start?.let { AfterCall.noteRecording(context, it, incoming, 0, -1L) }
    }

    // Same rule as REASON: the cast throws unless the outcome is Failed.
    if (row.failing == AfterSave.Failing.COUNT) RecordingSaver.failedAgain(context, number, outcome as RecordingSaver.Outcome.Failed)

    // True whenever the row has a tell, even when a cue was already raised earlier.
    return row.tell != null
}

/**
 * React to every outcome of one call.
 *
 * One number is picked as the main one: the longest saved recording, else the given number or the first
 * that stopped as gone, busy or failed, else the last. It is reacted to with [collector] and [cue], every
 * other number with [voicemailCollector] and [cueVoicemail].
 */
internal suspend fun reactToCall(
    plan: SavePlan,
    context: Context,
    outcomes: ArrayList<Triple<String, Boolean, RecordingSaver.Outcome>>,
    cueAlreadyRaised: String?,
    collector: AfterSave.Collector,
    cue: (String) -> Unit,
    voicemailCollector: AfterSave.Collector,
    cueVoicemail: (String) -> Unit,
) {
    if (outcomes.isEmpty()) return

    val kinds = outcomes.map { (number, _, outcome) ->
        Triple(number, kindOf(outcome), (outcome as? RecordingSaver.Outcome.Saved)?.seconds ?: 0.0)
    }

    // Main number pick: with saved recordings of 12.5 s and 40.0 s, the 40.0 s one wins; with none
    // saved, the given number wins only if it stopped as gone, busy or failed, and a gone or busy
    // one is preferred over a failed one.
    val voicemailNumber = kinds.filter { it.second == AfterSave.Kind.SAVED }.maxByOrNull { it.third }?.first ?: run {
        val kind = kinds.firstOrNull { it.first == cueAlreadyRaised }?.second
        val stopped = setOf(AfterSave.Kind.GONE, AfterSave.Kind.BUSY)
        if (kind in stopped) {
            // Safe: kind is non-null only when some entry matched cueAlreadyRaised.
            cueAlreadyRaised!!
        } else {
            kinds.firstOrNull { it.second in stopped }?.first
                ?: if (kind == AfterSave.Kind.FAILED) {
                    cueAlreadyRaised!!
                } else {
                    kinds.firstOrNull { it.second == AfterSave.Kind.FAILED }?.first
                        ?: cueAlreadyRaised?.takeIf { kind != null }
                        ?: kinds.last().first
                }
        }
    }

    var cueRaised = false

    // The main number is reacted to first.
    outcomes.sortedByDescending { it.first == voicemailNumber }.forEach { (number, incoming, outcome) ->
        val raised = if (number == voicemailNumber) {
            react(plan, context, outcome, number, incoming, collector, cueRaised, cue)
        } else {
            react(plan, context, outcome, number, incoming, voicemailCollector, cueRaised, cueVoicemail)
        }
        // Once any reaction raised a cue, later ones keep the earlier not-recorded marks instead
        // of starting the set afresh.
        cueRaised = cueRaised || raised
    }
}

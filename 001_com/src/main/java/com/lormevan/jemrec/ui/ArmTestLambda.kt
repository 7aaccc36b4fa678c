package com.lormevan.jemrec.ui

import com.lormevan.jemrec.answering.AnswerDiagnostics
import com.lormevan.jemrec.recorder.DaemonClient
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

// Arms a test at the daemon and yields (window, deadline, refusal).
// A refusal is kept under the arming's sequence number; the arming flag
// is cleared however the arming ends.
internal fun AnswerController.armTest(
    incoming: Boolean,
    number: String,
    armingSeq: Long,
): Deferred<Triple<Long, Long, String?>> = AnswerController.outliving.async {
    try {
        DaemonClient.syncGreeting(app)
        DaemonClient.setAnswering(app)
        // Incoming tests stay armed three minutes, as the refusal text says, and outgoing ones 15
        // s. Called at 1_000_000 ms, an incoming deadline is 1_180_000.
        val windowMs = if (incoming) 180_000L else 15_000L
        val fresh = System.currentTimeMillis() + windowMs
        // DaemonClient.armTest does its own work on the IO dispatcher
        var arming = DaemonClient.armTest(app, number, incoming, fresh)
        // If the second reading is also UNANSWERED, it falls through to the refusal saying the
        // test may be armed anyway.
        if (arming == DaemonClient.TestArming.UNANSWERED) {
            // Nothing answered on the daemon's side: take a second reading.
            arming = afterNoAnswer(fresh)
        }
        val refusal = when (arming) {
            DaemonClient.TestArming.ARMED -> {
                AnswerDiagnostics.noteTestArmed(app, incoming, fresh)
                null
            }
            DaemonClient.TestArming.BAD_NUMBER ->
                "that number cannot be dialled"
            DaemonClient.TestArming.EMERGENCY ->
                "an emergency number is never called for a test"
            DaemonClient.TestArming.NO_GREETING ->
                "the recorder does not have your greeting yet - try again in a moment"
            DaemonClient.TestArming.BUSY ->
                "the last test call is still going on"
            DaemonClient.TestArming.UNANSWERED ->
                if (incoming) {
                    "the recorder did not answer, and may have armed the test all the same: " +
                        "a call in the next three minutes may be answered with your greeting, unread"
                } else {
                    "the recorder did not answer, and may be placing the call all the same; " +
                        "how it goes is not read"
                }
            else -> "the recorder could not arm a test call"
        }
        // ARMED yields null, so a success stores nothing and leaves older refusals in place.
        refusal?.let {
            refusals[armingSeq] = it
            // only the latest arming's refusal is kept
            refusals.keys.removeIf { seq -> seq != armingSeq }
        }
        Triple(windowMs, fresh, refusal)
    } finally {
        // This runs on failure and cancellation too, so the flag never stays set.
        testArming.set(false)
    }
}

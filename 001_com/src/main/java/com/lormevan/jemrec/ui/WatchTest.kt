package com.lormevan.jemrec.ui

import android.util.Log
import com.lormevan.jemrec.answering.AnswerDiagnostics
import com.lormevan.jemrec.answering.AnswerDiagnostics.PendingTest
import com.lormevan.jemrec.answering.AnswerDiagnostics.Verdict
import com.lormevan.jemrec.recorder.DaemonClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/**
 * Follow a test call the recorder placed, and report how it went when it ends.
 *
 * The result is re-read from the daemon every couple of seconds until it is known or the wait
 * runs out. The wait is the given window plus a grace period, counted from now.
 */
internal suspend fun AnswerController.watchTest(window: Long) {
    // The deadline is fixed once, here. For example, a window of 60_000 ms gives up 180 s from
    // now.
    val until = System.currentTimeMillis() + window + Grace
    var result = DaemonClient.testResult(app)
    var state: String?
    var fault: String?
    while (true) {
        state = result?.get("state")
        // The recorder reports an arming that is not the one this screen is waiting for.
        val stale = result?.get("arming")?.toLongOrNull()?.let { it != _state.value.testUntil } ?: false
        // Restart and stale checks come before "done", so a result from another arming is never
        // recorded as this test's.
        when {
            state == "none" -> {
                fault = "the recorder restarted, so no test call is armed now"
                break
            }
            stale -> {
                fault = "the recorder no longer has this test call"
                break
            }
            state == "running" -> {
                _state.update { it.copy(test = "running") }
            }
            state == "done" -> {
                val type = result?.get("voice")?.toIntOrNull() ?: -1
                val wifi = result?.get("wifi")?.toIntOrNull() ?: -1
                // A Wi-Fi flag of 1 wins over any voice type. A missing value becomes -1 and falls
                // to the unknown case.
                val kind = when {
                    wifi == 1 -> "Wi-Fi Calling"
                    type == 18 -> "Wi-Fi Calling"
                    type == 13 -> "VoLTE"
                    type == 20 -> "VoNR"
                    type in listOf(3, 5, 6, 8, 9, 10, 12, 14, 15, 17) -> "3G"
                    type in listOf(1, 2, 4, 7, 11, 16) -> "2G"
                    else -> "an unknown call type"
                }
                // Nothing played or the microphone was not muted: it failed. Otherwise the
                // played audio length must roughly match the real time and a route must exist.
                val verdict = if (result?.get("played") == "0" || result?.get("mute") == "0") Verdict.FAILS
                    else {
                        val audio = result?.get("audioms")?.toLongOrNull() ?: 0L
                        val real = result?.get("realms")?.toLongOrNull() ?: 0L
                        // Missing or zero lengths give no ratio, which also avoids dividing by
                        // zero.
                        if (audio <= 0L || real <= 0L) Verdict.INCONCLUSIVE
                        else {
                            // For example, 11_000 ms real over 10_000 ms audio is 1.1 and passes,
                            // while 14_000 over 10_000 is 1.4 and fails.
                            val ratio = real.toDouble() / audio
                            if (ratio < 0.7 || ratio > 1.3 || result?.get("route") == "0") Verdict.FAILS
                            else if (result?.get("tone") == "1") Verdict.WORKS else Verdict.LIKELY
                        }
                    }
                val testedOn = if (_state.value.testIncoming && verdict != Verdict.FAILS) kind else null
                // Only one watcher applies the result of an armed test.
                if (!AnswerDiagnostics.takeArmedTest(_state.value.testUntil, app, testedOn)) {
                    // Another watcher owns this result, so this one follows it instead of
                    // recording a second time.
                    followOther()
                    return
                }
                Log.i(TAG, "answer: test on $kind -> $verdict ($result)")
                AnswerDiagnostics.record(app, kind, verdict, result?.get("mixer") == "1")
                if (verdict == Verdict.FAILS) {
                    if (result?.get("mute") == "0") {
                        told("the microphone did not stay muted, so the caller would hear the room")
                    } else tryTheOtherRoute(kind) { told(it) }
                }
                _state.update {
                    withResults(it.copy(test = null, askHeard = testedOn), AnswerDiagnostics.results(app))
                }
                return
            }
            // The test is armed, but no call came within 15 s after its window.
            state == "armed" && System.currentTimeMillis() > _state.value.testUntil + 15_000L -> {
                fault = "no test call came"
                break
            }
        }
        if (System.currentTimeMillis() < until) {
            delay(2000)
            result = DaemonClient.testResult(app)
            continue
        }
        // A null fault marks that the wait ran out, not that the test ended.
        fault = null
        break
    }
    val armed = AnswerDiagnostics.pendingTest(app) as? PendingTest.Armed
    if (armed != null && armed.until == _state.value.testUntil) {
        if (fault != null) {
            // Only the watcher that takes the armed test reports the fault.
            if (AnswerDiagnostics.takeArmedTest(_state.value.testUntil, app, null)) told(fault)
            else if (followOther()) return
        } else if (state == "running") {
            say("the test call is still going on; how it went is read when this screen next opens")
        } else {
            say("the recorder could not be asked how the test call went; it is asked again when this screen next opens")
        }
    } else if (followOther()) return
    _state.update { it.copy(test = null) }
}

private val Grace = 120_000L

private val TAG = "JemRec"

/*
 * Follows each call that Telecom hands to this in-call service, using the call's creation time in
 * milliseconds as its id in every set, map and record. When a call is added, the service registers
 * a shared state callback and keeps the call in the live map. It may also tell the recorder to
 * skip the call and, for a ringing incoming call, ask the answering machine whether to pick up.
 * Each state change updates the call's AfterCall record of activations and end time. Skip and
 * answer requests go through unlimited channels that coroutines on one process-wide IO scope drain
 * in order, and once no calls remain, saved recordings are reconciled twice.
 */
package com.lormevan.jemrec.capture

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import android.telecom.Call
import android.telecom.InCallService
import android.telephony.TelephonyManager
import android.util.Log

import androidx.core.content.edit

import com.lormevan.jemrec.Prefs
import com.lormevan.jemrec.answering.AnsweringMachine
import com.lormevan.jemrec.answering.EmergencyPause
import com.lormevan.jemrec.answering.Greeting
import com.lormevan.jemrec.calls.AfterCall
import com.lormevan.jemrec.calls.CoverageHistory
import com.lormevan.jemrec.calls.TelecomAccount
import com.lormevan.jemrec.recorder.DaemonClient
import com.lormevan.jemrec.recorder.RecorderSwitch
import com.lormevan.jemrec.recordings.RecordingSaver

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CallTracker : InCallService() {
    /**
     * One callback object is shared by every call, so onCallRemoved unregisters the same instance
     * it registered.
     */
    val callback = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) = changed(call)
    }

    override fun onCallAdded(call: Call) {
        call.registerCallback(callback)
        // The live map and emergency notes are updated before the tracking preference is read, so
        // they stay current even with tracking off.
        LiveCalls.live[call.details.creationTimeMillis] = call
        if (EmergencyPause.isEmergency(this, call)) {
            emergencyCalls.add(call.details.creationTimeMillis)
            EmergencyPause.noteCall(this)
        }
        val p = getSharedPreferences("jemrec", MODE_PRIVATE)
        if (!p.getBoolean("call_tracking", true)) return
        changed(call)

        val num = call.details.handle?.schemeSpecificPart
        // The rules are evaluated at most once and only when asked for: the standalone check
        // reaches them only in automatic mode, and the answering path shares the same lazy.
        val keeps = lazy { Prefs.rulesKeep(this, num) }
        val ctx = applicationContext
        val id = call.details.creationTimeMillis
        val now = System.currentTimeMillis()
        // Leave the call out only when it is the only call, no other tracked call ended
        // within the last 10 s, recording is automatic and the rules reject it.
        val standalone = calls.size <= 1 &&
                AfterCall.calls(ctx).none { it.id != id && it.endedAt > now - 10_000 } &&
                run {
                    // Only AUTOMATIC together with an explicit false from the rules leaves a call
                    // out, so a null answer from the rules, ask-first mode or a switched-off
                    // recorder all keep it.
                    val state = if (!RecorderSwitch.isOn(ctx)) CoverageHistory.State.OFF
                    else if (LastCallReport.of(ctx) == RecordingMode.ON_DEMAND) CoverageHistory.State.ASK_FIRST
                    else CoverageHistory.State.AUTOMATIC
                    state == CoverageHistory.State.AUTOMATIC && keeps.value == false
                }
        if (standalone) {
            // Kept so that onCallRemoved sends the matching false to the recorder and notes the
            // skip.
            leftOut.add(id)
            Log.i("JemRec", "calltrack: the rules leave this call out; telling the recorder")
            skips.trySend(ctx to true)
        }
        // Answering machine: only incoming calls that are still ringing.
        if (AnsweringMachine.enabled(ctx)
            && call.details.callDirection == Call.Details.DIRECTION_INCOMING
            && call.details.state == Call.STATE_RINGING) {
            // This is the ring time on the elapsed-realtime clock, taken before any coroutine work
            // and passed on with the answer request.
            val rangAt = SystemClock.elapsedRealtime()
            // calls still includes this call, so a single ringing call gives others = 0.
            val others = calls.size - 1
            val handle = call.details.handle
            val acct = call.details.accountHandle?.id
            val details = call.details
            val emergency = details.hasProperty(Call.Details.PROPERTY_EMERGENCY_CALLBACK_MODE)
                    || details.hasProperty(Call.Details.PROPERTY_NETWORK_IDENTIFIED_EMERGENCY_CALL)
            // Remember the latest emergency callback time reported by Telecom.
            val telecomLast = call.details.extras
                ?.getLong("android.telecom.extra.LAST_EMERGENCY_CALLBACK_TIME_MILLIS", 0L) ?: 0L
            // The stored time only moves forward, and an absent extra reads as 0 and never
            // overwrites it.
            if (telecomLast > p.getLong("emergency_call_at", 0L)) {
                p.edit { putLong("emergency_call_at", telecomLast) }
            }
            scope.launch {
                // This refreshes the SIM values that ringing() reads for its SIM rule, and it runs
                // first in the same coroutine; a null result keeps the last stored values.
                DaemonClient.sims(ctx)?.let { live ->
                    p.edit {
                        putString("answer_default_sim", live.defaultId)
                        putInt("answer_sim_count", live.all.size)
                    }
                }
                // A failure to decide means not answering.
                val decision = try {
                    // ringing() fills both emergency fields with false, and the copy replaces them
                    // with the values found here.
                    val ringing = ringing(ctx, others, handle, acct, keeps)
                    val paused = EmergencyPause.pausedUntil(ctx, telecomLast) != null
                    AnsweringMachine.decide(ringing.copy(emergencyCallback = emergency, emergencyPaused = paused))
                } catch (t: Throwable) {
                    AnsweringMachine.Decision.No("could not decide: ${t.javaClass.simpleName}")
                }
                when (decision) {
                    is AnsweringMachine.Decision.Answer -> {
                        Log.i("JemRec", "calltrack: answering machine - answer after ${decision.delaySeconds} s")
                        // Seconds become milliseconds here, so an 8 s delay gives 8000 ms, which
                        // the goAheads consumer waits out.
                        goAheads.trySend(GoAhead(decision.delaySeconds * 1000, rangAt, ctx))
                    }
                    is AnsweringMachine.Decision.No ->
                        Log.i("JemRec", "calltrack: answering machine - not answering: ${decision.why}")
                }
            }
        }
    }

    override fun onCallRemoved(call: Call) {
        call.unregisterCallback(callback)
        LiveCalls.live.remove(call.details.creationTimeMillis)
        // Only the removal of the last live call stores the wall-clock time in
        // CallMonitorService.telecomOutAtMs.
        if (LiveCalls.live.isEmpty()) {
            CallMonitorService.telecomOutAtMs = System.currentTimeMillis()
        }
        val id = call.details.creationTimeMillis
        // The end is noted for a call that was marked emergency on arrival or is identified as one
        // now.
        if (emergencyCalls.remove(id) || EmergencyPause.isEmergency(this, call)) {
            EmergencyPause.noteCall(this)
        }
        wasActive.remove(id)
        val wasLeftOut = leftOut.remove(id)
        // The skip request from onCallAdded is undone whether or not after-call tracking is on.
        if (wasLeftOut) skips.trySend(applicationContext to false)
        if (!AfterCall.enabled(this)) {
            // Without tracking there is no record, so the skip is noted with its direction taken
            // from the call and 0 seconds.
            if (wasLeftOut) AfterCall.noteSkipped(
                this, id, call.details.callDirection == Call.Details.DIRECTION_INCOMING,
                0, -1,
            )
            return
        }
        val ended = System.currentTimeMillis()
        // A missing record is built from the call, and an end time already set by a DISCONNECTED
        // state change is kept.
        AfterCall.update(this, id) {
            val t = it ?: track(call)
            t.copy(endedAt = t.endedAt.takeIf { e -> e > 0 } ?: ended)
        }
        Log.i("JemRec", "calltrack: call ended")
        if (wasLeftOut) {
            // The record just written supplies the direction and seconds, and a missing record
            // counts as incoming with 0 seconds.
            val earlier = AfterCall.calls(this).find { it.id == id }
            AfterCall.noteSkipped(
                this, id, earlier?.incoming != false, earlier?.seconds ?: 0, -1,
            )
        }
        // After the last call, reconcile the saved recordings a few times.
        if (calls.isEmpty()) {
            val ctx = applicationContext
            scope.launch {
                // The delays add up, so reconciliation runs about 5 s and then about 20 s after
                // the last call ended.
                for (delayMs in COLLECT_AFTER_MS) {
                    delay(delayMs)
                    val result = runCatching { RecordingSaver.reconcile(ctx) }
                    Prefs.rethrowingCancellation(result)
                    result.onFailure { Log.w("JemRec", "calltrack: collecting after the call failed", it) }
                }
            }
        }
    }

    /**
     * Ids of calls the rules left out, for which the recorder was told to skip; each is removed
     * when its call ends.
     */
    val leftOut = mutableSetOf<Long>()

    /**
     * Ids of calls found to be emergency calls when added, so their end is noted even if the check
     * no longer matches.
     */
    val emergencyCalls = mutableSetOf<Long>()

    /**
     * Maps each call id to whether its last seen state was ACTIVE, which tells a fresh activation
     * from a repeated one.
     */
    val wasActive = mutableMapOf<Long, Boolean>()

    /**
     * Runs once on add and on every state change; it updates the AfterCall record and may start
     * CallJoiner when a call turns active while other calls exist.
     */
    fun changed(call: Call) {
        if (!AfterCall.enabled(this)) return
        val id = call.details.creationTimeMillis
        val now = System.currentTimeMillis()
        val active = when (call.details.state) {
            Call.STATE_ACTIVE -> TelecomAccount.Change.ACTIVE
            Call.STATE_DISCONNECTED -> TelecomAccount.Change.DISCONNECTED
            else -> TelecomAccount.Change.OTHER
        }
        AfterCall.update(this, id) { c ->
            val t = c ?: track(call)
            val onFirstSight = c == null
            val connectedAt = call.details.connectTimeMillis
            // This is read before wasActive is updated below, so it reflects the state before this
            // event.
            val everActive = wasActive[id] == true
            when (active) {
                TelecomAccount.Change.ACTIVE -> when {
                    t.activations.isEmpty() -> {
                        // First activation: the connect time if known, else now.
                        val talkedSince = connectedAt.takeIf { it > 0 } ?: now
                        t.copy(activations = listOf(talkedSince))
                    }
                    // A call becoming active again appends now, e.g. active at 1000, held, then
                    // active at 5000 gives [1000, 5000]; a record first seen here keeps the
                    // connect time that track() seeded.
                    !onFirstSight && !everActive -> t.copy(activations = t.activations + now)
                    else -> t
                }
                // Only the first disconnect sets the end time, and any later one keeps it.
                TelecomAccount.Change.DISCONNECTED -> t.copy(
                    endedAt = t.endedAt.takeIf { it > 0 } ?: now,
                )
                else -> t
            }
        }

        // A call that just became active while other calls exist.
        val revealed = call.details.state == Call.STATE_ACTIVE &&
                wasActive[id] != true
        // This is written after the record update, so the checks above saw the previous state.
        wasActive[id] = call.details.state == Call.STATE_ACTIVE
        // calls includes this call, so a size above one means another call exists.
        if (revealed && calls.size > 1) {
            val ctx = applicationContext
            scope.launch { CallJoiner.setupReset(ctx) }
        }
    }

    /**
     * Builds a fresh record that stores the number only with call-log permission and seeds
     * activations from Telecom's connect time when one is set.
     */
    fun track(call: Call): CallTracking.Tracked {
        val d = call.details
        return CallTracking.Tracked(
            id = d.creationTimeMillis,
            incoming = d.callDirection == Call.Details.DIRECTION_INCOMING,
            number = if (
                checkSelfPermission(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED
            ) d.handle?.schemeSpecificPart else null,
            activations = d.connectTimeMillis.takeIf { it > 0 }?.let { listOf(it) } ?: emptyList(),
            endedAt = 0L,
            // Wall-clock time at which the monotonic clock started.
            System.currentTimeMillis() - System.nanoTime() / 1_000_000,
        )
    }

    companion object {
        val COLLECT_AFTER_MS = longArrayOf(5_000, 15_000)
        /**
         * A SupervisorJob keeps one failed child from cancelling the others, and every service
         * instance shares this scope.
         */
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        // Answers calls one after another, each after its delay.
        val goAheads = Channel<GoAhead>(Channel.UNLIMITED).also {
            // With a single consumer, answers run one after another, so two 10 s answers queued
            // together finish at about 10 s and 20 s.
            scope.launch {
                for (goAhead in it) {
                    delay(goAhead.delayMs.toLong())
                    AnsweringMachine.answeringMachineAnswer(goAhead.context, goAhead.rangAt)
                }
            }
        }

        // Passes skip requests to the recorder in order.
        val skips = Channel<Pair<Context, Boolean>>(Channel.UNLIMITED).also {
            // Sends run in queue order, so a true sent on add reaches the recorder before the
            // false sent on removal.
            scope.launch {
                for ((ctx, on) in it) {
                    DaemonClient.skipNextCall(ctx, on)
                }
            }
        }

        class GoAhead(val delayMs: Int, val rangAt: Long, val context: Context)

        /**
         * Gathers the inputs that AnsweringMachine.decide uses; a lookup that throws falls back to
         * a fixed value: roaming true, DND silencing true, another app's call false.
         */
        fun ringing(ctx: Context, otherCalls: Int, handle: Uri?, simId: String?, rulesKeep: Lazy<Boolean?>): AnsweringMachine.Ringing {
            val p = ctx.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
            val nm = ctx.getSystemService(NotificationManager::class.java)
            // Do Not Disturb silences the call unless the caller passes its call filter.
            val dndSilences = if (nm != null
                && nm.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL) {
                // Below API 33, or with no handle, any interruption filter other than ALL counts
                // as silencing.
                if (handle != null && Build.VERSION.SDK_INT >= 33) {
                    try {
                        !nm.matchesCallFilter(handle)
                    } catch (_: Throwable) { true }
                } else true
            } else false
            // With several SIMs, only the chosen one is answered.
            val simOk = simId == null || run {
                // A count that was never stored reads as one SIM, which allows every SIM.
                val cards = p.getInt("answer_sim_count", 1)
                if (cards < 2) true
                else when (val choice = p.getString("answer_sim", "default") ?: "default") {
                    "both" -> true
                    "default" -> p.getString("answer_default_sim", null)?.let { it == simId } ?: true
                    else -> choice == simId
                }
            }
            /**
             * Both emergency fields start false, and onCallAdded fills in the real values.
             */
            return AnsweringMachine.Ringing(
                enabled = AnsweringMachine.enabled(ctx),
                greeting = Greeting.present(ctx),
                recorderOn = RecorderSwitch.isOn(ctx),
                trackingOn = p.getBoolean("call_tracking", true),
                otherCalls = otherCalls,
                roaming = try { ctx.getSystemService(TelephonyManager::class.java)!!.isNetworkRoaming } catch (_: Throwable) { true },
                rulesKeep = rulesKeep.value,
                dndSilences = dndSilences,
                delay = AnsweringMachine.delay(ctx),
                dndShort = p.getBoolean("answer_dnd_short", true),
                simAllowed = simOk,
                // Another app is holding a VoIP call.
                otherAppCall = try {
                    ctx.getSystemService(AudioManager::class.java)!!.mode == AudioManager.MODE_IN_COMMUNICATION
                } catch (_: Throwable) { false },
                emergencyCallback = false,
                emergencyPaused = false,
            )
        }
    }
}

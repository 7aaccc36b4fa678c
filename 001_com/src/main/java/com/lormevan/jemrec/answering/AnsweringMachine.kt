package com.lormevan.jemrec.answering

import android.content.Context
import android.util.Log
import com.lormevan.jemrec.recorder.DaemonClient
import java.nio.ByteBuffer

/**
 * Auto answerer: decides whether a ringing call is answered with the recorded greeting, and
 * keeps the settings it answers with.
 */
object AnsweringMachine {

    /** The delays on offer, in seconds. A stored value not on the list reads as the default. */
    @JvmField
    val DELAYS = listOf(5, 10, 15, 20, 25, 30)
    /**
     * Must be on DELAYS, so the fallback also lands on the list.
     */
    const val DEFAULT_DELAY_S = 20

    /** How long the answered call may run before it is ended, in seconds, 0 for no limit. */
    @JvmField
    val LONGEST = listOf(30, 60, 120, 0)
    const val DEFAULT_LONGEST_S = 60

    /** The greeting goes out the music stream by default. */
    const val DEFAULT_ROUTE = "music"

    /** Stamps recording that a one-time settlement has run. */
    private const val SETTLED_VOLTE_CLEARING = "answer_volte_cleared"
    private const val SETTLED_ROUTES_BY_PATH = "answer_routes_by_path"

    /** What a ringing call looks like to the answerer. [rulesKeep] is null when the caller is unknown. */
    data class Ringing(
        val enabled: Boolean,
        val greeting: Boolean,
        val recorderOn: Boolean,
        val trackingOn: Boolean,
        val otherCalls: Int,
        val roaming: Boolean,
        val rulesKeep: Boolean?,
        val dndSilences: Boolean,
        val delay: Int,
        val dndShort: Boolean,
        val simAllowed: Boolean,
        val otherAppCall: Boolean,
        val emergencyCallback: Boolean,
        val emergencyPaused: Boolean,
    )

    sealed interface Decision {
        data class Answer(val delaySeconds: Int) : Decision
        data class No(val why: String) : Decision
    }

    /**
     * The rules, checked in order; the first one that fails names why the call is not answered.
     * When Do Not Disturb silences the ring and asks for a short one, the delay is capped at 5 s.
     */
    @JvmStatic
    fun decide(ringing: Ringing): Decision {
        if (!ringing.enabled) return Decision.No("switched off")
        if (!ringing.greeting) return Decision.No("no greeting recorded")
        if (!ringing.recorderOn) return Decision.No("recording is switched off")
        if (!ringing.trackingOn) return Decision.No("exact call tracking is off")
        if (ringing.otherCalls > 0) return Decision.No("another call is up")
        if (ringing.otherAppCall) return Decision.No("a messenger or meeting call is up")
        if (ringing.emergencyCallback) return Decision.No("an emergency service may be calling back")
        if (ringing.emergencyPaused) return Decision.No("paused after an emergency call")
        if (ringing.roaming) return Decision.No("roaming")
        if (!ringing.simAllowed) return Decision.No("not a SIM it answers on")
        // Null means the caller is unknown, which refuses the call; the checks above name their
        // own reason first.
        val rulesKeep = ringing.rulesKeep ?: return Decision.No("the caller could not be identified")
        if (!rulesKeep) return Decision.No("whose calls to keep leaves this caller out")
        // Only when both flags hold; a shorter chosen delay stays as it is. Delay 20 becomes 5,
        // delay 5 stays 5.
        if (ringing.dndSilences && ringing.dndShort) return Decision.Answer(minOf(5, ringing.delay))
        return Decision.Answer(ringing.delay)
    }

    /**
     * The go-ahead for the call that rang at [rangAt], once its delay has run: the recorder answers
     * it now. Its reply (GO and the machine's state), or null when it did not take it.
     */
    @JvmStatic
    suspend fun answeringMachineAnswer(context: Context, rangAt: Long): String? {
        // delay in ms followed by the time the call rang; the delay has already passed here
        val payload = ByteBuffer.allocate(4 + 8)
            .putInt(0)
            .putLong(rangAt)
            .array()
        val answer = DaemonClient.ask(context, 'Y'.code.toByte(), payload, 1500)
        Log.i("JemRec", "calltrack: answering machine go-ahead -> " + (answer ?: "the recorder did not take it"))
        return answer
    }

    /** Whether the user switched the answerer on. */
    @JvmStatic
    fun enabled(context: Context): Boolean =
        context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
            .getBoolean("answer_on", false)

    /** The delay the settings have, coerced onto the list; anything else reads as the default. */
    @JvmStatic
    fun delay(context: Context): Int {
        val stored = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
            .getInt("answer_delay_s", DEFAULT_DELAY_S)
        // A stored 7 reads as 20, and so does a missing key.
        return if (stored in DELAYS) stored else DEFAULT_DELAY_S
    }

    /** The caller's longest welcome, in seconds (0 unlimited), coerced onto the list as above. */
    @JvmStatic
    fun longest(context: Context): Int {
        val stored = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
            .getInt("answer_longest_s", DEFAULT_LONGEST_S)
        // A stored 45 reads as 60; a stored 0 is on the list and stays "no limit".
        return if (stored in LONGEST) stored else DEFAULT_LONGEST_S
    }

    /** The stored greeting route, "music" or "screening"; pending settlements run first. */
    fun route(context: Context): String {
        // Settling first means a route just reset from "screening" reads as "music" on this very
        // call.
        settleUpdates(context)
        return context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
            .getString("answer_route", DEFAULT_ROUTE) ?: DEFAULT_ROUTE
    }

    /** Set it, validated, so nothing else has to fail open when a name is wrong. */
    @JvmStatic
    fun setRoute(context: Context, route: String) {
        // Any other string throws IllegalArgumentException before anything is written.
        require(route == "music" || route == "screening")
        context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
            .edit().putString("answer_route", route).apply()
    }

    /**
     * Clears, once, any stored VoLTE test results and a pending VoLTE question, and records that
     * an update cleared them.
     */
    @Synchronized
    fun settleUpdates(context: Context) {
        // Runs before the VoLTE stamp check, so it still gets its one pass after the VoLTE
        // clearing has already been stamped.
        settleRoutesByPath(context)
        val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
        if (prefs.getBoolean(SETTLED_VOLTE_CLEARING, false)) return
        val all = prefs.all
        val stale = listOfNotNull(
            "answer_result_VoLTE".takeIf { all.containsKey(it) },
            "answer_mixer_VoLTE".takeIf { all.containsKey(it) },
            "answer_test".takeIf { all["answer_test"] == "asking VoLTE" },
        )
        val edit = prefs.edit()
        stale.forEach { edit.remove(it) }
        if (stale.isNotEmpty()) edit.putString("answer_cleared_by_update", "VOLTE")
        // The stamp is set even when nothing was stale, so a fresh install never checks again. All
        // removals and the stamp go in one edit.
        edit.putBoolean(SETTLED_VOLTE_CLEARING, true).apply()
        if (stale.isNotEmpty()) Log.i(
            "JemRec", "answer: the VoLTE test cleared, as a Wi-Fi Calling test could " +
                "be filed there before 0.31"
        )
    }

    /**
     * Once: a "screening" route on a phone whose stage one reading has in-call music goes back to
     * the default route, and the stored test results are cleared with it.
     */
    @Synchronized
    fun settleRoutesByPath(context: Context) {
        val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
        if (prefs.getBoolean(SETTLED_ROUTES_BY_PATH, false)) return
        // With no reading the route is kept, but the stamp is still set, so a reading that turns
        // up later does not bring this back.
        val reading = AnswerDiagnostics.stageOne(context)
        val clearRoute = prefs.getString("answer_route", DEFAULT_ROUTE) == "screening" &&
            reading != null && reading.inCallMusic
        val dirty = if (clearRoute) AnswerDiagnostics.resultKeys(context) else emptyList()
        val edit = prefs.edit()
        if (clearRoute) {
            edit.putString("answer_route", DEFAULT_ROUTE)
            dirty.forEach { edit.remove(it) }
            // If the VoLTE settlement below also finds stale keys on the same run, its "VOLTE"
            // overwrites this value, since it runs after this one.
            edit.putString("answer_cleared_by_update", "ROUTES")
        }
        edit.putBoolean(SETTLED_ROUTES_BY_PATH, true).apply()
        if (clearRoute) Log.i(
            "JemRec", "answer: back on in-call music for a call's voice path since 0.31; " +
                "the tests before it cleared"
        )
    }

    /**
     * The stored settings as "armed,longest,route", armed being 1 only when the answerer is on
     * and a greeting exists.
     */
    fun wire(context: Context): String {
        // Also runs the pending settlements through route(). Example: on, greeting present, 60 s,
        // music gives "1,60,music".
        val armed = enabled(context) && Greeting.present(context)
        return "${if (armed) 1 else 0},${longest(context)},${route(context)}"
    }
}

package com.lormevan.jemrec.capture

import android.content.Context
import androidx.core.content.edit
import java.io.File

/**
 * Decides whether a ringing call is answered, and holds the answering settings.
 */
class AnsweringMachine {
    /** What the gates say for one ringing call. */
    data class Ringing(
        /** The owner's switch. */
        val enabled: Boolean,
        /** A greeting has been recorded. */
        val greeting: Boolean,
        /** Recording is switched on. */
        val recorderOn: Boolean,
        /** Exact call tracking is on. */
        val trackingOn: Boolean,
        /** Calls already up besides the ringing one. */
        val otherCalls: Int,
        /** The phone is roaming. */
        val roaming: Boolean,
        /** Whether the rules keep this caller's calls; null when the caller could not be identified. */
        val rulesKeep: Boolean?,
        val dndSilences: Boolean,
        val delay: Int,
        val dndShort: Boolean,
        val simAllowed: Boolean,
        /** A messenger or meeting call is up. */
        val otherAppCall: Boolean = false,
        /** An emergency service may be calling back. */
        val emergencyCallback: Boolean = false,
        /** Answering is paused after an emergency call. */
        val emergencyPaused: Boolean = false,
    )

    sealed interface Decision {
        /** [delaySeconds] may be below the chosen delay under DND. */
        data class Answer(val delaySeconds: Int) : Decision
        data class No(val why: String) : Decision
    }

    companion object {
        val DELAYS = listOf(5, 10, 15, 20, 25, 30)

        /** Whether to answer and after how long, or why not. */
        fun decide(r: Ringing): Decision {
            val delay = r.delay
            // Gates are checked in order and the first one that fails gives the reason. An earlier
            // gate hides any later ones that would also fail.
            return when {
            !r.enabled -> Decision.No("switched off")
            !r.greeting -> Decision.No("no greeting recorded")
            !r.recorderOn -> Decision.No("recording is switched off")
            !r.trackingOn -> Decision.No("exact call tracking is off")
            r.otherCalls > 0 -> Decision.No("another call is up")
            r.otherAppCall -> Decision.No("a messenger or meeting call is up")
            r.emergencyCallback -> Decision.No("an emergency service may be calling back")
            r.emergencyPaused -> Decision.No("paused after an emergency call")
            r.roaming -> Decision.No("roaming")
            !r.simAllowed -> Decision.No("not a SIM it answers on")
            // This must come before the next line. Otherwise an unidentified caller (null) would
            // be reported as left out by the rules.
            r.rulesKeep == null -> Decision.No("the caller could not be identified")
            r.rulesKeep != true -> Decision.No("whose calls to keep leaves this caller out")
            // Under DND with a short bargain, the delay is capped at 5 seconds.
            r.dndSilences && r.dndShort -> Decision.Answer(minOf(5, delay))
            else -> Decision.Answer(delay)
            }
        }

        /** The answer delay in seconds; 20 when the stored value is not one of [DELAYS]. */
        fun delay(context: Context): Int {
            // Every answering setting lives in the private "jemrec" preferences file.
            val v = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
                .getInt("answer_delay_s", 20)
            // Any stored value outside DELAYS falls back to 20. For example, a stored 7 gives 20.
            return if (v in DELAYS) v else 20
        }

        fun enabled(context: Context): Boolean = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
            .getBoolean("answer_on", false)

        /** The longest-call choices offered. */
        val LONGEST = listOf(30, 60, 120, 0)

        fun longest(context: Context): Int {
            val v = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
                .getInt("answer_longest_s", 60)
            // A stored value outside LONGEST falls back to 60. Zero is one of the accepted
            // choices.
            return if (v in LONGEST) v else 60
        }

        /**
         * How the caller is addressed: "music" or "screening".
         */
        fun route(context: Context): String = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
            .getString("answer_route", "music") ?: "music"

        fun setRoute(context: Context, value: String) {
            // Any other value throws IllegalArgumentException, so nothing unknown is ever stored.
            require(value == "music" || value == "screening")
            context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit {
                putString("answer_route", value)
            }
        }

        /** The answering settings joined as "answering,longest,route". */
        fun wire(context: Context): String {
            // An empty greeting file counts as no greeting.
            val greeting = File(context.filesDir, "greeting.pcm").let { it.isFile && it.length() > 0L }
            // Answering is 1 only when the switch is on and a greeting exists. For example,
            // "1,60,music".
            return "${if (enabled(context) && greeting) 1 else 0},${longest(context)},${route(context)}"
        }
    }
}

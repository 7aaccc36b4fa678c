package com.lormevan.jemrec.ui

import com.lormevan.jemrec.answering.AnswerDiagnostics

/** Everything the answering page shows. */
internal data class AnswerUi(
    val enabled: Boolean,
    val delay: Int,
    val dndShort: Boolean,
    val longest: Int,
    val sim: String,
    val sims: List<Pair<String, String>>,
    val defaultSim: String?,
    val greetingSeconds: Double?,
    val recordingTake: Boolean,
    val processingTake: Boolean,
    val takeListening: Boolean,
    val takeStartedAt: Long,
    val playing: Boolean,
    val greetingProblem: String?,
    val callTracking: Boolean,
    val stageOne: AnswerDiagnostics.StageOne?,
    val checking: Boolean,
    val results: Map<String, AnswerDiagnostics.Verdict>,
    val cleared: AnswerDiagnostics.Cleared?,
    val test: String?,
    val testIncoming: Boolean,
    val testUntil: Long,
    val askHeard: String?,
    val carrier: String?,
    val pausedUntil: Long?,
    val checkingCarrier: Boolean,
) {
    /** Why switching on would not work, or null when it would. */
    val blocked: String?
        get() {
            // The checks run in order and only the first failing requirement is reported, so the
            // probe result comes before the settings and the greeting.
            val probed = stageOne ?: return "Run the checks below first"
            if (!probed.possible) return probed.problem
            if (!callTracking) return "Needs exact call tracking, in Settings"
            if (greetingSeconds == null) return "Record a greeting first"
            return null
        }

    /** Seconds from a carrier value of the form "on N", or null otherwise. */
    val carrierSeconds: Int?
        get() = carrier?.split(' ')?.takeIf { it.firstOrNull() == "on" }?.getOrNull(1)?.toIntOrNull()
}

package com.lormevan.jemrec.ui

import android.content.Context
import androidx.core.content.edit
import com.lormevan.jemrec.answering.AnswerDiagnostics
import com.lormevan.jemrec.answering.AnsweringMachine
import com.lormevan.jemrec.recorder.DaemonClient
import kotlinx.coroutines.flow.update

/// Sends the machine's current settings to the running recorder. A push that
/// fails says so.
internal suspend fun AnswerController.pushAnswering(asked: Boolean) {
    val pushed = DaemonClient.setAnswering(app)
    if (!pushed) {
        if (asked) told("the recorder will pick up the answering machine when it next restarts")
        else say("the recorder will pick up the answering machine when it next restarts")
    }
}

/// Asks the recorder which of the stage-one answering conditions it holds; the
/// recorder reports and this side decides.
internal suspend fun AnswerController.pushStageOne(asked: Boolean) {
    val a = app
    val answer = DaemonClient.stageOne(a)
    // A failed read leaves the environment shown before untouched.
    if (answer == null) {
        val text = "the answering machine's checks need the recorder running"
        if (asked) tell(text) else say(text)
    } else {
        // Kept in the prefs alongside the other answering settings.
        a.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit {
            putString(
                "answer_stage_one",
                answer.entries.joinToString(" ") { (k, v) -> "$k=$v" },
            )
        }
        val env = AnswerDiagnostics.stageOne(answer)
        // Moves to screening when no call music plays, the audio was read, and the
        // recorder reports screening while the route is something else.
        val nudge = if (!env.inCallMusic && !env.audioUnread && env.screening &&
            AnsweringMachine.route(a) != "screening"
        ) "screening" else null
        if (nudge != null) {
            AnsweringMachine.setRoute(a, nudge)
            push(asked)
        }
        _state.update { it.copy(stageOne = env) }
    }
    // Cleared either way, so the flag drops even when the recorder did not answer.
    _state.update { it.copy(checking = false) }
}

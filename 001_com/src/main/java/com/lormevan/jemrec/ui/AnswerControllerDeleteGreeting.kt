package com.lormevan.jemrec.ui

import com.lormevan.jemrec.recorder.DaemonClient

/// Syncs the greeting with the recorder and re-arms answering; says so when either fails.
internal suspend fun AnswerController.deleteGreetingBody() {
    // Both calls run before the check, so answering is re-armed even when the sync fails.
    val synced = DaemonClient.syncGreeting(app)
    val on = DaemonClient.setAnswering(app)
    if (!synced || !on) {
        tell("the recorder will drop the greeting when it next restarts")
    }
}

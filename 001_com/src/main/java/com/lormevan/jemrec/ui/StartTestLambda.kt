package com.lormevan.jemrec.ui

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Arms a test at the daemon, then shows either the refusal or the armed
// window and starts watching the test.
internal fun AnswerController.startTest(
    incoming: Boolean,
    number: String,
    armingSeq: Long,
) {
    // The arming runs in AnswerController.outliving rather than scope, so only the state update
    // below waits on scope.
    val armed = armTest(incoming, number, armingSeq)
    scope.launch {
        val (windowMs, fresh, refusal) = armed.await()
        if (refusal != null) {
            // a refused arming leaves the test phase cleared and says why
            _state.update {
                it.copy(
                    test = null,
                )
            }
            tell(refusal)
        } else {
            _state.update {
                it.copy(
                    test = "armed",
                    testIncoming = incoming,
                    testUntil = fresh,
                )
            }
            // watchTest gets the window length; the deadline itself is stored above as
            // testUntil.
            watchTest(windowMs)
        }
    }
}

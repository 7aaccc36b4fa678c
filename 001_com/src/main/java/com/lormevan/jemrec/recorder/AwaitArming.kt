package com.lormevan.jemrec.recorder

import com.lormevan.jemrec.ui.AnswerController
import com.lormevan.jemrec.ui.armingsBegun
import com.lormevan.jemrec.ui.refusals
import com.lormevan.jemrec.ui.testArming
import kotlinx.coroutines.delay

// Polls while the test arming begun at [start] is still in flight, then
// reports its refusal, if any, and reads the pending test.
internal suspend fun awaitArming(start: Long, controller: AnswerController) {
    // Stops once the arming finishes or a newer one begins, checking every 250 ms.
    while (testArming.get() && armingsBegun.get() == start) delay(250)
    refusals[start]?.let { controller.told(it) }
    // Cleared before the pending test is read.
    controller.awaitingArming = null
    controller.readPendingTest()
}

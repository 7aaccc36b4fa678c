package com.lormevan.jemrec.recorder

import com.lormevan.jemrec.ui.AnswerController
import com.lormevan.jemrec.ui.armingsBegun
import com.lormevan.jemrec.ui.startTest
import com.lormevan.jemrec.ui.testArming
import kotlinx.coroutines.flow.update

/** Tests run against the recorder. */
internal object SelfTest {

    /**
     * A test call of the answering machine: waits for someone to call ([incoming]) or has the
     * recorder call [number]. The arming is marked as under way before it goes out, so the screen
     * and a second arming see it.
     */
    fun call(controller: AnswerController, incoming: Boolean, number: String) {
        testArming.set(true)
        val seq = armingsBegun.incrementAndGet()
        controller._state.update { it.copy(test = "arming") }
        controller.startTest(incoming, number, seq)
    }
}

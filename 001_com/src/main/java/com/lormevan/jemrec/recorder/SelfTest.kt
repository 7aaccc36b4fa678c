package com.lormevan.jemrec.recorder

import android.content.Context
import com.lormevan.jemrec.ui.AnswerController
import com.lormevan.jemrec.ui.armingsBegun
import com.lormevan.jemrec.ui.startTest
import com.lormevan.jemrec.ui.testArming
import java.net.Socket
import kotlinx.coroutines.flow.update

/** Tests run against the recorder. */
internal object SelfTest {

    /** What a self-test found, a line a check. */
    class Result(val report: String)

    /**
     * The recorder's self-test: the switch, the call state, the audio mode, and the recorder's
     * live capture (`R`), read for two seconds. The recorder captures nothing live while a call
     * is being recorded, so the call checks come first.
     */
    fun run(context: Context): Result {
        val check = { kind: Byte -> DaemonContextLambda(context, kind)() }
        val lines = mutableListOf(
            "Recorder switched on: ${check(DaemonClient.ContextCheck.SWITCHED)}",
            "Call under way: ${check(DaemonClient.ContextCheck.HOOKED)}",
            "Phone audio in a call: ${check(DaemonClient.ContextCheck.MODE_LIVE)}",
        )
        lines += runCatching {
            (check(DaemonClient.ContextCheck.WATCHING) as Socket).use { socket ->
                val input = socket.getInputStream()
                val buffer = ByteArray(8192)
                val end = System.currentTimeMillis() + 2_000
                var heard = 0L
                while (System.currentTimeMillis() < end) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    heard += n
                }
                "Live capture: $heard bytes in 2 s"
            }
        }.getOrElse { "Live capture: failed - ${it.message}" }
        return Result(lines.joinToString("\n"))
    }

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

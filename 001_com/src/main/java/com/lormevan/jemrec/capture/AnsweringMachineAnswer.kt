// The smallest form of AnsweringMachine.answeringMachineAnswer, which CallTracker calls and
// answering/AnsweringMachine does not declare yet: the daemon's go-ahead ('Y'). A member of the same
// name, when answering/ brings one, takes its place.
package com.lormevan.jemrec.capture

import android.content.Context
import com.lormevan.jemrec.answering.AnsweringMachine
import com.lormevan.jemrec.recorder.DaemonClient
import java.nio.ByteBuffer

/**
 * Tells the daemon's answering machine to answer the ring seen at [rangAt] (elapsedRealtime) now:
 * the delay was waited out here. The machine's state comes back, or null.
 */
suspend fun AnsweringMachine.answeringMachineAnswer(context: Context, rangAt: Long): String? =
    DaemonClient.ask(context, 'Y'.code.toByte(), ByteBuffer.allocate(12).putInt(0).putLong(rangAt).array(), 3000)

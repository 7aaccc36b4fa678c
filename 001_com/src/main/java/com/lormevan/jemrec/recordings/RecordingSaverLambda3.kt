/*
 * Records an entry through AfterCall for a call: a tag letter chosen by id, the date's time, the
 * direction and a zero count.
 */
package com.lormevan.jemrec.recordings

import android.content.Context
import com.lormevan.jemrec.calls.AfterCall
import java.util.Date

class RecordingSaverLambda3(
    private val context: Context,
    private val date: Date,
    private val incoming: Boolean,
    private val id: Byte,
) : Function0<Unit> {

    override fun invoke(): Unit {
        val ctx = context
        when (id) {
            0.toByte() -> {
                // No call time here, so nothing is appended after the count.
                val callAt = -1L
                // With date.time 1000 and incoming true, this adds f:1000:in:0.
                AfterCall.add(ctx, "f:${date.time}:${if (incoming) "in" else "out"}:0${if (callAt >= 0) ":$callAt" else ""}")
            }
            else -> AfterCall.add(ctx, "g:${date.time}:${if (incoming) "in" else "out"}:0")
        }
    }
}

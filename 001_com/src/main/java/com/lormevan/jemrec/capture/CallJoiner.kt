package com.lormevan.jemrec.capture

import android.content.Context
import android.util.Log
import com.lormevan.jemrec.recorder.DaemonClient

/** When a call becomes active while others exist (a held call taken back, a second call taken). */
object CallJoiner {
    /** Has the daemon set up again for the call now active: its mode is sent anew. */
    suspend fun setupReset(context: Context) {
        val sent = DaemonClient.sendMode(context)
        Log.i("JemRec", "calltrack: another call is active; the recorder set up again -> $sent")
    }
}

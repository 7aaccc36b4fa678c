// The smallest form of recorder/DaemonLauncher that capture/LastCallReport (and so recorder/DaemonClient)
// needs to compile on this branch: the two running checks. The full DaemonLauncher (starting the
// daemon over adb) is written on the adbstart branch; when that lands, this file goes.
package com.lormevan.jemrec.recorder

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DaemonLauncher {
    /** Quick check: something on the daemon's port answers a ping. */
    fun isRunning(context: Context): Boolean = DaemonClient.version() != null

    /** Confirmed check: the daemon answers a ping over the handshake with this app's token. */
    suspend fun isRunningConfirmed(context: Context): Boolean =
        withContext(Dispatchers.IO) { DaemonClient.probe(context) != null }
}

// The smallest form of capture/CallMonitorService that capture/LastCallReport (and so
// recorder/DaemonClient) needs to compile on this branch: the service class and whether it runs.
// The call monitor itself is written on the callsave branch; when that lands, this file goes.
package com.lormevan.jemrec.capture

import android.app.Service
import android.content.Intent
import android.os.IBinder

class CallMonitorService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    companion object {
        /** Whether the monitor is up. */
        @Volatile
        @JvmStatic
        var running = false
    }
}

package com.lormevan.jemrec.ui

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.RemoteInput
import androidx.core.content.edit
import com.lormevan.jemrec.adb.AdbTransport
import com.lormevan.jemrec.setup.PairingNotification
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Takes the pairing code typed into the pairing notification's Enter code box and pairs with
 * Wireless debugging's pairing window, then connects; the notification says how it went.
 */
class PairingService : Service() {
    /** True while a pairing runs; a code sent meanwhile is dropped. */
    @Volatile
    var running = false

    /** The newest start; the pairing stops the service with it once done, as a start dropped meanwhile is the newest. */
    @Volatile
    private var lastStart = 0

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStart = startId
        val pin = intent?.let { RemoteInput.getResultsFromIntent(it) }
            ?.getCharSequence(PairingNotification.CODE)?.toString()?.trim()
        if (pin.isNullOrEmpty() || running) {
            // Stopping with the newest start would end the service, and with it the running pairing.
            if (!running) stopSelf(startId)
            return START_NOT_STICKY
        }
        running = true
        scope.launch {
            try {
                runPairing(pin)
            } finally {
                stopSelf(lastStart)
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Finds the pairing window's port (advertised over mDNS while "Pair device with pairing code"
     * is open), pairs with [pin], and on success marks setup paired and connects.
     */
    suspend fun run(pin: String) {
        val context: Context = this
        val port = AdbTransport.discoverPort(context, "adb-tls-pairing", 10_000L)
        if (port == null) {
            PairingNotification.show(context, "No pairing code window found. Open Wireless debugging, tap Pair device with pairing code, then enter the code here.")
            return
        }
        val paired = AdbTransport.pair(context, "127.0.0.1", port, pin)
        if (paired.isFailure) {
            PairingNotification.show(context, "That code did not work. Check the six digits in the code window and enter them again.")
            return
        }
        context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit { putBoolean("setup_paired", true) }
        PairingNotification.show(context, "Paired. Connecting…")
        if (AdbTransport.autoConnect(context, 8_000L).isSuccess) {
            PairingNotification.show(context, "Done. Come back to JemRec.")
        } else {
            PairingNotification.show(context, "Paired, but not connected yet. Turn Wireless debugging back on if it went off - it connects by itself.")
        }
    }
}


// Runs the pairing flow and always clears the running flag afterwards.
suspend fun PairingService.runPairing(pin: String) {
    try {
        run(pin)
    } finally {
        // Also runs if run throws or the coroutine is cancelled.
        running = false
    }
}

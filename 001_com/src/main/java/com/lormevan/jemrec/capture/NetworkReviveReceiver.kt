package com.lormevan.jemrec.capture

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.lormevan.jemrec.recorder.Admit
import com.lormevan.jemrec.recorder.RecorderLifecycle
import com.lormevan.jemrec.recorder.Trigger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Arms the recorder's keepers when Wi-Fi comes back (the broadcast the Wi-Fi watch's network
 * request sends) and when the phone has started (the watch's network request and the keep-alive's
 * first run do not outlive a restart).
 */
class NetworkReviveReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val trigger = when (intent.action) {
            "com.lormevan.jemrec.WIFI_BACK" -> Trigger.WIFI_BACK
            Intent.ACTION_BOOT_COMPLETED -> Trigger.BOOT
            else -> return
        }
        val app = context.applicationContext
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (RecorderLifecycle.admit(app, trigger) is Admit.Go) {
                    Log.i("JemRec", "netrevive: $trigger, arming the keepers")
                    RecorderLifecycle.arm(app, trigger)
                }
            } finally {
                pending.finish()
            }
        }
    }
}

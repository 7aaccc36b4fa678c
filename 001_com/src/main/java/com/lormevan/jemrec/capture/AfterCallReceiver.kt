package com.lormevan.jemrec.capture

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.content.edit

import com.lormevan.jemrec.calls.AfterCall

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handles the taps on the call notifications: marking missed calls as seen,
 * dismissing the recorder-down alert, and asking for, confirming or cancelling
 * the deletion of a call's recording.
 */
class AfterCallReceiver : BroadcastReceiver() {

    /**
     * The SEEN and DISMISSED actions carry no call extras, so they are handled and returned before
     * the extras are parsed.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // The missed calls have been seen; remember up to when.
        if (intent.action == "com.lormevan.jemrec.missed.SEEN") {
            // Stores the time of the tap, not the time of the latest missed call.
            context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit {
                putLong("missed_seen_until", System.currentTimeMillis())
            }
            return
        }

        // The recorder-down alert was dismissed: drop the silent marker from the
        // stored alert.
        if (intent.action == "com.lormevan.jemrec.health.DISMISSED") {
            val p = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
            val alerted = p.getString("recorder_down_alerted", null)
            // The stored alert is rewritten only when it ends with the marker. A missing key or a
            // value without the suffix is left as it is.
            if (alerted != null && alerted.endsWith("|silent")) {
                p.edit {
                    putString(
                        "recorder_down_alerted",
                        alerted.removeSuffix("|silent")
                    )
                }
            }
            return
        }

        // A missing name, uri or verdict, or a verdict that names no AudioCheck.Verdict constant,
        // makes the whole intent ignored.
        val call = runCatching {
            AfterCall.Call(
                name = intent.getStringExtra("name")!!,
                uri = Uri.parse(intent.getStringExtra("uri")!!),
                filePath = intent.getStringExtra("path"),
                seconds = intent.getDoubleExtra("seconds", 0.0),
                incoming = intent.getBooleanExtra("incoming", false),
                startMillis = intent.getLongExtra("start", 0L),
                caller = intent.getStringExtra("caller"),
                verdict = AudioCheck.Verdict.valueOf(intent.getStringExtra("verdict")!!),
                message = intent.getBooleanExtra("message", false)
            )
        }.getOrNull() ?: return

        // An action not listed below does nothing, even when its call extras parse.
        when (intent.action) {
            "com.lormevan.jemrec.aftercall.DELETE_ASK" -> {
                // Ask before deleting anything: re-post the notification with
                // Delete and Keep buttons.
                AfterCall.ensureChannels(context)
                // The timeout is 12 hours, so 12 × 3,600,000 = 43,200,000 ms. Message
                // notifications get 0 instead.
                val notification = Notification.Builder(context, AfterCall.channelFor(call))
                    .setSmallIcon(android.R.drawable.ic_menu_delete)
                    .setContentTitle(call.caller ?: if (call.incoming) "Incoming call" else "Outgoing call")
                    .setContentText(
                        "Delete the recording of this call? It goes to Recently deleted, " +
                            "where it can be restored for 30 days."
                    )
                    .setStyle(Notification.BigTextStyle().bigText(
                        "Delete the recording of this call? It goes to Recently deleted, " +
                            "where it can be restored for 30 days."
                    ))
                    .setWhen(call.startMillis).setShowWhen(true).setOnlyAlertOnce(true)
                    .addExtras(AfterCall.recordingOf(call))
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    // Twelve hours, unless it is a message.
                    .setTimeoutAfter(
                        if (call.message) 0L else 43_200_000L
                    )
                    .addAction(AfterCall.action(
                        "Delete", AfterCall.receiver(context, "com.lormevan.jemrec.aftercall.DELETE_CONFIRM", call), true
                    ))
                    .addAction(AfterCall.action(
                        "Keep", AfterCall.receiver(context, "com.lormevan.jemrec.aftercall.DELETE_CANCEL", call), false
                    ))
                    .build()
                // Uses the call's id, the one the Keep path cancels, so this replaces the call's
                // notification instead of adding another.
                AfterCall.post(context, notification, AfterCall.idFor(call))
            }

            "com.lormevan.jemrec.aftercall.DELETE_CONFIRM" -> {
                // goAsync keeps the broadcast alive after onReceive returns while the work runs on
                // IO. deleteAfterCall calls finish even when the delete throws.
                val pending = goAsync()
                CoroutineScope(Dispatchers.IO).launch {
                    deleteAfterCall(context, call, pending)
                }
            }

            "com.lormevan.jemrec.aftercall.DELETE_CANCEL" -> {
                // Put the original notification back, or clear it if it can't be shown.
                if (!AfterCall.show(context, call)) {
                    // Keep could not restore the notification, so the confirmation is removed
                    // instead of being left up.
                    context.getSystemService(NotificationManager::class.java)
                        ?.cancel(AfterCall.idFor(call))
                }
            }
        }
    }
}

// Deletes what the call left behind, then lets the receiver's pending broadcast finish.
fun deleteAfterCall(context: Context, call: AfterCall.Call, result: BroadcastReceiver.PendingResult) {
    // finish() runs even when the delete throws, so the broadcast never stays pending.
    try {
        AfterCall.delete(context.applicationContext, call)
    } finally {
        result.finish()
    }
}

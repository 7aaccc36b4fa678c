package com.lormevan.jemrec.setup

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import com.lormevan.jemrec.ui.PairingService

/** The notification that stands for the pairing step while setup waits on it (id 2). */
object PairingNotification {
    private const val CHANNEL = "jemrec.pairing.v2"

    /** The key of the code typed into the notification's Enter code box. */
    const val CODE = "pairing_code"

    /** Shows the pairing notification, which opens JemRec, with [said] (what happened last) and its Enter code box. */
    fun show(context: Context, said: String? = null) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Pairing", NotificationManager.IMPORTANCE_HIGH))
        val open = PendingIntent.getActivity(
            context, 2, context.packageManager.getLaunchIntentForPackage(context.packageName), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val enter = PendingIntent.getService(
            context, 3, Intent(context, PairingService::class.java), PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val code = NotificationCompat.Action.Builder(0, "Enter code", enter)
            .addRemoteInput(RemoteInput.Builder(CODE).setLabel("Pairing code").build())
            .build()
        manager.notify(
            2,
            NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle("Pair with this phone")
                .setContentText(said)
                .setContentIntent(open)
                .addAction(code)
                .setOngoing(true)
                .build(),
        )
    }

    /** True when app notifications are off or the pairing channel is silenced completely. */
    fun blocked(context: Context): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return true
        if (!manager.areNotificationsEnabled()) return true
        val channel = manager.getNotificationChannel(CHANNEL)
        return channel != null && channel.importance == NotificationManager.IMPORTANCE_NONE
    }
}

package com.lormevan.jemrec.setup

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat

/** The notification that stands for the pairing step while setup waits on it (id 2). */
object PairingNotification {
    private const val CHANNEL = "jemrec.pairing.v2"

    /** Shows the pairing notification, which opens JemRec. */
    fun show(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Pairing", NotificationManager.IMPORTANCE_HIGH))
        val open = PendingIntent.getActivity(
            context, 2, context.packageManager.getLaunchIntentForPackage(context.packageName), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        manager.notify(
            2,
            NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle("Pair with this phone")
                .setContentIntent(open)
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

package com.lormevan.jemrec.capture

import android.content.ComponentName
import android.content.Context
import android.service.notification.NotificationListenerService
import androidx.core.app.NotificationManagerCompat

/**
 * Clearing Android's "Wireless debugging connected" notification, which needs JemRec's
 * notification access; the user's choice is "hide_debug_notification".
 */
object DebugNotificationCleaner {
    /** Whether Android gives JemRec notification access. */
    fun accessGranted(context: Context): Boolean =
        context.packageName in NotificationManagerCompat.getEnabledListenerPackages(context)

    /**
     * Asks Android to bind the listener again, so it acts on the choice just stored; without
     * notification access there is nothing to bind.
     */
    fun apply(context: Context) {
        if (!accessGranted(context)) return
        runCatching {
            NotificationListenerService.requestRebind(ComponentName(context.packageName, DebugNotificationCleaner::class.java.name))
        }
    }

    /** Whether the notification is being cleared: chosen, and the access to do it granted. */
    fun hiding(context: Context): Boolean =
        context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).getBoolean("hide_debug_notification", false) &&
            accessGranted(context)
}

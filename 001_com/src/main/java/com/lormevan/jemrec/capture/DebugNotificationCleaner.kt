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

    /** Whether the notification is being cleared: chosen, and the access to do it granted. */
    fun hiding(context: Context): Boolean =
        context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).getBoolean("hide_debug_notification", false) &&
            accessGranted(context)

    /** Acts on the choice just stored: while hiding, the listener binds again and clears the notice. */
    fun apply(context: Context) {
        if (hiding(context)) NotificationListenerService.requestRebind(ComponentName(context, DebugNotificationCleaner::class.java))
    }
}

/*
 * Click handlers that give a haptic tap and then open a system Settings screen chosen by kind: 0
 * opens the setup's settings page, 1 opens About phone, and any other value opens notification
 * settings. Every launch adds FLAG_ACTIVITY_NEW_TASK, which Android requires when the context is
 * not an Activity. runCatching turns a missing screen into a failed Result, so the click does not
 * throw.
 */
package com.lormevan.jemrec.ui

import android.content.Context
import android.content.Intent
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.lormevan.jemrec.setup.Setup

class SetupScreenKtExternalSyntheticLambda1(
    val feedback: HapticFeedback,
    val context: Context,
    val kind: Byte,
) : Function0<Unit> {

    override fun invoke() {
        when (kind.toInt()) {
            0 -> {
                tap(feedback)
                Setup.openSettings(context)
            }
            1 -> {
                tap(feedback)
                // Falls back to the main Settings screen when About phone cannot be opened directly.
                if (runCatching {
                        context.startActivity(
                            Intent("android.settings.DEVICE_INFO_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }.isFailure
                ) {
                    // A failure here is swallowed as well, so in that case the click does nothing
                    // beyond the tap.
                    runCatching {
                        context.startActivity(Intent("android.settings.SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
            }
            else -> {
                tap(feedback)
                // Tries the pairing channel's settings first, then the app's notification settings.
                for (intent in listOf(
                    Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS")
                        .putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
                        .putExtra("android.provider.extra.CHANNEL_ID", "jemrec.pairing.v2"),
                    Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                        .putExtra("android.provider.extra.APP_PACKAGE", context.packageName),
                )) {
                    // The loop stops at the first intent that starts. If both fail, it ends with
                    // nothing opened and no error shown.
                    if (runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess) {
                        break
                    }
                }
            }
        }
    }
}

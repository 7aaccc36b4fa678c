package com.lormevan.jemrec.ui

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import com.lormevan.jemrec.calls.NotificationHealth
import com.lormevan.jemrec.calls.VoipApps
import com.lormevan.jemrec.recorder.NetworkRevive
import com.lormevan.jemrec.recorder.RecorderHealth
import com.lormevan.jemrec.recorder.StartWithoutWifi
import com.lormevan.jemrec.recordings.FileNames
import com.lormevan.jemrec.recordings.RecordingStore
import com.lormevan.jemrec.system.BatteryHealth
import com.lormevan.jemrec.system.GlobalSettings

/*
 * Readers behind the entries of the settings list. Each one takes a
 * context and reports a single value about the phone or the app.
 */

fun wirelessDebuggingOn(context: Context): Boolean =
    GlobalSettings.isOn(context, "adb_wifi_enabled")

fun usbDebugging(context: Context): GlobalSettings.Reading =
    GlobalSettings.read(context, "adb_enabled")

/** True when wireless debugging is off and the developer options switch can't be read. */
fun developerOptionsUnknown(context: Context): Boolean =
    !GlobalSettings.isOn(context, "adb_wifi_enabled") &&
        GlobalSettings.read(context, "development_settings_enabled") == GlobalSettings.Reading.UNKNOWN

fun wifiConnected(context: Context) = NetworkRevive.onWifi(context)

/** True when app notifications are off or the pairing channel is silenced completely. */
fun pairingNotificationsOff(context: Context): Boolean {
    val manager = context.getSystemService(NotificationManager::class.java)!!
    if (!manager.areNotificationsEnabled()) return true
    val channel = manager.getNotificationChannel("jemrec.pairing.v2")
    // A channel that doesn't exist yet counts as not silenced.
    return channel != null && channel.importance == NotificationManager.IMPORTANCE_NONE
}

fun notificationSwitches(context: Context): NotificationHealth.Switches {
    val manager = context.getSystemService(NotificationManager::class.java)!!
    // This is null when the ask channel doesn't exist. The ask checks below are then false.
    val askImportance = manager.getNotificationChannel("jemrec.ask.v2")?.importance
    val problemChannel = manager.getNotificationChannel("jemrec.problem.v1")
    // The arguments are positional. Their order must match the parameters of Switches.
    return NotificationHealth.Switches(
        !manager.areNotificationsEnabled(),
        askImportance != null && askImportance == NotificationManager.IMPORTANCE_NONE,
        problemChannel != null && problemChannel.importance == NotificationManager.IMPORTANCE_NONE,
        // The ask channel is on, but below the level that pops up on screen.
        askImportance != null && askImportance != NotificationManager.IMPORTANCE_NONE &&
            askImportance < NotificationManager.IMPORTANCE_HIGH,
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !manager.canUseFullScreenIntent(),
    )
}

/** Whether the system restricts the app in the background; a lifted restriction is forgotten. */
fun batteryRestricted(context: Context): Boolean {
    // Forgetting on every unrestricted reading keeps BatteryHealth from holding a restriction that
    // has since been lifted.
    val restricted = context.getSystemService(ActivityManager::class.java)!!.isBackgroundRestricted
    if (!restricted) {
        BatteryHealth.forget(context)
    }
    return restricted
}

fun recordingsSummary(context: Context) = RecordingStore.describe(context)

/**
 * True when the recordings folder can't be reached. Once it is reachable
 * again, the "folder lost" flag and its notification are cleared.
 */
fun folderLost(context: Context): Boolean =
    when (RecordingStore.folderReachable(context)) {
        null -> false
        true -> {
            val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
            // The flag and notification are cleared only once, on the first reachable reading
            // after a loss. Later readings skip this.
            if (prefs.getBoolean("folder_lost_told", false)) {
                prefs.edit().remove("folder_lost_told").apply()
                // A failed cancel is swallowed, so the reader still answers false.
                runCatching {
                    context.getSystemService(NotificationManager::class.java)!!.cancel(36)
                }
            }
            false
        }
        false -> true
    }

/** How long a debugging authorization stays valid; the system default is seven days. */
fun debugAuthorizationTimeout(context: Context): Long =
    Settings.Global.getLong(context.contentResolver, "adb_allowed_connection_time", 604_800_000L)

fun readyWithoutWifi(context: Context) = StartWithoutWifi.readyForUser(context)

fun portOpenedThisBoot(context: Context) = StartWithoutWifi.inThisBoot(context, "port_opened_boot")

fun portOpenFailedThisBoot(context: Context) = StartWithoutWifi.inThisBoot(context, "port_failed_boot")

fun portCloseFailedThisBoot(context: Context) = StartWithoutWifi.inThisBoot(context, "port_close_failed_boot")

/** The known VoIP apps that are installed on this phone. */
fun installedVoipApps(context: Context) =
    VoipApps.KNOWN.filter { app ->
        runCatching {
            // getPackageInfo throws when the package isn't installed. runCatching turns that into
            // false.
            context.packageManager.getPackageInfo(app.pkg, 0)
            true
        }.getOrDefault(false)
    }

fun supportedVoipApps(context: Context) = VoipApps.supported(context)

fun honorContactsInstalled(context: Context): Boolean =
    runCatching {
        // A missing package throws here and reads as false.
        context.packageManager.getPackageInfo("com.hihonor.contacts", 0)
        true
    }.getOrDefault(false)

fun savesToHonorFolder(context: Context) = FileNames.inHonorFolder(context)

/** The recorded cause while the recorder is marked as down, or null. */
fun recorderProblem(context: Context): RecorderHealth.Problem? {
    val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
    // A cause is reported only while recorder_down_since is set. A leftover cause alone is
    // ignored.
    if (!prefs.contains("recorder_down_since")) return null
    val cause = prefs.getString("recorder_down_cause", null) ?: return null
    // A stored name that matches no Problem entry yields null rather than throwing.
    return RecorderHealth.Problem.entries.firstOrNull { it.name == cause }
}

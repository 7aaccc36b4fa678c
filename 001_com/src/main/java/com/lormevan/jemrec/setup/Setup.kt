package com.lormevan.jemrec.setup

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.content.edit
import com.lormevan.jemrec.adb.AdbTransport
import com.lormevan.jemrec.recorder.DaemonClient
import com.lormevan.jemrec.recorder.RecorderLifecycle
import com.lormevan.jemrec.recorder.RecorderSwitch
import com.lormevan.jemrec.recorder.Revive
import com.lormevan.jemrec.recorder.ReviveWorld
import com.lormevan.jemrec.system.GlobalSettings
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Where the first-run setup stands, kept in the "jemrec" preferences and read from the phone's
 * settings: the steps of [SetupStep] in order, finishing, and resetting.
 */
object Setup {

    /** Why a grant JemRec asked for did not happen. */
    enum class GrantProblem { DENIED, UNREACHABLE }

    /** What the setup's permissions step asks for. */
    val ASK_PERMISSIONS: String = Manifest.permission.POST_NOTIFICATIONS

    fun isComplete(context: Context): Boolean =
        context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).getBoolean("setup_complete", false)

    /** The first step not done yet, READY once setup is complete. */
    fun step(context: Context): SetupStep {
        val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
        if (prefs.getBoolean("setup_complete", false)) return SetupStep.READY
        val notifications =
            Build.VERSION.SDK_INT < 33 ||
                context.checkSelfPermission(ASK_PERMISSIONS) == PackageManager.PERMISSION_GRANTED
        return when {
            !notifications -> SetupStep.NEEDS_PERMISSIONS
            !prefs.contains("hide_debug_notification") -> SetupStep.NEEDS_DEBUGGING_CHOICE
            !prefs.getBoolean("keep_paired_asked", false) -> SetupStep.NEEDS_KEEP_PAIRED_CHOICE
            !prefs.getBoolean("setup_background_asked", false) -> SetupStep.NEEDS_BACKGROUND_CHOICE
            developerOptionsHidden(context) && !prefs.getBoolean("setup_dev_options_confirmed", false) ->
                SetupStep.NEEDS_DEVELOPER_OPTIONS
            !prefs.getBoolean("setup_paired", false) -> SetupStep.NEEDS_PAIRING
            // Paired and reached: what is left is finishing.
            AdbTransport.isConnected() -> SetupStep.FINISHING
            else -> SetupStep.NEEDS_CONNECTION
        }
    }

    /** Starts the recorder over the pairing, under the lifecycle lock; once it runs, setup is complete and JemRec is on. */
    suspend fun finish(context: Context): Result<Unit> = runCatching {
        RecorderLifecycle.lifecycle.withLock {
            RecorderSwitch.set(context, true)
            context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit { putBoolean("setup_complete", true) }
            val world = ReviveWorld.Live(context)
            if (!Revive.reviveLocked(world, null, Revive.Request.USER, AtomicReference(AdbTransport.ConnectOutcome.NONE))) {
                context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit { remove("setup_complete") }
                RecorderSwitch.set(context, false)
                error("the recorder did not start")
            }
        }
    }

    /** Back to a new install's setup: debugging put back as it was, the choices and the pairing forgotten. */
    suspend fun reset(context: Context): Result<Unit> = runCatching {
        Revive.openForReset(context)
        Revive.closeForReset(context)
        RecorderSwitch.set(context, false)
        context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit {
            remove("setup_complete")
            remove("setup_paired")
            remove("keep_paired_asked")
            remove("setup_background_asked")
            remove("setup_dev_options_confirmed")
            remove("hide_debug_notification")
        }
    }

    /** Opens Developer options, where wireless debugging is. */
    fun openSettings(context: Context) {
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    /** Has the recorder give JemRec notification access; null once given, else why not. */
    suspend fun grantNotificationAccess(context: Context): GrantProblem? =
        when (withContext(Dispatchers.IO) { DaemonClient.watchListener(context) }) {
            true -> null
            false -> GrantProblem.DENIED
            null -> GrantProblem.UNREACHABLE
        }

    fun wirelessDebuggingOn(context: Context): Boolean = GlobalSettings.isOn(context, "adb_wifi_enabled")

    fun usbDebugging(context: Context): GlobalSettings.Reading = GlobalSettings.read(context, "adb_enabled")

    fun developerOptionsHidden(context: Context): Boolean =
        GlobalSettings.read(context, "development_settings_enabled") == GlobalSettings.Reading.OFF
}

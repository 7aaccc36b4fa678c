package com.lormevan.jemrec.system

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.Log

/** The screens where each maker lets an app start by itself and keep running in the background. */
object AutoStart {

    /** Known start-up settings screens, as package and activity, tried in this order. */
    val CANDIDATES = listOf(
        "com.hihonor.systemmanager" to "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        "com.hihonor.systemmanager" to "com.hihonor.systemmanager.appcontrol.activity.StartupAppControlActivity",
        "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        "com.huawei.systemmanager" to "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity",
        "com.huawei.systemmanager" to "com.huawei.systemmanager.optimize.process.ProtectActivity",
        "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity",
        "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
        "com.coloros.safecenter" to "com.coloros.safecenter.startupapp.StartupAppListActivity",
        "com.oppo.safe" to "com.oppo.safe.permission.startup.StartupAppListActivity",
        "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
        "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
        "com.samsung.android.lool" to "com.samsung.android.sm.ui.battery.BatteryActivity",
        "com.letv.android.letvsafe" to "com.letv.android.letvsafe.AutobootManageActivity",
        "com.asus.mobilemanager" to "com.asus.mobilemanager.entry.FunctionActivity",
        "com.meizu.safe" to "com.meizu.safe.security.SHOW_APPSEC",
    )

    /** What the maker calls its screen, or null when it is not known. */
    internal fun labelFor(pkg: String?): String? =
        when {
            pkg == "com.hihonor.systemmanager" -> "App launch"
            pkg == "com.huawei.systemmanager" -> "App launch"

            pkg == "com.miui.securitycenter" -> "Autostart"
            pkg == "com.coloros.safecenter" || pkg == "com.oppo.safe" -> "Startup manager"
            pkg == "com.vivo.permissionmanager" || pkg == "com.iqoo.secure" -> "Background start-up"

            pkg == "com.samsung.android.lool" -> "Battery"
            else -> null
        }

    /** Opens the maker's screen, or the app's App info page when there is none or it would not
     *  open. */
    fun open(context: Context) {
        candidate(context)?.let {
            // A screen can resolve and still refuse to start, for example by throwing because it
            // is not exported. Such a failure falls through to App info. NEW_TASK is set because
            // the context need not be an Activity.
            if (runCatching { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess) return
            Log.w("JemRec", "autostart: ${it.component?.className} would not open")
        }

        runCatching {
            // App info for this app's own package is the fallback, and a failure here is only
            // logged.
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }.onFailure { Log.w("JemRec", "autostart: could not open any settings screen", it) }
    }

    /** The first known screen this phone has, or null. */
    fun candidate(context: Context): Intent? {
        val pm = context.packageManager
        // CANDIDATES is checked in list order and the first screen that resolves wins, so when a
        // phone has more than one, the order decides which is used.
        return CANDIDATES.map { (pkg, cls) -> Intent().setComponent(ComponentName(pkg, cls)) }
            .firstOrNull { resolves(pm, it) }
    }

    /** The label and the instruction to show for the screen of [pkg] and [cls]. */
    internal fun screenFor(pkg: String?, cls: String?): Screen {
        // Packages with no known label, such as the letv, asus and meizu ones, get this generic
        // label.
        val from = labelFor(pkg) ?: "Start-up settings"

        // Each maker's screen is laid out differently, so each gets its own instruction.
        val visible = when {
            // This test comes before the package test, so the huawei ProtectActivity gets the
            // protect wording and not Manage manually.
            cls?.endsWith(".ProtectActivity") == true ->
                "Find JemRec and switch it on, so it is protected."
            pkg == "com.hihonor.systemmanager" || pkg == "com.huawei.systemmanager" ->
                "Find JemRec, switch it to Manage manually, and leave its switches on."
            pkg == "com.miui.securitycenter" || pkg == "com.coloros.safecenter"
                    || pkg == "com.oppo.safe" || pkg == "com.vivo.permissionmanager"
                    || pkg == "com.letv.android.letvsafe" ->
                "Find JemRec and turn its switch on."
            pkg == "com.samsung.android.lool" ->
                "Open Background usage limits, then Never sleeping apps, and add JemRec."
            else ->
                "Find JemRec and allow it to start and run in the background."
        }

        return Screen(from, visible)
    }

    /** The screen open() would use, or null when this phone has none of the known ones. */
    fun screen(context: Context): Screen? = candidate(context)?.component?.let { screenFor(it.packageName, it.className) }

    /**
     * A lookup that throws counts as not found, the same as a null result.
     */
    private fun resolves(pm: PackageManager, intent: Intent): Boolean =
        runCatching { pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) }.getOrNull() != null

    data class Screen(val label: String, val instruction: String)
}

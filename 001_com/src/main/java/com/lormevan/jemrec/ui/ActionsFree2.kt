package com.lormevan.jemrec.ui

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import com.lormevan.jemrec.adb.AdbTransport
import com.lormevan.jemrec.calls.AfterCall
import com.lormevan.jemrec.capture.CallRules
import com.lormevan.jemrec.setup.Setup
import com.lormevan.jemrec.system.AutoStart
import com.lormevan.jemrec.system.DeviceSkin
import com.lormevan.jemrec.system.SystemProperty

/** Closes the adb shell and connection, ignoring failures, and forgets the link. */
internal fun dropAdbLink() {
    // Each close has its own try, so a failing shell close still lets the manager close, and both
    // fields are cleared either way.
    try {
        AdbTransport.shell?.close()
    } catch (_: Throwable) {
    }
    AdbTransport.shell = null
    try {
        AdbTransport.manager?.close()
    } catch (_: Throwable) {
    }
    AdbTransport.manager = null
    // Reset so later checks see no link and no port until a new connection sets them.
    AdbTransport.lastKnownConnected = false
    AdbTransport.connectedPort = 0
}

/**
 * True while set-up is unfinished on an OPLUS skin, unless its permission property reads "false".
 */
internal fun needsOplusPermissionStep(app: Application): Boolean {
    if (Setup.isComplete(app)) return false
    if (DeviceSkin.current() != DeviceSkin.OPLUS) return false
    val flag = when (SystemProperty.read("persist.sys.permission.enable")?.trim()) {
        "true" -> true
        "false" -> false
        else -> null
    }
    // Only an exact "false" skips the step; a missing or unrecognised value still counts as
    // needing it.
    return flag != false
}

/** The name of the start-up settings screen to send the user to, or null when there is none. */
internal fun autoStartLabel(app: Application): String? {
    if (AutoStart.candidate(app) == null) return null
    val pkg = AutoStart.candidate(app)?.component?.packageName
    // A start-up screen exists but has no known label, so a generic phrase stands in.
    return AutoStart.labelFor(pkg) ?: "the app's start-up settings"
}

/** True when no recordings folder has been picked yet. */
internal fun needsRecordingsFolder(app: Application): Boolean {
    val prefs = app.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
    // A missing key gives null, which means no folder has been picked.
    val folder = prefs.getString("recordings_tree_uri", null)?.let(Uri::parse)
    return folder == null
}

/** Whether the device has an earpiece, and whether the screen can be darkened during calls. */
internal fun screenAbilities(app: Application): Pair<Boolean, Boolean> =
    Pair(app.hasEarpiece(), app.canDarkenScreen())

/** True when caller details are not readable yet and the banner hasn't been dismissed. */
internal fun needsCallerBanner(app: Application): Boolean {
    val granted =
        app.checkSelfPermission("android.permission.READ_CALL_LOG") == PackageManager.PERMISSION_GRANTED &&
            app.checkSelfPermission("android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED
    // Both permissions are needed; if either is missing, the banner shows until dismissed.
    if (granted) return false
    val prefs = app.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
    return !prefs.getBoolean("caller_banner_dismissed", false)
}

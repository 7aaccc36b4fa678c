/*
 * Builds a plain-text report of the app version, the phone and system build, the call-related
 * settings and the recorder's own status, then puts it on the clipboard. The recorder is asked on
 * the IO dispatcher. When it returns null, the report says it could not be asked instead.
 */
package com.lormevan.jemrec.ui

import android.app.Application
import android.os.Build

import com.lormevan.jemrec.answering.AnsweringMachine
import com.lormevan.jemrec.calls.VoipApps
import com.lormevan.jemrec.recorder.DaemonClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CopyCallReport(private val app: Application) {

    suspend fun run() {
        val version = appVersion(app)
        val recorder: String? = withContext(Dispatchers.IO) { DaemonClient.statusReport(app) }
        val phone = Build.MANUFACTURER + " " + Build.MODEL
        val system = "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + "), build " + Build.DISPLAY
        val messengers = VoipApps.enabled(app).sorted()
        // Exact call tracking counts as on when the preference has never been written.
        val callTracking = app.getSharedPreferences("jemrec", 0).getBoolean("call_tracking", true)
        val answering = AnsweringMachine.enabled(app)
        // The messenger names are sorted first, so the order is stable. An empty list becomes
        // "off" in the settings line.
        val joined = messengers.joinToString(", ")
        // trimEnd drops any trailing newlines or spaces that the recorder's status text brings, so
        // the copied report ends on its last word.
        val text = StringBuilder("JemRec " + version + " - call report").append('\n')
            .append("Phone: " + phone + ", " + system).append('\n')
            .append(
                "Settings: messenger calls " + (if (joined.isEmpty()) "off" else joined) +
                    "; exact call tracking " + (if (callTracking) "on" else "off") +
                    "; answering machine " + (if (answering) "on" else "off")
            ).append('\n')
            .append(recorder ?: "Recorder: could not be asked - it is not running, or it is older than this app.")
            .toString()
            .trimEnd()

        reportToClipboard(app, "JemRec call report", text)
    }
}

/** The call report, put on the clipboard: what "Copy a report" runs under [Action.COPY_REPORT]. */
internal suspend fun callReportToClipboard(app: Application) = CopyCallReport(app).run()

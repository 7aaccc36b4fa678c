package com.lormevan.jemrec.recorder

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.edit
import com.lormevan.jemrec.DeepLink
import com.lormevan.jemrec.calls.AfterCall
import com.lormevan.jemrec.capture.AfterCallReceiver

/**
 * Tells the user when the recorder is down, and why, and takes the notice down
 * again when that is over.
 */
object RecorderHealth {

    // When the recorder was found to be down.
    private const val DOWN_SINCE = "recorder_down_since"

    // The id of the notice.
    private const val NOTIFICATION_ID = 34

    /** Why the recorder is down; each has its own text in the notice. */
    enum class Problem {
        /** The phone has not been on Wi-Fi. */
        NO_WIFI,

        /** Wireless debugging is not allowed on this Wi-Fi. */
        WIFI_NOT_ALLOWED,

        /** Wireless debugging cannot be connected to; the pairing may be gone. */
        PAIRING_LOST,

        /** The recorder could not be restarted on this network. */
        RESTART_FAILED,
    }

    /**
     * Order matters: say() destructures this as (silent, warn), so the second value decides
     * whether the old notice is cancelled first.
     */
    data class Alert(val silent: Boolean, val again: Boolean)

    /**
     * Forgets that the recorder was down and takes the notice down, if there is
     * anything to forget. [cancel] logs that the recorder is back.
     */
    fun forgetDown(context: Context, cancel: Boolean) {
        val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
        /**
         * With nothing stored, there is no log line and the notice is not cancelled.
         */
        if (!prefs.contains(DOWN_SINCE) && !prefs.contains(ALERTED)) return
        if (cancel) Log.i("JemRec", "health: recorder is back")
        prefs.edit {
            remove(DOWN_SINCE)
            remove(ALERTED)
            // The cause is cleared along with the down state, so a later outage starts with no
            // cause.
            remove(CAUSE)
        }
        /**
         * Failures are ignored; the preferences are already cleared by now.
         */
        try {
            context.getSystemService(NotificationManager::class.java)!!
                .cancel(NOTIFICATION_ID)
        } catch (t: Throwable) {
        }
    }

    // The problem told, with "|silent" when it was told without sound.
    private const val ALERTED = "recorder_down_alerted"

    // The cause last found for the recorder being down.
    private const val CAUSE = "recorder_down_cause"

    /**
     * Shows the notice for [problem], with a button to fix it where there is
     * one, and remembers what was told and whether it was silent.
     */
    fun say(context: Context, problem: Problem, alert: Alert) {
        val (silent, warn) = alert
        // Telling it again replaces the notice that was there.
        if (warn) context.getSystemService(NotificationManager::class.java)!!.cancel(NOTIFICATION_ID)
        val (text, action) = when (problem) {
            Problem.NO_WIFI -> Pair(
                "Calls are not being recorded until the phone is on Wi-Fi for a few seconds. Any network will do - it does not need internet. JemRec restarts on its own.",
                null,
            )
            Problem.WIFI_NOT_ALLOWED -> Pair(
                "Android has not allowed Wireless debugging on this Wi-Fi, and JemRec needs it for a few seconds to restart the recorder. Tap Allow this Wi-Fi, tick Always allow on this network, and tap Allow.",
                Pair("Allow this Wi-Fi", DeepLink.intent(context, DeepLink.Kind.ALLOW_WIFI, null)),
            )
            Problem.PAIRING_LOST -> Pair(
                "JemRec cannot connect to Wireless debugging. The phone may have forgotten its pairing. Pairing again takes a minute.",
                Pair("Pair again", DeepLink.intent(context, DeepLink.Kind.PAIR_AGAIN, null)),
            )
            Problem.RESTART_FAILED -> Pair(
                "JemRec could not restart the recorder on this network. Open JemRec, or try another Wi-Fi network.",
                null,
            )
        }
        val open = PendingIntent.getActivity(
            context, 0, DeepLink.home(context),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // Each PendingIntent has its own request code (0, 3401, 3402), so none replaces another.
        // FLAG_UPDATE_CURRENT gives an existing one with the same code the extras of the new
        // Intent.
        val fix = action?.let {
            PendingIntent.getActivity(
                context, 3401, it.second,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
        // Fires when the user swipes the notice away.
        val gone = PendingIntent.getBroadcast(
            context, 3402, Intent(context, AfterCallReceiver::class.java)
                .setAction("com.lormevan.jemrec.health.DISMISSED"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // fix is non-null whenever action is, so the !! cannot fail here.
        val notification = AfterCall.problem(
            context, "JemRec is not recording calls", text, open,
            action?.let { Pair(it.first, fix!!) },
        )
            .setOnlyAlertOnce(true)
            .setDeleteIntent(gone)
        // The silent notice is grouped so that only the group summary would alert.
        if (silent) notification.setGroup(GROUP_SILENT).setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY)
        AfterCall.notifyProblem(context, NOTIFICATION_ID, notification.build(), "health")
        // Stored as the name, for example "NO_WIFI|silent". callOver reads it back by this format.
        context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
            .edit { putString(ALERTED, problem.name + (if (silent) "|silent" else "")) }
    }

    /**
     * When the call is over, tells a problem that was told silently once more,
     * this time with its sound. Failures are only logged.
     */
    fun callOver(context: Context) {
        try {
            val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
            val alerted = prefs.getString(ALERTED, null) ?: return
            // Only a silent notice is told again. The retelling stores the name without the
            // suffix, so it happens at most once per silent notice.
            if (!alerted.endsWith("|silent")) return
            // Not while a call is still going on.
            if (DaemonLauncher.callInProgress(context)) return
            val problem = Problem.entries.firstOrNull {
                it.name == alerted.removeSuffix("|silent")
            } ?: return
            Log.w("JemRec", "health: the call is over; telling the user again, with its sound ($problem)")
            say(context, problem, Alert(silent = false, again = true))
        } catch (t: Throwable) {
            Log.w("JemRec", "health: could not tell the alert again", t)
        }
    }

    /** Forgets that the recorder was down, without logging it as back; failures are only logged. */
    fun standingDown(context: Context) {
        try {
            // cancel = false only leaves out the "back" log line; the notice is still taken down.
            forgetDown(context, cancel = false)
        } catch (t: Throwable) {
            Log.w("JemRec", "health: could not forget the recorder down", t)
        }
    }

    private const val GROUP_SILENT = "jemrec.health.silent"
}

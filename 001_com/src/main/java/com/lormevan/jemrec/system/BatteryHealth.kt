package com.lormevan.jemrec.system

import android.app.ActivityManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.content.edit
import com.lormevan.jemrec.DeepLink
import com.lormevan.jemrec.calls.AfterCall
import com.lormevan.jemrec.capture.LastCallReport
import com.lormevan.jemrec.capture.RecordingMode
import com.lormevan.jemrec.recorder.RecorderSwitch
import com.lormevan.jemrec.setup.Setup

/** Tells the user, with a notification that opens App info, when Android restricts JemRec's
 *  background use. */
object BatteryHealth {

    /**
     * The same preferences file also holds the call_tracking setting, read in currentWords with a
     * default of true.
     */
    private const val PREFS = "jemrec"
    private const val KEY_POSTED = "battery_restricted_told"
    private const val KEY_DISMISSED_WORDS = "battery_restricted_dismissed_words"
    private const val NOTICE_ID = 38

    /** What the restriction costs, worded for the current recording mode and call tracking. */
    fun currentWords(context: Context): String {
        val onDemand = LastCallReport.of(context) == RecordingMode.ON_DEMAND
        val tracking = context.getSharedPreferences(PREFS, 0).getBoolean("call_tracking", true)
        val cost = if (onDemand) {
            if (!tracking) "no call can be asked about, so none is recorded" else "calls it cannot ask about are not recorded"
        } else {
            if (!tracking) "every call is saved only when you open it" else "some calls are saved only when you open it"
        }
        return "Android does not let a Restricted app run in the background: a recorder that stops may stay stopped " +
            "until you open JemRec, missing calls meanwhile, and " + cost +
            ". Allow its background use on App info's battery page."
    }

    /** Takes the notice down and forgets that its words were dismissed. */
    fun forget(context: Context) {
        takeBack(context)
        val prefs = context.getSharedPreferences(PREFS, 0)
        if (prefs.contains(KEY_DISMISSED_WORDS)) {
            prefs.edit { remove(KEY_DISMISSED_WORDS) }
        }
    }

    /** Whether to show the restriction in the app, given whether it is [restricted]; null means
     *  not known. A dismissal is forgotten once the restriction is lifted. */
    fun notice(context: Context, restricted: Boolean?): Boolean {
        if (restricted == null) return false
        val onDemand = LastCallReport.of(context) == RecordingMode.ON_DEMAND
        val prefs = context.getSharedPreferences(PREFS, 0)
        // Clearing the dismissal once the restriction is lifted means a later restriction is shown
        // again.
        if (!restricted) {
            if (prefs.contains(KEY_DISMISSED_WORDS)) {
                prefs.edit { remove(KEY_DISMISSED_WORDS) }
            }
            return false
        }
        // In on-demand mode the notice always shows. Otherwise a dismissal holds only while the
        // words are unchanged, so a change of mode or call tracking brings the notice back.
        return onDemand || prefs.getString(KEY_DISMISSED_WORDS, null) != currentWords(context)
    }

    /** Keeps a notice already posted up to date: taken down when it no longer applies, and
     *  re-posted quietly while it is still showing. */
    fun refresh(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, 0)

        // Only a notice marked as posted by post() is kept up to date here.
        if (!prefs.getBoolean(KEY_POSTED, false)) return

        if (!context.getSystemService(ActivityManager::class.java)!!.isBackgroundRestricted) {
            forget(context)
            return
        }

        if (!RecorderSwitch.isOn(context)) return takeBack(context)
        if (!Setup.isComplete(context)) return takeBack(context)

        // If the active notifications cannot be read, the notice counts as not showing. A notice
        // the user has cleared is not brought back from here.
        val showing = runCatching {
            context.getSystemService(NotificationManager::class.java)!!
                .activeNotifications.any { it.id == NOTICE_ID }
        }.getOrDefault(false)
        if (showing) {
            // The quiet re-post updates the words without alerting the user again.
            post(context, quiet = true)
        }
    }

    /** Takes the notice down, if it was posted, and remembers that it is no longer up. */
    fun takeBack(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, 0)
        if (!prefs.getBoolean(KEY_POSTED, false)) return

        // The flag is removed before the cancel, and a failed cancel is ignored.
        prefs.edit { remove(KEY_POSTED) }
        runCatching {
            context.getSystemService(NotificationManager::class.java)!!
                .cancel(NOTICE_ID)
        }
    }

    /** Posts the notice when the app is restricted while recording is on and set up, unless it is
     *  already up or its words were dismissed. */
    fun tellIfRestricted(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, 0)
        if (!context.getSystemService(ActivityManager::class.java)!!.isBackgroundRestricted) {
            forget(context)
            return
        }
        if (RecorderSwitch.isOn(context) && Setup.isComplete(context)) {
            // While the posted flag is set, the notice is not posted again.
            if (!prefs.getBoolean(KEY_POSTED, false) &&
                (LastCallReport.of(context) == RecordingMode.ON_DEMAND ||
                    prefs.getString(KEY_DISMISSED_WORDS, null) != currentWords(context))
            ) {
                post(context, quiet = false)
            }
            return
        }
        // With recording switched off or setup not complete, the notice comes down even while the
        // app is restricted.
        takeBack(context)
    }

    private fun post(context: Context, quiet: Boolean) {
        // The different request codes, 0 and 3801, keep the two pending intents from being taken
        // as one.
        val home = PendingIntent.getActivity(context, 0, DeepLink.home(context), PendingIntent.FLAG_IMMUTABLE)
        val toSettings = PendingIntent.getActivity(
                context, 3801, DeepLink.intent(context, DeepLink.Kind.BATTERY_SETTINGS, null),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

        val built = AfterCall.problem(
                context, "Battery use is Restricted", currentWords(context), home,
                "Open App info" to toSettings,
            )
            .setOnlyAlertOnce(quiet)
            .build()

        // The posted flag is set only when the notice actually went up, so a failed post is tried
        // again on the next call.
        if (AfterCall.notifyProblem(context, NOTICE_ID, built, "battery")) {
            context.getSharedPreferences(PREFS, 0).edit {
                putBoolean(KEY_POSTED, true)
            }
        }
    }
}

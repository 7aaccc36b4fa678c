package com.lormevan.jemrec.system

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.content.edit

import com.lormevan.jemrec.DeepLink
import com.lormevan.jemrec.DeepLink.Kind
import com.lormevan.jemrec.calls.AfterCall
import com.lormevan.jemrec.capture.LastCallReport
import com.lormevan.jemrec.recorder.DaemonClient
import com.lormevan.jemrec.recorder.DaemonLauncher
import com.lormevan.jemrec.recorder.RecorderLifecycle
import com.lormevan.jemrec.recorder.RecorderSwitch
import com.lormevan.jemrec.recorder.Revive.Request
import com.lormevan.jemrec.setup.Setup

/**
 * The phone's Default USB configuration, as read through the daemon. With a
 * data mode and a secure screen lock, Android switches USB at every lock and
 * unlock, which stops the recorder; a notification warns about that and offers
 * to set No data transfer.
 */
object UsbDefault {

    /**
     * USB function bits. Every bit besides the lowest one counts as a data mode.
     */
    const val NONE = 0L
    /**
     * Clears the lowest bit and tests the rest, so 0 and 0x1 are not data modes while 0x4 or 0x5
     * are.
     */
    @JvmStatic
    fun dataMode(functions: Long) = functions and 1L.inv() != 0L

    /** The last default read from the daemon. */
    const val PREF = "usb_default_functions"
    /** The default for which the warning was dismissed. */
    const val DISMISSED = "usb_default_dismissed"
    /** The words of the warning that was posted. */
    const val TOLD_WORDS = "usb_default_told_words"

    /**
     * The data mode the default was in when No data transfer was asked for,
     * kept to tell whether that mode came back.
     */
    const val SET_FROM = "usb_default_set_from"


    /** A readable name for the functions. */
    @JvmStatic
    fun name(functions: Long): String = when {
        // The first matching bit wins, so the order sets the name when several bits are on; 0x14
        // reads as "File transfer", not "PTP".
        functions and 0x4L != 0L -> "File transfer"
        functions and 0x10L != 0L -> "PTP"
        functions and 0x420L != 0L -> "USB tethering"
        functions and 0x8L != 0L -> "MIDI"
        functions and 0x80L != 0L -> "Webcam"
        dataMode(functions) -> "a data mode"
        else -> "No data transfer"
    }

    /**
     * Null means the daemon has never answered, which is kept distinct from NONE.
     */
    @JvmStatic
    fun stored(context: Context): Long? {
        val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
        return if (prefs.contains(PREF)) prefs.getLong(PREF, NONE) else null
    }

    /**
     * Whether a data mode is back after No data transfer was asked for.
     */
    @JvmStatic
    fun didNotStay(context: Context, functions: Long?): Boolean {
        functions ?: return false
        if (!dataMode(functions)) return false
        val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
        return prefs.contains(SET_FROM)
    }

    /**
     * The warning's words; [verify] adds how to set the default by hand.
     */
    @JvmStatic
    fun words(functions: Long, verify: Boolean): String {
        var body = "With your screen lock, Android switches USB at every lock and unlock, and each switch stops JemRec's recorder, which may stay stopped until you open JemRec. Calls while the phone is locked can go unrecorded, and locking it during a call cuts the recording. With No data transfer, a computer only charges the phone until you choose File transfer in the USB notification."
        if (verify) body += " To set it by hand: Developer options, Default USB configuration, No data transfer."
        return "Developer options' Default USB configuration is ${name(functions)}. $body"
    }

    /** Refreshes the read and the warning. */
    suspend fun check(context: Context) { read(context); tell(context, genuine = true) }

    /**
     * Asks the daemon for the default and stores it when it answers. Returns
     * the value now stored (null if never learned).
     */
    suspend fun read(context: Context): Long? {
        when (val reply = DaemonClient.usbDefault(context)) {
            is DaemonClient.UsbDefaultReply.Default -> keep(context, reply.functions)
            else -> {}
        }
        // A plain read only refreshes a warning already posted; a first warning needs a genuine
        // check.
        tell(context, genuine = false)
        return stored(context)
    }

    enum class Outcome { SETTING, NONE_ALREADY, BUSY, UNREADABLE, NO_ANSWER, NOT_STARTED }

    /**
     * Asks the daemon to set No data transfer, starting the recorder first if
     * it is not running.
     */
    suspend fun setNone(context: Context): Outcome {
        val newlyStarted = !DaemonLauncher.isRunningConfirmed(context)
        if (newlyStarted) {
            // When the recorder cannot be started, the daemon is never asked.
            if (!RecorderLifecycle.revive(context, null, Request.USER)) return Outcome.NOT_STARTED
        }
        val result = when (val reply = DaemonClient.usbDefaultNone(context)) {
            DaemonClient.UsbDefaultReply.Setting -> Outcome.SETTING
            DaemonClient.UsbDefaultReply.Busy -> Outcome.BUSY
            DaemonClient.UsbDefaultReply.Unreadable -> Outcome.UNREADABLE
            // A data mode that remains is treated as unreadable.
            is DaemonClient.UsbDefaultReply.Default ->
                if (!dataMode(reply.functions)) Outcome.NONE_ALREADY else Outcome.UNREADABLE
            null -> Outcome.NO_ANSWER   // daemon never answered
        }
        when (result) {
            Outcome.SETTING -> {
                // Remember the data mode we switched away from.
                val stored = stored(context)
                // PREF becomes NONE before the daemon confirms the switch. If a later read finds a
                // data mode again, the kept SET_FROM makes the warning add the manual steps.
                context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit {
                    if (stored != null && dataMode(stored)) putLong(SET_FROM, stored)
                    putLong(PREF, NONE)
                }
                takeBack(context)
                LastCallReport.queue(context)
            }
            Outcome.NONE_ALREADY -> {
                // Storing NONE through keep also drops SET_FROM.
                keep(context, NONE)
                takeBack(context)
            }
            // PREF stays as it was, but SET_FROM is recorded so a data mode read later counts as
            // not having stayed.
            Outcome.UNREADABLE -> {
                val stored = stored(context)
                if (stored != null && dataMode(stored)) {
                    context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit {
                        putLong(SET_FROM, stored)
                    }
                }
            }
            else -> {}
        }
        return result
    }

    /**
     * Cancels the warning and forgets its words, if one was posted.
     */
    @Synchronized
    fun takeBack(context: Context) {
        val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
        // Nothing was posted, so there is nothing to cancel and no write is made.
        if (!prefs.contains(TOLD_WORDS)) return
        prefs.edit { remove(TOLD_WORDS) }
        // 39 is the warning's id, the same one tell posts under and looks for among active
        // notifications.
        try { context.getSystemService(NotificationManager::class.java)!!.cancel(39) } catch (_: Throwable) {}
    }

    /**
     * Stores the read default; a default without a data mode drops [SET_FROM].
     */
    @JvmStatic
    internal fun keep(context: Context, functions: Long) {
        val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
        // A default without a data mode means the switch held, so the manual steps are no longer
        // needed.
        prefs.edit { putLong(PREF, functions); if (!dataMode(functions)) remove(SET_FROM) }
    }

    /** Posts or updates the warning while it applies, lifts it otherwise. */
    fun tell(context: Context, genuine: Boolean) {
        val stored = stored(context)
        val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
        // The warning applies to a data mode on a phone with a secure screen lock.
        val applies = stored != null && dataMode(stored) &&
            (context.getSystemService(KeyguardManager::class.java))?.isDeviceSecure == true
        // A dismissal lasts only while the warning applies.
        if (!applies && stored != null && prefs.contains(DISMISSED)) {
            prefs.edit { remove(DISMISSED) }
        }
        val on = RecorderSwitch.isOn(context) && Setup.isComplete(context) && applies
        // Dismissed for this default: stay quiet.
        if (on && prefs.contains(DISMISSED) && stored == prefs.getLong(DISMISSED, -1L)) return
        if (on) {
            val functions = stored!!
            val text = words(functions, verify = didNotStay(context, stored))
            // what was last posted
            val told = prefs.getString(TOLD_WORDS, null)
            val changed = told != text
            // Identical words are not posted again.
            if (!changed) return
            // A first warning is posted only on a genuine check.
            if (told == null && !genuine) return
            // New words replace the warning only while it is still shown.
            if (told != null) {
                // If active notifications cannot be read, the warning counts as gone, so a warning
                // the user swiped away is not brought back.
                val live = runCatching {
                    context.getSystemService(NotificationManager::class.java)!!
                        .activeNotifications.any { it.id == 39 }
                }.getOrDefault(false)
                if (!live) return
            }
            val open = PendingIntent.getActivity(context, 0, DeepLink.home(context), PendingIntent.FLAG_IMMUTABLE)
            // A request code other than the open intent's 0 keeps the two PendingIntents from
            // replacing each other.
            val fix = PendingIntent.getActivity(context, 3901,
                DeepLink.intent(context, Kind.USB_DEFAULT_NONE, null),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // Only the first posting alerts; replacing the words updates silently.
            val notification: Notification = AfterCall.problem(context,
                "Locking your phone stops the recorder",
                text,
                open, Pair("Set to No data transfer", fix),
                "Default USB configuration is ${name(functions)}: calls while the phone is locked can go unrecorded.")
                .setOnlyAlertOnce(told != null)
                .build()
            // Post only if nothing changed meanwhile; the words are kept once posted.
            synchronized(this) {
                // Everything is read again under the same lock as takeBack. If takeBack ran
                // meanwhile, TOLD_WORDS no longer equals told and nothing is posted.
                val now = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
                val dismissed = now.contains(DISMISSED) && now.getLong(DISMISSED, -1L) == functions
                if (now.getString(TOLD_WORDS, null) == told && !dismissed &&
                    RecorderSwitch.isOn(context) && Setup.isComplete(context)) {
                    if (stored(context) == functions &&
                        words(functions, didNotStay(context, stored)) == text &&
                        AfterCall.notifyProblem(context, 39, notification, "usb default")) {
                        // The words are recorded only when notifyProblem reports the posting
                        // succeeded.
                        now.edit { putString(TOLD_WORDS, text) }
                    }
                }
            }
        } else {
            // Covers a recorder switched off, setup not complete, or no data mode or secure lock.
            takeBack(context)
        }
    }

}

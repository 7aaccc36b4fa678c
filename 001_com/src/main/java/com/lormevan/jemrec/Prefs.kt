package com.lormevan.jemrec

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils
import com.lormevan.jemrec.calls.AfterCall
import com.lormevan.jemrec.capture.CallRules
import com.lormevan.jemrec.calls.VoipApps
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

/** The bytes as lowercase hex, two digits each. */
fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

/** This result, unless it failed by cancellation: that is thrown on. */
fun <T> Result<T>.rethrowingCancellation(): Result<T> {
    val error = exceptionOrNull()
    if (error is CancellationException) throw error
    return this
}

/** The app's settings in the "jemrec" preferences, and small helpers around them. */
object Prefs {

    /** Told when the adb port found while reviving differs from the stored one. */
    fun interface OnPortChange {
        fun changed(port: Int)
    }

    @JvmStatic
    fun hex(bytes: ByteArray): String = bytes.hex()

    @JvmStatic
    fun hex(bytes: List<Byte>): String = bytes.toByteArray().hex()

    /** Seconds as m:ss. */
    @JvmStatic
    fun minutesSeconds(seconds: Int): String = "%d:%02d".format(Locale.US, seconds / 60, seconds % 60)

    @JvmStatic
    fun <T> rethrowingCancellation(result: Result<T>): Result<T> = result.rethrowingCancellation()

    /**
     * Whether the keep rules keep a call with [number]: true or false, or null when the caller cannot
     * be told (no number, or contacts cannot be read) and the rule depends on who it is.
     */
    @JvmStatic
    fun rulesKeep(context: Context, number: String?): Boolean? {
        val rule = AfterCall.contacts(context)
        // Numbers not in the contacts, hidden ones included, are left out only when switched off.
        val others = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).getBoolean("rules_other_numbers", true)
        if (rule == CallRules.Contacts.ALL && others) return true
        if (number.isNullOrBlank()) return if (others) null else false
        val named = AfterCall.otherNumbers(context).any { PhoneNumberUtils.compare(it, number) }
        if (!named && context.checkSelfPermission(android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return null
        // The contact's lookup key, or null for a number no contact has.
        val key = if (named) null else runCatching {
            context.contentResolver.query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                arrayOf(ContactsContract.PhoneLookup.LOOKUP_KEY), null, null, null,
            )?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull()
        if (!others && key == null && !named) return false
        val chosen = named || (key != null && key in AfterCall.chosenKeys(context).map { Uri.parse(it).pathSegments.getOrNull(2) })
        return when (rule) {
            CallRules.Contacts.ALL -> true
            CallRules.Contacts.ALL_BUT -> !chosen
            CallRules.Contacts.ONLY -> chosen
            CallRules.Contacts.NONE -> key == null && !named
        }
    }

    /** Whether calls are followed at all. */
    @JvmStatic
    fun tracking(context: Context): Boolean =
        context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).getBoolean("call_tracking", true)

    /** The messenger packages whose calls the daemon follows. */
    @JvmStatic
    fun voipApps(context: Context): Set<String> = VoipApps.enabled(context)

    /**
     * Calls [onChange] with the new value each time [key] changes; returns the call that stops
     * watching (the listener is held by it, as the preferences hold listeners only weakly).
     */
    @JvmStatic
    fun watch(context: Context, key: String, onChange: (Boolean) -> Unit): () -> Unit {
        val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { changed, changedKey ->
            if (changedKey == key) onChange(changed.getBoolean(key, false))
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        return { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
}

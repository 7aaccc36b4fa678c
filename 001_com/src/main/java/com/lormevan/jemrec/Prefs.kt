package com.lormevan.jemrec

import android.content.Context
import android.content.SharedPreferences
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

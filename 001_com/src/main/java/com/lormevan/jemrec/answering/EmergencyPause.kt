package com.lormevan.jemrec.answering

import android.content.Context
import android.telecom.Call
import android.telephony.TelephonyManager

/**
 * Emergency calls pause the answering machine for a day after the call, so a call back from an
 * emergency service is not answered by the greeting. The pause is kept in preferences.
 */
object EmergencyPause {

    /** Numbers treated as emergency numbers when the platform cannot be asked. */
    @JvmField
    val ALWAYS = setOf("112", "911")

    /**
     * Is this call an emergency? Either the platform flagged it as one, or it is an outgoing call
     * to an emergency number.
     */
    @JvmStatic
    fun isEmergency(tracker: Context, call: Call): Boolean {
        val details = call.details
        // Call.Details property bit 2048: the network identified the call as an emergency call.
        if (details.hasProperty(2048)) {
            return true
        }
        // An incoming call the platform did not flag never counts, even from an emergency number.
        if (details.callDirection != Call.Details.DIRECTION_OUTGOING) return false
        val number = details.handle?.schemeSpecificPart ?: return false
        return isEmergencyNumber(tracker, number)
    }

    /**
     * Dialled digits against the platform's idea of emergency numbers; if asking fails, the
     * fixed set above decides.
     */
    @JvmStatic
    fun isEmergencyNumber(context: Context, number: String): Boolean {
        // "1-1-2" becomes "112"; a leading '+' is kept.
        val dialed = number.filter { it.isDigit() || it == '+' }
        if (dialed.isEmpty()) return false
        // Any failure, a missing service or a refused query included, falls back to the fixed set.
        return try {
            context.getSystemService(TelephonyManager::class.java)!!.isEmergencyNumber(dialed)
        } catch (t: Throwable) {
            dialed in ALWAYS
        }
    }

    /** An emergency call was placed: start the pause and drop any earlier resume. */
    @JvmStatic
    fun noteCall(tracker: Context, now: Long = System.currentTimeMillis()) {
        val prefs = tracker.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
        // Both writes in one edit.
        prefs.edit().putLong("emergency_call_at", now)
            .remove("emergency_resumed_at").apply()
    }

    /**
     * When the pause ends, if one is running: a day after the later of the noted emergency call
     * and [since], unless a resume came after it.
     */
    @JvmStatic
    fun pausedUntil(context: Context, since: Long = 0L): Long? {
        val now = System.currentTimeMillis()
        val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
        val emergency = prefs.getLong("emergency_call_at", 0L)
        val resumed = prefs.getLong("emergency_resumed_at", 0L)
        // A later [since] pushes the end out. With a call at hour 0 and since at hour 2, the pause
        // ends at hour 26.
        val latest = maxOf(emergency, since)
        val until = latest + DAY_MS
        // No noted call and since 0 gives null, as does a resume at or after the latest start.
        return if (latest > 0L && latest > resumed && until > now) until else null
    }

    private const val DAY_MS = 24L * 60 * 60 * 1000
}

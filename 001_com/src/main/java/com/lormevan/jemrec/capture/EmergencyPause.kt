package com.lormevan.jemrec.capture

import android.content.Context
import android.telecom.Call
import android.telephony.TelephonyManager
import androidx.core.content.edit

object EmergencyPause {
    /** How long recording stays paused after an emergency call: 24 hours. */
    private const val PAUSE_MS = 86_400_000L

    /**
     * The tracker also serves as the Context for the number check.
     */
    fun isEmergency(
        tracker: CallTracker,
        call: Call,
    ): Boolean {
        val details = call.details
        // The network flagged the call as an emergency call.
        if (details.hasProperty(Call.Details.PROPERTY_NETWORK_IDENTIFIED_EMERGENCY_CALL)) return true
        // Without the network flag, only outgoing calls are checked by number.
        if (details.callDirection != Call.Details.DIRECTION_OUTGOING) return false
        // A call with no handle is not an emergency.
        return isEmergencyNumber(tracker, details.handle?.schemeSpecificPart ?: return false)
    }

    /** Whether [number] is an emergency number. */
    fun isEmergencyNumber(
        context: Context,
        number: String,
    ): Boolean {
        // Strips spaces, dashes and other formatting so "9-1-1" matches "911".
        val dialable = number.filter { it.isDigit() || it == '+' }
        if (dialable.isEmpty()) return false
        // Any failure, including a missing TelephonyManager, falls back to ALWAYS.
        return try {
            context
                .getSystemService(TelephonyManager::class.java)
                .isEmergencyNumber(dialable)
        } catch (e: Throwable) {
            // The platform check failed; fall back to the universal numbers.
            dialable in ALWAYS
        }
    }

    /** Numbers treated as emergency numbers when the platform can't tell. */
    val ALWAYS = setOf("112", "911")

    fun noteCall(tracker: CallTracker) {
        // Clearing the resume time lets a new call restart the pause even after an earlier resume.
        tracker.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit {
            putLong("emergency_call_at", System.currentTimeMillis())
            remove("emergency_resumed_at")
        }
    }

    /**
     * Twenty-four hours after the last emergency call, or null when nothing is paused.
     *
     * [justSeen] counts as an emergency call time alongside the stored one.
     */
    fun pausedUntil(
        context: Context,
        justSeen: Long = 0,
    ): Long? {
        val now = System.currentTimeMillis()
        val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
        val at = prefs.getLong("emergency_call_at", 0L)
        val resumed = prefs.getLong("emergency_resumed_at", 0L)
        val last = maxOf(at, justSeen)
        // Not paused when no call is stored or the pause was resumed at or after the latest call.
        if (last <= 0L || last <= resumed) return null
        // A call at T keeps the pause until T + 86,400,000; after that, null.
        return (last + PAUSE_MS).takeIf { it > now }
    }
}

/*
 * Answers one of two lookups from a Sharing, chosen by id, with app cast to Context.
 */
package com.lormevan.jemrec.recordings

import android.content.Context
import android.telephony.TelephonyManager
import com.lormevan.jemrec.calls.AfterCall
import com.lormevan.jemrec.ui.Sharing

/** The accounted numbers with the scope's (0), or the phone's country (any other). */
class RecordingSaverPhoneLookupsLambda0(private val sharing: Sharing, private val id: Byte) : () -> Any? {

    override fun invoke(): Any? {
        return when (id) {
            // Appends the scope's items after the accounted numbers read through AfterCall; app
            // and scope must be a Context and a List.
            0.toByte() -> AfterCall.read(sharing.app as Context).accounted + (sharing.scope as List<*>)
            // The network's country first, then the SIM's; null when neither is known.
            else -> (sharing.app as Context).getSystemService(TelephonyManager::class.java).run { this?.networkCountryIso?.takeIf { it.isNotBlank() } ?: this?.simCountryIso?.takeIf { it.isNotBlank() } }
        }
    }
}

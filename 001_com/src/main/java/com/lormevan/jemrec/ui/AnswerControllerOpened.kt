package com.lormevan.jemrec.ui

import android.content.Context
import androidx.core.content.edit
import com.lormevan.jemrec.recorder.DaemonClient
import kotlinx.coroutines.flow.update

/// Reads the phone's SIMs when the Phone pages open, and keeps the default one
/// and the count in the prefs.
internal suspend fun AnswerController.openedFetchSims() {
    val info = DaemonClient.sims(app)
    if (info != null) {
        val sims = info.all
        app.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit {
            putString("answer_default_sim", info.defaultId)
            putInt("answer_sim_count", sims.size)
        }
        // This only runs when the recorder answered; a failed read leaves the earlier prefs and
        // state as they were.
        _state.update { it.copy(sims = sims, defaultSim = info.defaultId) }
    }
}

/// Asks the recorder to change the carrier's forwarding and shows its reply.
internal suspend fun AnswerController.lengthenCarrier() {
    val reply = DaemonClient.setForwarding(app, 30)
    // A reply of "unchanged off" shows as "off", and no reply shows as "error".
    _state.update { st ->
        val o = reply?.removePrefix("set ")?.removePrefix("unchanged ") ?: "error"
        st.copy(carrier = o, checkingCarrier = false)
    }
    // Explains any outcome other than a change that was set.
    val told = when {
        reply == null -> "no answer came from the recorder; ask your carrier again to " +
            "see if it took"
        reply.startsWith("set ") -> null
        // The specific "unchanged" replies must come before the bare "unchanged" case, which
        // catches the rest.
        reply.startsWith("unchanged off") -> "your carrier's voicemail is off, so there " +
            "was nothing to change"
        reply.startsWith("unchanged error") -> "the phone's forwarding could not be " +
            "read, so nothing was changed"
        reply.startsWith("unchanged") -> "your carrier did not say when its voicemail " +
            "answers, so nothing was changed"
        // This is checked before the numeric cases, where it would count as a non-number.
        reply == "error timeout" -> "no answer came in time"
        reply.removePrefix("error ").toIntOrNull() == 2 -> "the phone's fixed " +
            "dialing numbers did not allow the change"
        reply.removePrefix("error ").toIntOrNull() == null -> "the recorder could " +
            "not make the change on this phone"
        // This is reached only after non-numeric replies were caught above, so toInt cannot throw
        // here.
        reply.removePrefix("error ").toInt() == 3 -> "this phone or carrier does " +
            "not take this change"
        else -> "the change did not go through, and no reason was given"
    }
    told?.let { tell(it) }
}

internal suspend fun AnswerController.askCarrier() {
    // Null means the read failed, which is not the same as nothing set.
    val now = DaemonClient.forwarding(app)
    // Busy clears whether or not the read worked.
    _state.update { it.copy(carrier = now ?: "error", checkingCarrier = false) }
}

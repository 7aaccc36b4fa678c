// The smallest form of calls/AfterCall that capture/LastCallReport needs to compile on this
// branch: note, told after the recording mode changed. AfterCall itself is written on the
// callsave branch; when that lands, this file goes.
package com.lormevan.jemrec.calls

import android.content.Context
import android.util.Log

object AfterCall {
    /** Notes the recording mode and the start of the coverage window now in force. */
    fun note(context: Context) {
        val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
        Log.i("JemRec", "after-call: mode ${prefs.getString("recording_mode", null)} since ${prefs.getLong("calls_covered_since", 0L)}")
    }
}

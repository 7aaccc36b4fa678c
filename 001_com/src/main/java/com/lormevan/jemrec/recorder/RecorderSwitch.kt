package com.lormevan.jemrec.recorder

import android.content.Context
import androidx.core.content.edit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The recorder's on/off switch, stored under "recorder_enabled". */
object RecorderSwitch {

    /** Runs the follow-up of a switch, outliving the screen or tile that flipped it. */
    val background = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun isOn(context: Context): Boolean =
        context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).getBoolean("recorder_enabled", false)

    fun set(context: Context, on: Boolean) {
        context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit { putBoolean("recorder_enabled", on) }
    }
}

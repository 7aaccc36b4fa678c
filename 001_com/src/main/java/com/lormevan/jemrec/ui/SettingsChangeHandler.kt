package com.lormevan.jemrec.ui

import androidx.compose.runtime.MutableState

/**
 * Applies a settings change, or opens a confirming dialog through [state] where the change needs one.
 * Which setting is handled is chosen by [classId].
 */
internal class SettingsChangeHandler(
    private val model: MainViewModel,
    private val state: MutableState<Any?>,
    private val classId: Byte
) : (Any?) -> Unit {
    /**
     * The value's type follows classId: Boolean for 0, Int otherwise. A mismatch throws a
     * ClassCastException.
     */
    override fun invoke(value: Any?) {
        when (classId.toInt()) {
            0 ->
                {
                    val on = value as Boolean
                    // Only switching off can need confirmation, and only when it would also take
                    // the answering machine. Switching on always applies directly.
                    if (!on && model.settings.trackingOffTakesTheMachine())
                        state.value = SettingsDialog.TRACKING_OFF
                    else model.setCallTracking(on)
                }
            else ->
                {
                    // Zero means no limit, which is confirmed first.
                    val longest = value as Int
                    // Confirming the dialog then sets zero through SettingsScreenActions case 1.
                    if (longest == 0) state.value = AnswerDialog.NO_LIMIT
                    else model.answer.setLongest(longest)
                }
        }
    }
}

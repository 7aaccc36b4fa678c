/*
 * Runs the confirm button of three settings dialogs, chosen by classId: 0 turns exact call
 * tracking off, 1 removes the answer length limit, and any other value lifts the emergency pause.
 * Every path plays confirm feedback first and writes null into state, which closes the dialog; the
 * in Nothing? type of state lets it take only null.
 */
package com.lormevan.jemrec.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.flow.update

/** Confirms with haptic feedback, runs the dialog's action and closes [state]. */
internal class SettingsScreenActions(
    private val feedback: HapticFeedback,
    private val model: MainViewModel,
    private val state: MutableState<in Nothing?>,
    private val classId: Byte
) : () -> Unit {
    override fun invoke(): Unit =
        when (classId.toInt()) {
            0 ->
                {
                    confirm(feedback)
                    state.value = null
                    model.setCallTracking(false)
                }
            1 ->
                {
                    confirm(feedback)
                    // Zero is the no-limit value, the one SettingsChangeHandler sends to this
                    // dialog instead of setting it directly.
                    model.answer.setLongest(0)
                    state.value = null
                }
            else ->
                {
                    confirm(feedback)
                    val answer = model.answer
                    // Remembers when the emergency pause was lifted and clears it from the answering state.
                    val resumedAt = System.currentTimeMillis()
                    answer.app.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
                        .edit()
                        .putLong("emergency_resumed_at", resumedAt)
                        .apply()
                    // The time is saved with apply, which writes the preferences in the
                    // background; clearing pausedUntil here is what changes the shown answering
                    // state.
                    answer._state.update { it.copy(pausedUntil = null) }
                    state.value = null
                }
        }
}

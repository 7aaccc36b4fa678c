/*
 * Writes to a shared dialog state. Ids 0 to 6 close the dialog by setting null, id 7 opens SHORT,
 * and any other id opens FILE_NAMES. Every call returns Unit.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.MutableState

// Shared body for several captured lambdas; id picks which one runs.
class SettingsScreenLambda23(
    val state: MutableState<in SettingsDialog?>,
    val id: Byte
) : () -> Any {

    override fun invoke(): Any {
        when (id.toInt()) {
            0, 1, 2, 3, 4, 5, 6 -> {
                state.value = null
                return Unit
            }
            7 -> {
                state.value = SettingsDialog.SHORT
                return Unit
            }
            else -> {
                state.value = SettingsDialog.FILE_NAMES
                return Unit
            }
        }
    }
}

/*
 * Calls SettingsListKt.ChoiceDialog again with the arguments captured at construction and the
 * composer passed in as p1, while p2 is ignored. Both changed words go through
 * Updater.updateChangedFlags before the call, and defaults is passed on as an Int.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl

class SettingsListExternalSyntheticLambda21(
    val title: String,
    val options: List<*>,
    val selected: Any?,
    val label: (Any?) -> String,
    val onSelect: (Any?) -> Unit,
    val onDismiss: () -> Unit,
    val message: String?,
    val description: ((Any?) -> String?)?,
    val enabled: Boolean,
    val dismissOnSelect: Boolean,
    val monospaceDescription: Boolean,
    val confirmButton: ComposableLambdaImpl,
    val dismissButton: ComposableLambdaImpl,
    val changed: Int,
    changed1: Int,
    defaults: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Only the low 8 bits are kept here; invoke reads changed1Full instead, so the full second
     * flag word is what gets forwarded.
     */
    val changed1: Byte = changed1.toByte()
    private val changed1Full: Int = changed1
    /**
     * Only the low 16 bits survive, and invoke widens the value back with toInt(). So 0x8000
     * returns as -32768.
     */
    val defaults: Short = defaults.toShort()

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as GapComposer
        // Bit 0 is forced on the first flag word; the second word is passed as given.
        val changedFlags = Updater.updateChangedFlags(changed or 1)
        val changedFlags1 = Updater.updateChangedFlags(changed1Full)
        SettingsListKt.ChoiceDialog(
            title, options, selected, label, onSelect, onDismiss, message, description, enabled,
            dismissOnSelect, monospaceDescription, confirmButton, dismissButton, composer,
            changedFlags, changedFlags1, defaults.toInt()
        )
        return Unit
    }
}

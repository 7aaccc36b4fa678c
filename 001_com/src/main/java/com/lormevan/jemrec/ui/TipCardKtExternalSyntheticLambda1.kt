/*
 * Wraps one TipCard call in a callable object that replays its stored arguments.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class `TipCardKt$$ExternalSyntheticLambda1`(
    val text: String,
    val modifier: Modifier,
    val onDismiss: (() -> Unit)?,
    // Recomposition flags of the original call.
    val changed: Int,
    defaults: Int
) {
    /**
     * Narrowed to Byte; invoke reads neither this nor changed.
     */
    val defaults: Byte = defaults.toByte()

    @Composable
    operator fun invoke() {
        TipCard(text, modifier, onDismiss)
    }
}

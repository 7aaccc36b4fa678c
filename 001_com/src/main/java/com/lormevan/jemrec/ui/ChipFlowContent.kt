/*
 * Draws every chip in a flow row with wrapping text, marked selected when it is in the selected
 * set. One click handler is built from the haptic feedback, the selection mode and the view model,
 * and it does not depend on the chip.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback

/** The chips laid out in a flow row, wrapping onto further lines. */
private class ChipFlowContent(
    private val chips: List<ListChip>,
    private val selectedChips: Set<ListChip>,
    private val selecting: Boolean,
    private val feedback: HapticFeedback,
    private val model: MainViewModel,
) : @Composable FlowRowScope.() -> Unit {

    @Composable
    override fun invoke(scope: FlowRowScope) {
        for (chip in chips) {
            // remember the click lambda per chip
            val feedback = feedback
            val selecting = selecting
            val model = model
            // Keyed on those three values, so switching selection mode builds a new handler
            // instead of keeping the old mode's behaviour.
            val onClick: (ListChip) -> Unit = remember(feedback, selecting, model) {
                ChipClickHandler(feedback, selecting, model)
            }

            ListChip(
                chip = chip,
                selected = chip in selectedChips,
                selecting = selecting,
                wrapping = true,
                onClick = onClick,
            )
        }
    }
}

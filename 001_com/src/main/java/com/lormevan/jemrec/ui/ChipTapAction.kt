/*
 * A chip tap callback that calls tap with the haptic feedback first, then passes the chip to
 * narrowing.tap.
 */
package com.lormevan.jemrec.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback

private class ChipTapAction(
    private val feedback: HapticFeedback,
    private val narrowing: ListNarrowing,
) : (ListChip) -> Unit {
    override fun invoke(chip: ListChip) {
        tap(feedback)
        narrowing.tap(chip)
    }
}

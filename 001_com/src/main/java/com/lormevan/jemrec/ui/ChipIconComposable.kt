/*
 * Holds a chip's display state and tap callback as a composable function object; invoking it
 * renders ListChip with exactly those captured values.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.Composable

private class ChipIconComposable(
    private val chip: ListChip,
    private val selected: Boolean,
    private val enabled: Boolean,
    private val highlighted: Boolean,
    private val onClick: (ListChip) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ListChip(
            chip = chip,
            selected = selected,
            enabled = enabled,
            highlighted = highlighted,
            onClick = onClick,
        )
    }
}

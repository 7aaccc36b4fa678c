/*
 * Holds the arguments for a chip row and, when invoked as a composable, draws ListChipRow from
 * them, passing the selected set as selectedChips.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.Composable

/** Recomposes [com.lormevan.jemrec.ui.ListChipRow] with the arguments it was last called with. */
private class ListChipRowWrapper(
    private val chips: List<ListChip>,
    private val selected: Set<ListChip>,
    private val selecting: Boolean,
    private val onChipClick: (ListChip) -> Unit,
    private val flags: Short,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        ListChipRow(
            chips = chips,
            selectedChips = selected,
            selecting = selecting,
            onChipClick = onChipClick,
        )
    }
}

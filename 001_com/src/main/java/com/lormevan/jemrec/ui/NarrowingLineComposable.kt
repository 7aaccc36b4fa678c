/*
 * Captures the chip list, the selected and total integers and a tap callback, and passes them in
 * that order to NarrowingLine when composed.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.Composable

private class NarrowingLineComposable(
    private val chips: List<ListChip>,
    private val selected: Int,
    private val total: Int,
    private val onTap: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        NarrowingLine(
            chips,
            selected,
            total,
            onTap,
        )
    }
}

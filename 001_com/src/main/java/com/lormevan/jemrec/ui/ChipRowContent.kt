/*
 * Draws the chips as one horizontally scrolling row, with no wrapping and clicks passed straight
 * to the given callback. Each chip sits in a box. Only the box whose chip equals focusedChip
 * carries the bring-into-view requester, so a request made through that requester scrolls the row
 * until that chip is visible. The scroll state is remembered here, so the scroll position survives
 * recomposition.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The horizontally scrolling chip row; the focused chip can be brought into view. */
private class ChipRowContent(
    private val chips: List<ListChip>,
    private val focusedChip: ListChip,
    private val bringIntoViewRequester: BringIntoViewRequester,
    private val selectedChips: Set<ListChip>,
    private val selecting: Boolean,
    private val onChipClick: (ListChip) -> Unit,
) : @Composable BoxWithConstraintsScope.() -> Unit {

    @Composable
    override fun invoke(scope: BoxWithConstraintsScope) {
        val scrollState = rememberScrollState()

        // The row is at least as wide as the surrounding box, so the row and its 16 dp padding
        // span the whole box even when the chips together are narrower. The padding lies inside
        // the scrolling content, so it scrolls with the first and last chips rather than staying
        // fixed at the edges.
        Row(
            modifier = Modifier
                .horizontalScroll(scrollState)
                .widthIn(min = scope.maxWidth)
                .fillMaxHeight()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            for (chip in chips) {
                Box(
                    modifier = if (chip == focusedChip) {
                        Modifier.bringIntoViewRequester(bringIntoViewRequester)
                    } else {
                        Modifier
                    },
                    contentAlignment = Alignment.TopStart,
                ) {
                    ListChip(
                        chip = chip,
                        selected = chip in selectedChips,
                        selecting = selecting,
                        wrapping = false,
                        onClick = onChipClick,
                    )
                }
            }
        }
    }
}

package com.lormevan.jemrec.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.relocation.BringIntoViewModifierNode

/**
 * Ignores bring-into-view requests from the layout under it, so it keeps its
 * place instead of being scrolled to.
 */
internal class KeepsItsPlaceNode : Modifier.Node(), BringIntoViewModifierNode {

    /**
     * Returning without scrolling ends the request here, so scrollable ancestors above this node
     * never move for it.
     */
    override suspend fun bringIntoView(
        childCoordinates: LayoutCoordinates,
        boundsProvider: () -> Rect?,
    ) = Unit
}

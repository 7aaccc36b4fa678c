package com.lormevan.jemrec.ui

import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.Placeable.PlacementScope
import kotlin.Unit

// Places the placeable at the origin; kind selects plain, relative or layered relative placement.
class PlacementBlock(
    private val placeable: Placeable,
    private val kind: Byte
) : (PlacementScope) -> Unit {
    override fun invoke(scope: PlacementScope) {
        with(scope) {
            // Relative kinds mirror x in right-to-left layouts. Kind 13 also places in its own
            // layer. Every other kind places absolutely.
            when (kind.toInt()) {
                1, 2, 3, 4, 6, 7, 12 -> placeable.placeRelative(0, 0)
                13 -> placeable.placeRelativeWithLayer(0, 0)
                else -> placeable.place(0, 0)
            }
        }
    }
}

/*
 * Lays out children in one row. Fixed children claim width first, and yielding children then share
 * what is left in the order given by their order field. Both passes draw down one running
 * remaining width, and placement keeps the original index order.
 */
package com.lormevan.jemrec.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * Measures children left-to-right, but [GivesWay] children are measured LAST and given only
 * the width left over by the other children. Visible children (width > 0) are then
 * placed side by side.
 */
private class YieldingRowMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val spacing = 4.dp.roundToPx()
        // Clearing minWidth keeps any child from being forced to the row's minimum width.
        val childConstraints = constraints.copy(minWidth = 0)
        // Measure non-yielding children first, unboundedly, consuming space in order
        val placeables = arrayOfNulls<Placeable>(measurables.size)
        var freeCount = 0
        var remaining = constraints.maxWidth
        for (i in measurables.indices) {
            val m = measurables[i]
            if (m.layoutId is com.lormevan.jemrec.ui.GivesWay) continue
            val p =
                m.measure(childConstraints.copy(maxWidth = Constraints.Infinity))
            placeables[i] = p
            // Spacing is charged only before the second and later children; with maxWidth 200,
            // widths 50 and 60 and 4 px spacing, remaining goes 150, then 86.
            remaining -= p.width + if (freeCount > 0) spacing else 0
            freeCount++
        }
        // Then the givesWay ones ordered by order, each bounded by what remains
        val idxOrder =
            measurables.indices
                .filter { measurables[it].layoutId is com.lormevan.jemrec.ui.GivesWay }
                .sortedBy {
                    (measurables[it].layoutId as com.lormevan.jemrec.ui.GivesWay).order
                }
        for (i in idxOrder) {
            val m = measurables[i]
            val gw = m.layoutId as com.lormevan.jemrec.ui.GivesWay
            val avail = remaining - if (freeCount > 0) spacing else 0
            val atLeast = gw.atLeast.dp.roundToPx()
            // Continuing the example, a child with atLeast 40 gets maxWidth 82; if it fills that,
            // the next one sees -4 and gets maxWidth 0.
            val p = m.measure(childConstraints.copy(maxWidth = if (avail >= atLeast && avail > 0) avail else 0))
            placeables[i] = p
            // A zero-width yielding child uses no width or spacing, so later yielding children
            // still see that space.
            if (p.width > 0) {
                remaining = avail - p.width
                freeCount++
            }
        }
        val visible = placeables.filterNotNull().filter { it.width > 0 }
        val totalW = visible.sumOf { it.width } + spacing * (visible.size - 1).coerceAtLeast(0)
        // Fixed children had no width limit, so their total can exceed maxWidth and is clamped
        // here.
        val w = totalW.coerceAtMost(constraints.maxWidth)
        val h = visible.maxOfOrNull { it.height } ?: 0
        return layout(w, h) {
            var x = 0
            for (p in visible) {
                // Each child is centred vertically within the tallest visible child's height.
                p.placeRelative(x, (h - p.height) / 2)
                x += p.width + spacing
            }
        }
    }
}

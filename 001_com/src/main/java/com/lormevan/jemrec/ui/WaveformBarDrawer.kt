/*
 * Sizes the bars from the density and fits as many as the width allows, then asks loudness for
 * that many levels and spreads them from edge to edge. The playhead sits at progress over total
 * across the width, mirrored when rtl is set. Each bar is coloured by which side of the playhead
 * its centre falls on.
 */
package com.lormevan.jemrec.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

// One rounded bar per slot, its height the loudness of the audio it sits over; bars before the
// playhead take the played colour, the rest the unplayed one. A line marks the playhead.
internal class WaveformBarDrawer(
    private val total: Int,
    private val progress: Float,
    private val rtl: Boolean,
    private val loudness: BarLoudness,
    private val playhead: Color,
    private val played: Color,
    private val unplayed: Color,
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        with(scope) {
            // Bars are one density unit wide but never under 3 pixels, and gaps never under 2, so
            // at low densities the bars stay apart.
            val barW = 1.dp.toPx().coerceAtLeast(3f)
            val gap = 0.67.dp.toPx().coerceAtLeast(2f)
            val inset = 6.dp.toPx()
            // e.g. progress 30 of total 120 gives 0.25, or 0.75 when rtl; a zero total gives 0,
            // which rtl turns into the right edge.
            val fraction = (if (total > 0) progress / total else 0f).let { if (rtl) 1f - it else it }
            val cursorX = size.width * fraction
            // n bars need n widths and n-1 gaps: width 300, bar 3 and gap 2 give 302/5, so 60
            // bars.
            val bars = (size.width + gap).div(barW + gap).toInt().coerceAtLeast(1)
            val values = loudness.of(bars)
            val maxH = size.height - inset * 2
            val minH = 2.dp.toPx()
            // The first bar starts at 0 and the last ends at the right edge; a single bar gets
            // step 0 and sits at the left, or at the right when rtl.
            val step = if (values.size > 1) (size.width - barW) / (values.size - 1) else 0f
            values.forEachIndexed { i, level ->
                val h = minH + (maxH - minH) * level
                val logicalX = i * step
                val x = if (rtl) size.width - logicalX - barW else logicalX
                val center = x + barW / 2f
                val behind = if (rtl) center >= cursorX else center <= cursorX
                drawRoundRect(
                    color = if (behind) played else unplayed,
                    topLeft = Offset(x, (size.height - h) / 2f),
                    size = Size(barW, h),
                    cornerRadius = CornerRadius(barW / 2f, barW / 2f),
                )
            }
            val line = 2.dp.toPx()
            drawRoundRect(
                color = playhead,
                topLeft = Offset((cursorX - line / 2f).coerceIn(0f, size.width - line), inset / 2f),
                size = Size(line, size.height - inset),
                cornerRadius = CornerRadius(line / 2f, line / 2f),
            )
        }
    }
}

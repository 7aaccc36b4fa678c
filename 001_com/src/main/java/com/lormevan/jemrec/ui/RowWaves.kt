package com.lormevan.jemrec.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.lormevan.jemrec.recordings.Recording
import kotlin.math.max

/** Each recording's levels to draw in place of the real ones; none unless provided. */
val LocalInventedLevels = staticCompositionLocalOf<((Recording) -> List<Float>)?> { null }

/** Draws [levels] as a row of rounded bars, mirrored in right-to-left layouts. */
@Composable
internal fun MiniWave(levels: List<Float>, color: Color, modifier: Modifier) {
  val mirror = LocalLayoutDirection.current == LayoutDirection.Rtl
  val loud = remember(levels) { BarLoudness(levels) }
  Canvas(modifier) {
    // Bar and gap never go below one pixel each.
    val barWidth = max(2.dp.toPx(), 2f)
    val gap = max(1.dp.toPx(), 1f)
    // Counts how many bar-plus-gap slots fit, with one extra gap since the last bar needs none;
    // e.g. 100 px wide, 2 px bar, 1 px gap gives 101 / 3 = 33 bars, and never fewer than 1.
    val buckets = max(1, ((size.width + gap) / (gap + barWidth)).toInt())
    val bars = loud.of(buckets)
    val minHeight = 2.dp.toPx()
    val last = bars.size - 1
    // Spread the bars so the first and last touch the edges.
    val step = if (last > 0) (size.width - barWidth) / last else 0f
    bars.forEachIndexed { i, v ->
      val barHeight = minHeight + (size.height - minHeight) * v
      var x = i * step
      // Subtracting barWidth keeps the mirrored bar inside the canvas.
      if (mirror) x = size.width - x - barWidth
      drawRoundRect(
        color,
        Offset(x, (size.height - barHeight) / 2f),
        Size(barWidth, barHeight),
        CornerRadius(barWidth / 2f),
      )
    }
  }
}

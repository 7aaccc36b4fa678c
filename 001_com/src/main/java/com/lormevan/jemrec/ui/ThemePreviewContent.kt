package com.lormevan.jemrec.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp

/**
 * The home screen as it looks under one theme, on a screen-sized canvas.
 */
fun ThemePreviewContent(
    width: Dp,
    height: Dp,
    home: InventedHome,
    model: MainViewModel,
): @Composable () -> Unit = {
    Column(
        Modifier
            .requiredSize(width, height)
            .graphicsLayer { alpha = 0.999f }
            .background(MaterialTheme.colorScheme.background)
            // This is not the real screen: the real bar insets would push the content down.
            .consumeWindowInsets(barInsets)
            .wrapContentHeight(Alignment.Top, unbounded = true),
    ) {
        // Header, chip row and day list are stacked in the order the real home screen shows them.
        HomeHeader(home.state, model, answering = true)
        // The chip row gets its own surface colour, distinct from the column's background.
        Box(Modifier.background(MaterialTheme.colorScheme.surface)) {
            // The demo has no tag to pick, so nothing is selected.
            ListChipRow(home.chips, emptySet(), false, {})
        }
        // Days appear in the order home.days yields them, each heading followed by that day's
        // rows.
        for ((day, recordings) in home.days) {
            DayHeading(day, recordings.size)
            for (recording in recordings) RecordingRow(recording, day, home.state, model)
        }
    }
}

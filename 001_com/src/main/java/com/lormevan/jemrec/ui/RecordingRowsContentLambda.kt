/*
 * Lays out a recording row's text and waveform in a column, taking the text styles from the
 * current theme and the colors from the passed scheme and palette.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.lormevan.jemrec.recordings.Recording
import com.lormevan.jemrec.ui.theme.MemoColors

/** Row body: name, meta line and, unless hidden, the waveform. */
@Composable
internal fun ColumnScope.LivingFace(
    recording: Recording,
    day:       Day,
    scheme:    ColorScheme,
    SurfaceBright: Boolean,
    state:     UiState,
    model:     MainViewModel,
    colors:    MemoColors,
    waveContent: @Composable () -> Unit,
) {
    val type   = MaterialTheme.typography
    RowName(recording, type.bodyLarge)
    RowMeta(recording, day, type.bodySmall, scheme.onSurfaceVariant)

    // When SurfaceBright is true the row stops after the meta line, and waveContent is not passed
    // on to WaveLine.
    if (!SurfaceBright) WaveLine(
        recording, state, model,
        colors.strip,
        scheme.secondary,
        scheme.primary,
        waveContent,
    )
}

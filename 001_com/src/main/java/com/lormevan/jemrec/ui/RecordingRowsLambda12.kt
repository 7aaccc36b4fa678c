/*
 * Composes the card body of one recording row inside a column. The card is clipped to the given
 * shape, filled and outlined with the base color at alphas taken from the theme's multitrack
 * colors, and padded. It then stacks the row's name, meta line and waveform. The waveform receives
 * the same recording, state and events, a play-head color from the current Material color scheme,
 * and a chip lambda remembered through the composer.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalColorScheme
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lormevan.jemrec.recordings.Recording
import com.lormevan.jemrec.ui.theme.MultitrackColors

class RecordingRowsLambda12(
    val shape: RoundedCornerShape,
    val baseColor: Color,
    val colors: MultitrackColors,
    val recording: Recording,
    val day: Day,
    val state: UiState,
    val events: RowEvents
) : Function3<ColumnScope, GapComposer, Int, Unit> {
    override fun invoke(
        columnScope: ColumnScope,
        composer: GapComposer,
        changed: Int
    ) {
        // Bit 0 of changed and the check that bits 0 and 4 together differ from 16 go to
        // shouldExecute; when it declines, the whole card is skipped.
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
            // Order matters here. Clip comes before background, so the fill stays inside the
            // rounded shape. The border uses the same shape, so its outline matches the clip.
            // Padding is applied last, so the children sit inside the border rather than under it.
            // Both fill and border use baseColor.copy with a theme value as the alpha, so only
            // transparency changes, not hue.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(baseColor.copy(colors.tint))
                    .border(1.dp, baseColor.copy(colors.edge), shape)
                    .padding(MultitrackClipPadding),
                verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.Top)
            ) {
                // The name style is multitrackName with only its color replaced by colors.text.
                RowName(
                    recordingArg = recording,
                    styleArg = multitrackName.copy(color = colors.text),
                    composer = composer,
                    changed = (0)
                )
                // Uses the day to build the meta line, drawing it in the mono style with the
                // theme's muted color.
                RowMeta(
                    recordingArg = recording,
                    dayArg = day,
                    styleArg = multitrackMono,
                    mutedArg = colors.muted,
                    composer = composer,
                    changed = (0x180)
                )
                // The wave is drawn with the base color at 0.85 alpha, the control color for the
                // dimmed part and the scheme's primary color for the head.
                WaveLine(
                    recordingArg = recording,
                    stateArg = state,
                    eventsArg = events,
                    colorArg = baseColor.copy(0.85f),
                    dimArg = colors.control,
                    headArg = (composer.consume(LocalColorScheme) as ColorScheme).primary,
                    chipContentArg = rememberComposableLambda(
                        35304856,
                        CallRowsLambda1(recording, state, baseColor),
                        composer
                    ),
                    composer = composer,
                    changed = (1572864)
                )
            }
        } else {
            // When skipped, the previous column output for this group is kept as it is.
            composer.skipToGroupEnd()
        }
    }
}

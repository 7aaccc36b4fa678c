/*
 * Lays out a recording's details inside a column: the name in bodyLarge, the meta line in
 * bodySmall with the scheme's onSurfaceVariant color, and, unless compact is true, a WaveLine
 * whose underline slot holds HeaderPartsContent. The whole body is skipped when shouldExecute
 * declines.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalTypography
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.internal.rememberComposableLambda

import com.lormevan.jemrec.recordings.Recording
import com.lormevan.jemrec.ui.theme.MemoColors

class RowDetailsContent(
    val recording: Recording,
    val day: Day,
    val scheme: ColorScheme,
    val compact: Boolean,
    val state: UiState,
    val events: RowEvents,
    val memoColors: MemoColors,
) : Function3<ColumnScopeInstance, GapComposer, Int, Unit> {
    override fun invoke(
        scope: ColumnScopeInstance,
        composer: GapComposer,
        changed: Int,
    ) {
        // Uses bits 0 and 4 of changed through the 0x11 mask: changed 16 passes (0, false),
        // changed 17 passes (1, true).
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
            RowName(recording, composer.consume(LocalTypography).bodyLarge, composer, 0)
            RowMeta(recording, day, composer.consume(LocalTypography).bodySmall, scheme.onSurfaceVariant, composer, 0)
            // Each branch opens its own replace group with a distinct key, so the compact and full
            // layouts never share a group; the compact branch emits only an empty group.
            if (!compact) {
                composer.startReplaceGroup(851720253)
                // The underline content is wrapped under a fixed key with the memo colors,
                // recording and state, and handed to WaveLine as its slot.
                val underline =
                  rememberComposableLambda(
                    1705700545,
                    HeaderPartsContent(memoColors, recording, state, 13),
                    composer,
                  )
                // WaveLine receives memoColors.strip, then the scheme's secondary and primary
                // colors in that order; WaveLineUpdate replays this call with 1572864 plus bit 0.
                WaveLine(
                  recording,
                  state,
                  events,
                  memoColors.strip,
                  scheme.secondary,
                  scheme.primary,
                  underline,
                  composer,
                  1572864,
                )
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(852466950)
                composer.endReplaceGroup()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}

/*
 * Builds the content of one lazy-list row for either the home screen or the trash screen, chosen
 * by which public constructor made the object. Each call to invoke picks the recording at the
 * given index and either hands it to RecordingRow or lays out a trash row. A trash row shows an
 * avatar, a title, a subtitle made from labels and the days until expiry, and a button. The button
 * is disabled while the shared UiState is busy.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lormevan.jemrec.recordings.Recording


/**
 * The public constructors are the only way in, and each fixes kind together with the type stored
 * in day, so the casts in invoke match kind.
 */
internal class HomeScreenItemContent private constructor(
    // 0 draws a home-screen row, 1 draws a trash row
    private val kind: Int,
    val items: List<Recording>,
    // The Day for home-screen rows, the HapticFeedback for trash rows
    private val day: Any,
    val state: UiState,
    val vm: MainViewModel
) {

    constructor(
        items: List<Recording>,
        day: Day,
        state: UiState,
        vm: MainViewModel
    ) : this(0, items, day, state, vm)

    /**
     * Its parameters come in a different order from the home-row constructor's.
     */
    constructor(
        haptic: HapticFeedback,
        vm: MainViewModel,
        state: UiState,
        items: List<Recording>
    ) : this(1, items, haptic, state, vm)

    @Composable
    fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, or this throws before anything is drawn.
        val it = items[index]
        when (kind) {
            0 -> {
                RecordingRow(
                    it,
                    day as Day,
                    state,
                    vm
                )
            }

            else -> {
                // Kind 1 always comes with a HapticFeedback here, since only the trash constructor
                // sets kind 1.
                val haptic = day as HapticFeedback

                // Rows are separated by a divider above each row except the first.
                if (index > 0) HorizontalDivider()
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 64.dp).padding(
                        start = 16.dp, end = 8.dp, top = 8.dp, bottom = 8.dp
                    ),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val caller = it.caller
                    // This is a var so it can be cleared below when there is no caller.
                    var whenLabel: String? = it.whenLabel

                    val durationLabel = it.durationLabel
                    CallerAvatar(caller, it.callerPhoto)
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = caller ?: it.whenLabel,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        // Without a caller, the subtitle leaves out whenLabel and shows only duration
                        // and expiry.
                        if (caller == null) {
                            // The title already falls back to whenLabel, so showing it again would
                            // repeat it.
                            whenLabel = null
                        }
                        // With no expiresAtMillis this stays null, and listOfNotNull below drops
                        // it.
                        val expiry = it.expiresAtMillis?.let { exp ->
                            val ms = exp - System.currentTimeMillis()
                            // Whole days left, rounded up
                            val daysLeft = if (ms <= 0) 0L else (ms + 86_399_999L) / 86_400_000L
                            // For example, 1 ms left gives (1 + 86,399,999) / 86,400,000 = 1, so
                            // "goes tomorrow". 86,400,001 ms gives 2 days, and anything already
                            // past gives "goes today". Non-breaking spaces keep each phrase on one
                            // line when the text wraps.
                            when {
                                daysLeft <= 0L -> "goes\u00A0today"
                                daysLeft == 1L -> "goes\u00A0tomorrow"
                                else -> "goes\u00A0in\u00A0$daysLeft\u00A0days"
                            }
                        }
                        // The parts that are present are joined with " · ". If all three are null,
                        // the subtitle is an empty string.
                        Text(
                            text = listOfNotNull(
                                whenLabel,
                                durationLabel,
                                expiry
                            ).joinToString(" · "),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // The click handler is rebuilt only when the haptic, the view model or the
                    // recording changes, and is reused across recompositions otherwise.
                    val deleteFile = remember(
                        haptic,
                        vm,
                        it
                    ) {
                        TrashClick(
                            it = it,
                            vm = vm,
                            haptic = haptic
                        )
                    }

                    // Clicks are blocked while state.busy is true.
                    TextButton(
                        onClick = deleteFile,
                        enabled = !state.busy,
                        content = trashRowButtonContent
                    )
                }
            }
        }
    }

}

/*
 * Draws a vertically scrolling single-choice list: an optional title, then one radio row per
 * option, then optional extra content at the bottom. Each row compares its option with selected to
 * show the checked state, and a tap on the row runs a SettingsListLambda39 built from the haptic
 * handle, that option, the current selection, onSelect, keepOpen and onDismiss. label supplies
 * each row's main text and subtitle an optional second line. enabled greys out and blocks every
 * row at once.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.lormevan.jemrec.ui.theme.lookMono

class SettingsListLambda19(
    private val title: String?,
    private val content: (@Composable () -> Unit)?,
    private val options: List<Any?>,
    private val selected: Any?,
    private val enabled: Boolean,
    private val haptic: HapticFeedback,
    private val onSelect: (Any?) -> Unit,
    private val keepOpen: Boolean,
    private val onDismiss: () -> Unit,
    private val label: (Any?) -> String,
    private val subtitle: ((Any?) -> String?)?,
) {
    @Composable
    operator fun invoke() {
        // Remembered so the scroll position survives recomposition; long option lists scroll
        // instead of being cut off.
        val verticalScrollState = rememberScrollState()

        Column(
            modifier = Modifier.verticalScroll(verticalScrollState),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            if (title != null) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // selectableGroup marks the rows as one radio group for accessibility services.
            Column(
                modifier = Modifier.selectableGroup(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                for (option in options) {
                    // Uses equals, so with options [A, B, C] and selected B only row B is checked;
                    // a null option matches a null selection, and duplicate equal options are all
                    // checked.
                    val optionIsSelected = option == selected
                    // The callback is rebuilt only when one of these six keys changes, so the same
                    // click handler object is reused across recompositions otherwise.
                    val selectCallback = remember(
                        haptic,
                        option,
                        selected,
                        onSelect,
                        keepOpen,
                        onDismiss,
                    ) {
                        SettingsListLambda39(
                            haptic,
                            option,
                            selected,
                            onSelect,
                            keepOpen,
                            onDismiss,
                        )
                    }
                    // clip comes before selectable so the press ripple is drawn inside the medium
                    // rounded shape; heightIn keeps each row at least 48dp tall as a touch target.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(MaterialTheme.shapes.medium)
                            .selectable(
                                selected = optionIsSelected,
                                enabled = enabled,
                                role = Role.RadioButton,
                                onClick = selectCallback,
                            )
                            .heightIn(min = 48.dp)
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // onClick is null so the button itself takes no clicks and the whole row
                        // handles selection through the selectable modifier.
                        RadioButton(
                            selected = option == selected,
                            onClick = null,
                            enabled = enabled,
                        )
                        // weight(1f) lets the text column take the row's remaining width after the
                        // radio button.
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Text(
                                text = label(option),
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            // No second line is drawn when subtitle is null or returns null for
                            // this option.
                            subtitle?.invoke(option)?.let { text ->
                                Text(
                                    text = text,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontFamily = lookMono(),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
            }
            content?.let { composableContent -> composableContent() }
        }
    }
}

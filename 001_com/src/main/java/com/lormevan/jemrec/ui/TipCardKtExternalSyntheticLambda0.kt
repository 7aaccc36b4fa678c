/*
 * Packs twelve small Compose UI fragments, from a dismissible tip row to a call-log opt-in card,
 * into one callable class. A caller builds an instance with a numeric selector and two captured
 * values, then invokes it inside a composition. Invoke switches on the selector, casts the two
 * values to what that branch expects and emits the matching UI. The instance holds no state beyond
 * those three constructor values; any remembered click handlers belong to the composition. Several
 * branches only forward their two values to composables defined elsewhere in the package.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import com.lormevan.jemrec.recordings.Recording
import com.lormevan.jemrec.ui.theme.JemRecTheme
import com.lormevan.jemrec.ui.theme.LookChoice
import com.lormevan.jemrec.ui.theme.MemoColors
import com.lormevan.jemrec.ui.theme.MultitrackColors

/**
 * Several small composable contents sharing one class; [classId] selects which one runs,
 * [first] and [second] hold the values it captured.
 */
class `TipCardKt$$ExternalSyntheticLambda0`(
    val classId: Byte,
    @Suppress("UNUSED_PARAMETER") unused: Int,
    val first: Any?,
    val second: Any?
) {

    /**
     * Same as the primary constructor with the selector moved last; the unused slot is always
     * filled with 0.
     */
    constructor(first: Any?, second: Any?, classId: Byte) : this(classId, 0, first, second)

    /**
     * The value stored in [first] comes second in the argument list and must be a function, as
     * branches 4, 8 and 10 expect; the value passed first is stored in [second].
     */
    constructor(second: Any?, first: Function<*>, classId: Byte) : this(classId, 0, first, second)

    /**
     * Each branch casts [first] and [second] to its own types, so the caller must pair each
     * selector with matching values. A mismatch fails at the cast with ClassCastException, for
     * example selector 3 with a non-String second value.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        // The Byte selector widens to Int, and any value outside 0 to 10, negative ones included,
        // falls through to the theme wrapper in else.
        when (classId.toInt()) {
            0 -> {
                // Tip row: info icon, text and an optional dismiss button.
                val onDismiss = first as (() -> Unit)?
                val text = second as String
                // With a dismiss button, the end padding drops from 16dp to 0dp and the text's
                // vertical padding drops from 12dp to 8dp; without one, the row keeps 16dp on both
                // sides.
                Row(
                    modifier = Modifier.padding(
                        start = 16.dp,
                        top = 4.dp,
                        end = if (onDismiss == null) 16.dp else 0.dp,
                        bottom = 4.dp
                    ),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Outlined.Info, contentDescription = null, modifier = Modifier.size(20.dp))
                    // weight(1f) gives the text all the width left after the icon and button, so
                    // long tips wrap instead of pushing the button out of the row.
                    Text(
                        text,
                        modifier = Modifier.weight(1f).padding(vertical = if (onDismiss == null) 12.dp else 8.dp),
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // A null callback hides the button entirely, so the tip cannot be closed from
                    // this row.
                    if (onDismiss != null) {
                        IconButton(onClick = onDismiss) {
                            Icon(Icons.Default.Close, contentDescription = "Dismiss")
                        }
                    }
                }
            }
            1 -> {
                val colors = first as MultitrackColors
                val marks = second as Marks
                // The header marks are always built for RecorderStatus.READY here, whatever state
                // the recorder is in.
                MultiMarks(colors, headerMarks(marks, RecorderStatus.READY))
                // One note per Instruction entry, in the enum's declaration order.
                for (instruction in Instruction.entries) {
                    MultiNote(colors, multiWords(instruction))
                }
            }
            2 -> {
                val interactionSource = first as MutableInteractionSource
                val colors = second as TextFieldColors
                val shape = chipShape()
                // Draws only the outlined container: always enabled, never in error, with the same
                // 1dp border whether focused or not. Focus changes still reach the colors through
                // interactionSource.
                OutlinedTextFieldDefaults.Container(
                    enabled = true,
                    isError = false,
                    interactionSource = interactionSource,
                    colors = colors,
                    shape = shape,
                    focusedBorderThickness = 1.dp,
                    unfocusedBorderThickness = 1.dp
                )
            }
            3 -> {
                val imageBitmap = first as ImageBitmap?
                val name = second as String
                // With an image, the name appears only in the content description; for example,
                // name "Work" gives "Only Work calls". Without an image, ChipLabel receives the
                // name instead.
                if (imageBitmap != null) {
                    Image(imageBitmap, "Only " + name + " calls", Modifier.size(18.dp))
                } else {
                    ChipLabel(name)
                }
            }
            4 -> {
                // Clear button, shown only while there is text.
                val query = second as String
                val onQueryChange = first as (String) -> Unit
                // Nothing is emitted for an empty query.
                if (query.length > 0) {
                    // Keyed on onQueryChange, so a new callback yields a new click handler.
                    // Clearing sends "" upstream, and once the caller applies the empty query, the
                    // next recomposition removes this button.
                    val onClear = remember(onQueryChange) { { onQueryChange("") } }
                    IconButton(onClick = onClear) {
                        Icon(Icons.Default.Clear, contentDescription = "Clear")
                    }
                }
            }
            5 -> {
                val recording = first as Recording
                val textStyle = second as TextStyle
                RowName(recording, textStyle)
            }
            6 -> {
                val memoColors = first as MemoColors
                val colorScheme = second as ColorScheme
                val shape = CircleShape
                // clip comes before background so the disc fill is circular, and the border reuses
                // CircleShape to trace the same outline. The icon tint comes from the color
                // scheme, not from memoColors.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(shape)
                        .background(memoColors.disc)
                        .border(1.dp, memoColors.discEdge, shape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Back",
                        modifier = Modifier.size(20.dp),
                        tint = colorScheme.onSurface
                    )
                }
            }
            7 -> {
                // Equal-width cells, one per list index.
                val list = first as List<*>
                val content = second as @Composable (Int, Modifier) -> Unit
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // content receives the index, not the item. With three entries each cell gets
                    // weight 1, which is one third of the width left after the two 8dp gaps. An
                    // empty list yields an empty row.
                    for (index in list.indices) {
                        content(index, Modifier.weight(1f))
                    }
                }
            }
            8 -> {
                val hapticFeedback = second as HapticFeedback
                val onEnable = first as () -> Unit
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("Show who called", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Each recording labelled with the contact's name and photo, or the number, and a warning if a call ever goes by unrecorded. Needs your call log and contacts. Applies to recordings you already have.",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // Remembered on both inputs, so the handler is rebuilt only when the haptic
                    // service or the callback changes. It plays the LongPress haptic before
                    // calling onEnable.
                    val onClick = remember(hapticFeedback, onEnable) {
                        {
                            hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                            onEnable()
                        }
                    }
                    // align(Alignment.End) moves the button to the end edge of the Column, while
                    // the other children keep to the start.
                    FilledTonalButton(onClick = onClick, modifier = Modifier.align(Alignment.End)) {
                        Text("Turn on")
                    }
                }
            }
            9 -> {
                val mainViewModel = first as MainViewModel
                val modifier = second as Modifier
                LookPreview(mainViewModel, modifier)
            }
            10 -> {
                val onConfirm = first as () -> Unit
                val onDismiss = second as () -> Unit
                TurnOffAwayFromWifiDialog(onConfirm, onDismiss)
            }
            else -> {
                // Fallback for every unmatched selector: wraps content in JemRecTheme with the
                // given look.
                val lookChoice = first as LookChoice
                val content = second as @Composable () -> Unit
                JemRecTheme(lookChoice, content)
            }
        }
    }
}

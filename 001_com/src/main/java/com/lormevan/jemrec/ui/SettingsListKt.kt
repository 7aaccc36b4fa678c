/*
 * Builds the shared settings-screen widgets in Compose, and most of them read LocalLook to draw
 * themselves in the Memo, Deck or Multitrack look. SettingsGroup runs its content against a
 * SettingsGroupScope to collect keyed rows, then places them on GroupGround between an optional
 * heading and an optional tip. SettingsRow is the base row, and SwitchRow wraps it with a
 * toggleable modifier and a LookSwitch at the end. rowTitle and rowSummary supply the per-look
 * text styles for those rows and for ChoiceRow. ButtonPair measures button labels and publishes
 * LocalLabelsShrink, which ButtonLabel reads, so labels first shrink to 85% and only stack when
 * even that does not fit.
 */
@file:JvmName("SettingsListKt")

package com.lormevan.jemrec.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.lormevan.jemrec.ui.theme.LocalLook
import com.lormevan.jemrec.ui.theme.Look
import com.lormevan.jemrec.ui.theme.LookFonts
import com.lormevan.jemrec.ui.theme.deckColors
import com.lormevan.jemrec.ui.theme.memoColors
import com.lormevan.jemrec.ui.theme.multitrackColors

/** When true, [ButtonLabel] may shrink its text to fit on one line. */
val LocalLabelsShrink = staticCompositionLocalOf { false }

/** A one-line button label that shrinks down to 85% when [LocalLabelsShrink] asks for it. */
@Composable
internal fun ButtonLabel(text: String) {
    // Both bounds of the auto size come from the theme's labelLarge size, so a label can shrink
    // but never grow past it.
    val fontSize = MaterialTheme.typography.labelLarge.fontSize
    Text(
        text,
        autoSize = if (LocalLabelsShrink.current) {
            // The 0.85 lower bound matches the scale ButtonPair tests with. A 14sp label steps
            // between 11.9sp and 14sp in 0.25sp steps.
            TextAutoSize.StepBased(fontSize * 0.85f, fontSize, 0.25.sp)
        } else {
            // With no auto size the label keeps the style's fixed size. This is the default
            // whenever no ButtonPair above provides true.
            null
        },
        maxLines = 1,
    )
}

/**
 * Lays out a pair of buttons: measures the [labels] against half of the
 * available width and tells [content] whether they have to be stacked.
 */
@Composable
internal fun ButtonPair(
    labels: List<String>,
    modifier: Modifier = Modifier,
    content: @Composable (stacked: Boolean) -> Unit,
) {
    // The measurer is remembered, so the fit checks below do not create a new one on each
    // recomposition.
    val measurer = rememberTextMeasurer()
    val style = MaterialTheme.typography.labelLarge
    val density = LocalDensity.current
    // BoxWithConstraints exposes maxWidth from the incoming constraints, which the half-width test
    // below depends on.
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // True when every label, scaled by [scale], stays within [width] on one line.
        fun fit(width: Dp, scale: Float): Boolean = labels.all { label ->
            val result = measurer.measure(
                text = label,
                style = style.copy(fontSize = style.fontSize * scale),
                softWrap = false,
                maxLines = 1,
            )
            // The measured width is in pixels, so it is converted to dp with the current density
            // before it is compared with the dp budget.
            with(density) { result.size.width.toDp() } <= width
        }

        // Each of the two buttons is assumed to get exactly half of the available width.
        val half = maxWidth / 2
        val full = fit(half, 1f)
        // The shrunk test runs only when the full-size test fails. For example, with 360dp there
        // are 180dp per button. A 190dp label fails at full size but measures about 161dp at 0.85,
        // so shrunk is true and the buttons stay side by side.
        val shrunk = !full && fit(half, 0.85f)
        CompositionLocalProvider(LocalLabelsShrink provides shrunk) {
            // Stacking is requested only when neither size fits. In that case shrunk is false, so
            // stacked labels keep their full size.
            content(!full && !shrunk)
        }
    }
}

/** A single-choice dialog listing [options] as radio rows. */
@Composable
internal fun <T> ChoiceDialog(
    title: String?,
    options: List<T>,
    selected: T,
    labelOf: (T) -> String,
    onSelect: (T) -> Unit,
    onDismiss: () -> Unit,
    description: String? = null,
    detailsOf: ((T) -> List<Pair<String, String>>)? = null,
    showDetails: Boolean = true,
    dismissOnSelect: Boolean = true,
    scrollable: Boolean = true,
    header: (@Composable () -> Unit)? = null,
    confirmButton: (@Composable () -> Unit)? = null,
) {
    // The haptic handle is read here in composition because composition locals cannot be read
    // inside the non-composable click lambdas.
    val haptic = LocalHapticFeedback.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = confirmButton ?: {
            TextButton(onClick = onDismiss) {
                ButtonLabel(
                    stringResource(if (dismissOnSelect) android.R.string.cancel else android.R.string.ok),
                )
            }
        },
        dismissButton = if (confirmButton != null) {
            {
                TextButton(onClick = onDismiss) {
                    ButtonLabel(
                        stringResource(if (dismissOnSelect) android.R.string.cancel else android.R.string.ok),
                    )
                }
            }
        } else {
            null
        },
        title = { Text(title.orEmpty()) },
        text = {
            Column(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier) {
                if (description != null) {
                    Text(description, style = rowSummary())
                }
                header?.invoke()
                // The selection is matched with equals, so every option equal to selected is drawn
                // as chosen.
                options.forEach { option ->
                    ChoiceRow(
                        label = labelOf(option),
                        selected = option == selected,
                        onClick = {
                            onSelect(option)
                            if (dismissOnSelect) {
                                haptic.performHapticFeedback(HapticFeedbackType.Confirm)
                                onDismiss()
                            }
                        },
                        details = if (showDetails) detailsOf?.invoke(option).orEmpty() else emptyList(),
                    )
                }
            }
        },
    )
}

/** A radio row with a title and "key value" detail lines, the key set in medium weight. */
@Composable
internal fun ChoiceRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    details: List<Pair<String, String>>,
) {
    val haptic = LocalHapticFeedback.current
    Row(
        Modifier.fillMaxWidth()
            .selectable(
                selected = selected,
                role = Role.RadioButton,
                onClick = {
                    if (!selected) {
                        // The tick fires only when the selection changes, but onClick still runs
                        // for a tap on the already-selected row.
                        haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
                    }
                    onClick()
                },
            )
            .heightIn(min = 72.dp)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The radio sits centred on the title's first line.
        val lineHeight = with(LocalDensity.current) { rowTitle().lineHeight.toDp() }
        // The box height equals the title's line height, so the radio is centred on the first
        // title line rather than on the whole row.
        Box(
            Modifier.width(48.dp).height(lineHeight),
            contentAlignment = Alignment.Center,
        ) {
            // With a null onClick the radio has no click handling of its own. The row's selectable
            // modifier owns both the taps and the RadioButton role.
            RadioButton(selected = selected, onClick = null)
        }
        Column(Modifier.weight(1f)) {
            Text(
                label,
                color = MaterialTheme.colorScheme.onSurface,
                style = rowTitle(),
            )
            // Only the keys get this span. The values inherit the onSurfaceVariant colour set on
            // the Text below.
            val keyStyle = SpanStyle(
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Medium,
            )
            val text = buildAnnotatedString {
                // Pairs are joined with newlines, each written as key, space, value. For example
                // [("A","1"),("B","2")] gives "A 1" and "B 2" on two lines, with A and B in medium
                // weight.
                details.forEachIndexed { index, (key, value) ->
                    if (index > 0) {
                        append("\n")
                    }
                    withStyle(keyStyle) {
                        append(key)
                    }
                    append(" ")
                    append(value)
                }
            }
            // This Text is composed even when details is empty, in which case it shows an empty
            // string.
            Text(
                text,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = rowSummary(),
            )
        }
    }
}

/**
 * Segmented connected choices: the chosen segment is filled and carries
 * a check; outer and chosen corners are fully rounded.
 */
@Composable
internal fun <T> ConnectedChoices(
    options: List<T>,
    selected: T,
    labelOf: (T) -> String,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val haptic = LocalHapticFeedback.current
    Row(
        modifier.fillMaxWidth().selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        options.forEachIndexed { n, option ->
            val picked = option == selected
            // A segment gets a 24dp start corner when it is chosen or first, and 8dp otherwise.
            // The value is animated, so corners morph when the selection moves. With three options
            // and index 1 chosen, the start/end corners are 24/8, 24/24 and 8/24.
            val start by animateDpAsState(
                if (picked || n == 0) 24.dp else 8.dp,
                label = "start",
            )
            val end by animateDpAsState(
                if (picked || n == options.size - 1) 24.dp else 8.dp,
                label = "end",
            )
            // The chosen segment uses a secondary fill, and the others use the highest surface
            // container.
            val container = if (picked) {
                MaterialTheme.colorScheme.secondary
            } else {
                MaterialTheme.colorScheme.surfaceContainerHighest
            }
            val ink = if (picked) {
                MaterialTheme.colorScheme.onSecondary
            } else {
                MaterialTheme.colorScheme.onSurface
            }
            // The corners map to top-start, top-end, bottom-end and bottom-start. Clipping before
            // background and selectable keeps both the fill and the touch ripple inside the
            // rounded shape. weight(1f) gives all segments equal widths.
            Box(
                Modifier.weight(1f).height(48.dp).alpha(if (enabled) 1f else 0.38f)
                    .clip(
                        RoundedCornerShape(
                            start,
                            end,
                            end,
                            start,
                        ),
                    ).background(container)
                    .selectable(
                        selected = picked,
                        enabled = enabled,
                        role = Role.RadioButton,
                        onClick = {
                            if (!picked) {
                                // A tap on the already-chosen segment does nothing: there is no
                                // haptic and no onSelect call.
                                haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
                                onSelect(option)
                            }
                        },
                    )
                    .padding(horizontal = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The check icon is added only to the chosen segment, inside a 4dp-spaced row
                    // with the label.
                    if (picked) {
                        Icon(
                            Icons.Filled.Check,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = ink,
                        )
                    }
                    Text(
                        text = labelOf(option),
                        color = ink,
                        autoSize = oneLineAutoSize(9.dp, 14.sp),
                        maxLines = 1,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
    }
}

/** A header mark on the Deck look's small LCD plate, lit or unlit. */
@Composable
internal fun DeckMarkOnLcd(mark: HeaderMark) {
    // The lit flag switches both the plate colour (lcd or lcdOff) and the ink colour passed to the
    // mark.
    val lit = mark.lit
    val colors = deckColors()
    val shape = RoundedCornerShape(4.dp)
    // The plate is fixed at 26dp high and at least 40dp wide, so it can widen to fit the mark.
    Box(
        Modifier.height(26.dp).widthIn(min = 40.dp).clip(shape)
            .background(if (lit) colors.lcd else colors.lcdOff)
            .border(1.dp, colors.bezel, shape)
            .padding(horizontal = 3.dp),
        contentAlignment = Alignment.Center,
    ) {
        DeckMark(mark, deckSmall(colors, if (lit) colors.ink else colors.inkOff))
    }
}

/** The look-specific ground behind a group of settings rows. */
@Composable
internal fun GroupGround(rows: @Composable () -> Unit) {
    // Memo and Deck draw a clipped, bordered card behind the rows, with 20dp and 18dp corners.
    // Multitrack draws no card, only lines above and below.
    when (LocalLook.current) {
        Look.MEMO -> {
            val colors = memoColors()
            val shape = RoundedCornerShape(20.dp)
            Column(
                Modifier.fillMaxWidth().clip(shape).background(colors.card)
                    .border(1.dp, colors.cardEdge, shape),
            ) {
                rows()
            }
        }

        Look.DECK -> {
            val colors = deckColors()
            val shape = RoundedCornerShape(18.dp)
            Column(
                Modifier.fillMaxWidth().clip(shape).background(colors.face)
                    .border(1.dp, colors.faceEdge, shape),
            ) {
                rows()
            }
        }

        Look.MULTITRACK -> {
            Column(
                Modifier.layout { measurable, constraints ->
                    val placeable = measurable.measure(constraints)
                    // This layout reports the full incoming maximum width and the content's
                    // height, and places the column at the origin. placeRelative mirrors that
                    // placement in right-to-left layouts.
                    layout(constraints.maxWidth, placeable.height) {
                        placeable.placeRelative(0, 0)
                    }
                },
            ) {
                GroupLine()
                rows()
                GroupLine()
            }
        }
    }
}

/** A 1dp divider in the look's own line colour. */
@Composable
internal fun GroupLine() {
    // Each look's divider colour is the same one used for that look's group edges above.
    HorizontalDivider(
        thickness = 1.dp,
        color = when (LocalLook.current) {
            Look.MEMO -> memoColors().cardEdge
            Look.DECK -> deckColors().faceEdge
            Look.MULTITRACK -> multitrackColors().lane
        },
    )
}

/** The settings switch in each look: a Material switch in Memo, an LED chip in Multitrack, a key in Deck. */
@Composable
internal fun LookSwitch(
    checked: Boolean,
    enabled: Boolean,
) {
    when (LocalLook.current) {
        // A null onCheckedChange leaves the Material switch without click handling, so the
        // enclosing row's toggleable takes the taps.
        Look.MEMO ->
            Switch(checked = checked, onCheckedChange = null, enabled = enabled)

        Look.MULTITRACK -> {
            val colors = multitrackColors()
            val shape = RoundedCornerShape(4.dp)
            Row(
                Modifier
                    .clearAndSetSemantics {}
                    .alpha(if (enabled) 1f else 0.38f)
                    .heightIn(min = 32.dp)
                    .widthIn(min = 58.dp)
                    .clip(shape)
                    .background(
                        if (checked) {
                            // When checked, the chip is filled with the LED colour at 14% alpha
                            // and bordered in full LED colour. When unchecked, it has no fill and
                            // a faint border.
                            colors.ledOn.copy(alpha = 0.14f)
                        } else {
                            Color.Transparent
                        },
                    )
                    .border(
                        1.dp,
                        if (checked) {
                            colors.ledOn
                        } else {
                            colors.faint
                        },
                        shape,
                    )
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Led(
                    if (checked) {
                        colors.ledOn
                    } else {
                        colors.ledOff
                    },
                    size = 7.dp,
                    on = checked,
                )
                Text(
                    text = if (checked) "ON" else "OFF",
                    color = if (checked) {
                        colors.text
                    } else {
                        colors.muted
                    },
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = LookFonts.mono,
                    letterSpacing = 0.06.em,
                    maxLines = 1,
                )
            }
        }

        Look.DECK -> {
            val plate = deckColors()
            // As in Multitrack, semantics are cleared and the chip dims itself. The key styling
            // comes from deckKey with the checked state.
            Row(
                Modifier
                    .clearAndSetSemantics {}
                    .alpha(if (enabled) 1f else 0.38f)
                    .heightIn(min = 36.dp)
                    .widthIn(min = 62.dp)
                    .deckKey(
                        plate,
                        checked,
                        RoundedCornerShape(8.dp),
                    )
                    .padding(start = 10.dp, end = 10.dp, bottom = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The LED appears only when the key is on, so an off key shows just its text.
                if (checked) {
                    Led(plate.keyLed, size = 6.dp)
                }
                Text(
                    text = if (checked) "ON" else "OFF",
                    color = if (checked) {
                        plate.keyOnInk
                    } else {
                        plate.keyOffInk
                    },
                    fontSize = 13.sp,
                    fontFamily = LookFonts.engraved,
                    maxLines = 1,
                )
            }
        }
    }
}

/** An info icon followed by explanatory lines below a divider, closing a settings page. */
@Composable
internal fun SettingsFooter(vararg lines: String) {
    // With no lines, the footer still draws its divider and info icon.
    Column(
        Modifier.padding(top = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        HorizontalDivider()
        Icon(
            Icons.Outlined.Info,
            null,
            Modifier.padding(horizontal = 16.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        lines.forEach { s ->
            Text(
                s,
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * A group of rows collected through [content], with an optional heading
 * above and tip below. A group without rows draws nothing.
 */
@Composable
internal fun SettingsGroup(
    title: String? = null,
    tip: String? = null,
    content: SettingsGroupScope.() -> Unit,
) {
    // A fresh scope is built on every composition. content is not composable, so it only records
    // (key, row) pairs, and those rows are composed below.
    val scope = SettingsGroupScope()
    scope.content()
    val rows = scope.rows
    // Returning early also skips the heading and the tip, so a group whose rows are all absent
    // leaves no gap.
    if (rows.isEmpty()) {
        return
    }
    Column {
        if (title != null) {
            SettingsHeading(title)
        }
        GroupGround {
            // Wrapping each row in key(k) ties its state to its key rather than its position, so
            // conditional rows appearing or disappearing do not shift state onto other rows.
            rows.forEach { (k, row) -> key(k) { row() } }
        }
        if (tip != null) {
            TipCard(tip, Modifier.fillMaxWidth().padding(top = 8.dp))
        }
    }
}

/** A section heading; [top] sets the gap above it. */
@Composable
internal fun SettingsHeading(text: String, top: Dp = 20.dp) {
    // The heading has 4dp of side inset and a fixed 8dp gap below.
    LookHeading(text, Modifier.padding(start = 4.dp, top = top, end = 4.dp, bottom = 8.dp))
}

/** A row's header mark, drawn without the user's font scale. */
@Composable
internal fun SettingsMark(mark: HeaderMark) {
    // The same pixel density is kept but the font scale is forced to 1. This keeps sp text on the
    // plate at its base size, so it stays within the fixed 26dp plate at large user font scales.
    CompositionLocalProvider(
        LocalDensity provides Density(LocalDensity.current.density, 1f),
    ) {
        DeckMarkOnLcd(mark)
    }
}

/**
 * Draws the base settings row: an optional 48dp leading slot, a headline with an optional
 * description, and an optional trailing item. The row is clickable only when onClick is given.
 */
@Composable
internal fun SettingsRow(
    headline: String,
    modifier: Modifier = Modifier,
    description: String? = null,
    icon: ImageVector? = null,
    descriptionColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    headlineColor: Color = MaterialTheme.colorScheme.onSurface,
    iconTint: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    onClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    mark: HeaderMark? = null,
    firstItem: (@Composable () -> Unit)? = null,
    lastItem: (@Composable () -> Unit)? = null,
) {
    val haptics = LocalHapticFeedback.current
    // The click fires a ContextClick haptic before calling onClick. This modifier comes before the
    // caller's modifier and before the padding, so the touch area covers the padded row.
    val surfaced = if (onClick != null) {
        Modifier.clickable(enabled = enabled) {
            haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
            onClick()
        }
    } else {
        Modifier
    }
    Row(
        Modifier.fillMaxWidth().then(surfaced).then(modifier)
            .heightIn(
                min = if (description != null) {
                    72.dp
                } else {
                    56.dp
                },
            )
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This dim covers the leading slot and the text column, but not lastItem, which must dim
        // itself.
        val dim = Modifier.alpha(if (enabled) 1f else 0.38f)
        // The leading slot exists only if one of the three is given. Priority runs mark, then
        // firstItem, then icon, so a row given both a mark and an icon shows only the mark.
        if (mark != null || firstItem != null || icon != null) {
            Box(
                Modifier.width(48.dp).then(dim),
                contentAlignment = Alignment.Center,
            ) {
                when {
                    mark != null -> SettingsMark(mark)
                    firstItem != null -> firstItem()
                    icon != null -> Icon(
                        icon,
                        contentDescription = null,
                        tint = iconTint,
                    )
                }
            }
        }
        Column(Modifier.weight(1f).then(dim)) {
            Text(
                text = headline,
                color = headlineColor,
                style = rowTitle(),
            )
            if (description != null) {
                Text(
                    text = description,
                    color = descriptionColor,
                    style = rowSummary(),
                )
            }
        }
        if (lastItem != null) {
            lastItem()
        }
    }
}

/** Small filled circle in the given colour. */
@Composable
internal fun StatusDot(color: Color) {
    // The 8dp box is clipped to a circle before it is filled, so only the round dot is coloured.
    Box(
        Modifier.size(8.dp).clip(CircleShape)
            .background(color),
    )
}

/** A settings row toggled as a whole, with the look's switch at the end. */
@Composable
internal fun SwitchRow(
    headline: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    description: String? = null,
    icon: ImageVector? = null,
    descriptionColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    enabled: Boolean = true,
    mark: HeaderMark? = null,
    firstItem: (@Composable () -> Unit)? = null,
) {
    // The toggleable goes in through modifier while onClick stays null, so the whole row flips the
    // value. The new value picks the ToggleOn or ToggleOff haptic before onCheckedChange receives
    // it.
    val haptics = LocalHapticFeedback.current
    SettingsRow(
        headline = headline,
        modifier = Modifier.toggleable(
            value = checked,
            enabled = enabled,
            role = Role.Switch,
            onValueChange = {
                haptics.performHapticFeedback(
                    if (it) HapticFeedbackType.ToggleOn else HapticFeedbackType.ToggleOff,
                )
                onCheckedChange(it)
            },
        ),
        description = description,
        icon = icon,
        descriptionColor = descriptionColor,
        enabled = enabled,
        mark = mark,
        firstItem = firstItem,
        lastItem = {
            LookSwitch(checked, enabled)
        },
    )
}

/**
 * Returns the description style for the current look: the theme's bodyMedium in Memo, and 12sp on
 * a 17sp line in an engraved face for Deck or a slightly spaced mono face for Multitrack.
 */
@Composable
internal fun rowSummary(): TextStyle = when (LocalLook.current) {
    Look.MEMO -> MaterialTheme.typography.bodyMedium
    Look.DECK -> TextStyle(
        fontSize = 12.sp,
        fontFamily = LookFonts.engraved,
        lineHeight = 17.sp,
    )
    Look.MULTITRACK -> TextStyle(
        fontSize = 12.sp,
        fontFamily = LookFonts.mono,
        letterSpacing = 0.02.em,
        lineHeight = 17.sp,
    )
}

/**
 * Returns the title style. Only Multitrack has its own; Memo and Deck share bodyLarge. ChoiceRow
 * sizes its radio box from this line height, so changing it moves the radio too.
 */
@Composable
internal fun rowTitle(): TextStyle = when (LocalLook.current) {
    Look.MULTITRACK -> TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = LookFonts.grotesk,
        lineHeight = 22.sp,
    )
    else -> MaterialTheme.typography.bodyLarge
}

/*
 * Lays out a scrollable column for a single-choice list: an optional message in bodyMedium, then a
 * selectable group with one row per entry of options, then an optional footer. Each row shows a
 * radio button that is checked when the entry equals selected, a label in bodyLarge, and an
 * optional detail line in bodySmall that is monospaced when monospaceDescription is set. Clicking
 * a row calls a remembered SettingsListExternalSyntheticLambda39 built from haptics, the entry,
 * selected, onSelect, dismissOnSelect and onDismiss. Every layout node is emitted inline with the
 * same create-or-reuse sequence, and each startReusableNode or startReplaceGroup must be matched
 * by an end call in nesting order.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.selection.SelectableKt
import androidx.compose.material3.CardKt
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ColorSchemeKt
import androidx.compose.material3.Shapes
import androidx.compose.material3.ShapesKt
import androidx.compose.material3.TextKt
import androidx.compose.material3.Typography
import androidx.compose.material3.TypographyKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.platform.`ViewCompositionStrategy$DisposeOnDetachedFromWindowOrReleasedFromPool$$ExternalSyntheticLambda0`
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.work.`OperationKt$$ExternalSyntheticLambda0`
import com.lormevan.jemrec.ui.theme.ThemeKt

/**
 * All captured values are read inside invoke. haptics, onSelect, dismissOnSelect and onDismiss are
 * used only to build each row's click handler.
 */
class SettingsListExternalSyntheticLambda20(
    val message: String?,
    val footer: ((Composer, Int) -> Unit)?,
    val options: List<*>,
    val selected: Any?,
    val enabled: Boolean,
    val haptics: HapticFeedback,
    val onSelect: (Any?) -> Unit,
    val dismissOnSelect: Boolean,
    val onDismiss: () -> Unit,
    val label: (Any?) -> String,
    val description: ((Any?) -> String?)?,
    val monospaceDescription: Boolean,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as GapComposer
        val changed = p2 as Int
        val top = OffsetKt.Top
        val start = Alignment.Start
        // When shouldExecute returns false, the whole column is skipped with skipToGroupEnd and
        // nothing below runs.
        if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
            // The scroll state is remembered in the composer, so the scroll position survives
            // recomposition while the outer column scrolls overflowing content.
            val state = ImageKt.rememberScrollState(composer)
            val companion = Modifier.Companion
            val scrollModifier = ImageKt.`scroll$default`(companion, state, true)
            // The outer column aligns its children to the start and places a gap of 12 between
            // them; a null message emits no text node, so no gap is left for it.
            val columnPolicy = ColumnKt.columnMeasurePolicy(
                Arrangement.SpacedAligned(
                    12.0f,
                    `ViewCompositionStrategy$DisposeOnDetachedFromWindowOrReleasedFromPool$$ExternalSyntheticLambda0`(4.toByte())
                ),
                start, composer, 6
            )
            // The hash and locals scope are read before the node is entered, and both are written
            // onto the node once it exists.
            val columnHash = composer.compositeKeyHashCode.hashCode()
            val columnLocals = composer.currentCompositionLocalScope()
            val columnModifier = AbsoluteAlignment.materializeModifier(composer, scrollModifier)
            composer.startReusableNode()
            val inserting = composer.inserting
            val constructor = LayoutNode.Constructor
            // On the first composition a new LayoutNode is created. On later passes the node
            // already at this position is reused, and the set_impl calls below then apply the
            // policy, locals, hash and modifier to it.
            if (inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
            Updater.set_impl(composer, columnPolicy, setMeasurePolicy)
            val setResolvedCompositionLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
            Updater.set_impl(composer, columnLocals, setResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
            // Stores the composite key hash on the node that was just entered.
            `OperationKt$$ExternalSyntheticLambda0`.m(columnHash, composer, setCompositeKeyHash, composer)
            val setModifier = ComposeUiNode.Companion.SetModifier
            Updater.set_impl(composer, columnModifier, setModifier)
            val text = message
            if (text != null) {
                // The message and no-message cases use different replace-group keys, so the text's
                // slots are not reused when message switches between null and non-null.
                composer.startReplaceGroup(485558928)
                TextKt.Text_Nvy7gAk(
                    text, null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0,
                    (composer.consume(TypographyKt.LocalTypography) as Typography).bodyMedium, composer, 0, 0,
                    131070
                )
            } else {
                composer.startReplaceGroup(-2127488598)
            }
            composer.end(false)
            // selectableGroup marks this column as one group of selectable items in semantics.
            // This column adds no spacing, so the distance between rows comes only from each row's
            // minimum height and padding.
            val groupModifier = SelectableKt.selectableGroup(companion)
            val groupPolicy = ColumnKt.columnMeasurePolicy(top, start, composer, 0)
            val groupHash = composer.compositeKeyHashCode.hashCode()
            val groupLocals = composer.currentCompositionLocalScope()
            val groupMaterialized = AbsoluteAlignment.materializeModifier(composer, groupModifier)
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            Updater.set_impl(composer, groupPolicy, setMeasurePolicy)
            Updater.set_impl(composer, groupLocals, setResolvedCompositionLocals)
            `OperationKt$$ExternalSyntheticLambda0`.m(groupHash, composer, setCompositeKeyHash, composer)
            Updater.set_impl(composer, groupMaterialized, setModifier)
            // One replace group wraps all rows. With an empty options list it opens and closes
            // with no rows, and the selectable column is still emitted, empty.
            composer.startReplaceGroup(-1150177461)
            for (option in options) {
                val clipped = ClipKt.clip(
                    SizeKt.FillWholeMaxWidth,
                    (composer.consume(ShapesKt.LocalShapes) as Shapes).medium
                )
                val current = selected
                // The comparison uses equals. With options [A, B, C] and selected equal to B, only
                // B's row is selected; if selected matches no entry, no row is.
                val isSelected = option == current
                val role = Role.RadioButton
                val feedback = haptics
                // Kotlin's or evaluates both sides, so every changedInstance and changed call runs
                // on each pass and records its value. With ||, evaluation would stop at the first
                // true result.
                val instancesChanged = composer.changedInstance(feedback) or composer.changedInstance(option) or
                    composer.changedInstance(current)
                val selectHandler = onSelect
                val selectChanged = instancesChanged or composer.changed(selectHandler)
                val dismissFlag = dismissOnSelect
                val flagChanged = selectChanged or composer.changed(dismissFlag)
                val dismissHandler = onDismiss
                val invalid = flagChanged or composer.changed(dismissHandler)
                var remembered = composer.rememberedValue()
                // The click handler is rebuilt when any captured input changed or nothing has been
                // remembered yet; otherwise the previous pass's handler is reused.
                if (invalid || remembered === Composer.Companion.Empty) {
                    remembered = SettingsListExternalSyntheticLambda39(
                        feedback, option, current, selectHandler, dismissFlag, dismissHandler
                    )
                    composer.updateRememberedValue(remembered)
                }
                val onClick = remembered as () -> Unit
                val isEnabled = enabled
                // The modifiers apply in this order: clip to the medium shape, make the row
                // selectable with the RadioButton role and the remembered handler, set a minimum
                // height of 48 with no maximum (NaN), then add 8 of vertical padding.
                val rowModifier = OffsetKt.`padding_VpY3zN4$default`(
                    SizeKt.heightIn_VpY3zN4(
                        SelectableKt.`selectable_oSLSa3U$default`(clipped, isSelected, isEnabled, role, onClick, 8),
                        48.0f, Float.NaN
                    ),
                    0.0f, 8.0f, 1
                )
                val vertical = Alignment.CenterVertically
                // The radio button and the text column sit 12 apart, centered vertically.
                val rowPolicy = RowKt.rowMeasurePolicy(
                    Arrangement.SpacedAligned(
                        12.0f,
                        `ViewCompositionStrategy$DisposeOnDetachedFromWindowOrReleasedFromPool$$ExternalSyntheticLambda0`(4.toByte())
                    ),
                    vertical, composer, 54
                )
                val rowHash = composer.compositeKeyHashCode.hashCode()
                val rowLocals = composer.currentCompositionLocalScope()
                val rowMaterialized = AbsoluteAlignment.materializeModifier(composer, rowModifier)
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(constructor)
                } else {
                    composer.useNode()
                }
                Updater.set_impl(composer, rowPolicy, setMeasurePolicy)
                Updater.set_impl(composer, rowLocals, setResolvedCompositionLocals)
                `OperationKt$$ExternalSyntheticLambda0`.m(rowHash, composer, setCompositeKeyHash, composer)
                Updater.set_impl(composer, rowMaterialized, setModifier)
                // The radio button gets a null onClick, so only the row's selectable modifier
                // reacts to taps. Its checked state uses the same equality test as isSelected, and
                // it is enabled or disabled together with the row.
                CardKt.RadioButton(option == current, null, isEnabled, null, composer, 48, 52)
                // Weight 1 with fill lets the text column take all the width left after the radio
                // button.
                val weight = LayoutWeightElement(1.0f, true)
                val textPolicy = ColumnKt.columnMeasurePolicy(top, start, composer, 0)
                val textHash = composer.compositeKeyHashCode.hashCode()
                val textLocals = composer.currentCompositionLocalScope()
                val textModifier = AbsoluteAlignment.materializeModifier(composer, weight)
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(constructor)
                } else {
                    composer.useNode()
                }
                Updater.set_impl(composer, textPolicy, setMeasurePolicy)
                Updater.set_impl(composer, textLocals, setResolvedCompositionLocals)
                `OperationKt$$ExternalSyntheticLambda0`.m(textHash, composer, setCompositeKeyHash, composer)
                Updater.set_impl(composer, textModifier, setModifier)
                val optionLabel = label.invoke(option)
                val typographyLocal = TypographyKt.LocalTypography
                val bodyLarge = (composer.consume(typographyLocal) as Typography).bodyLarge
                val colorSchemeLocal = ColorSchemeKt.LocalColorScheme
                val onSurface = (composer.consume(colorSchemeLocal) as ColorScheme).onSurface
                // family is declared inside the loop, so a monospace family chosen for one row
                // never carries over to the next.
                var family: FontFamily? = null
                TextKt.Text_Nvy7gAk(
                    optionLabel, null, onSurface, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, bodyLarge,
                    composer, 0, 0, 131066
                )
                val describe = description
                val detail: String?
                if (describe != null) {
                    detail = describe.invoke(option)
                } else {
                    detail = null
                }
                if (detail == null) {
                    // The keys for the no-detail and with-detail cases differ, so each shape of
                    // the row keeps its own group.
                    composer.startReplaceGroup(880327913)
                    composer.end(false)
                } else {
                    composer.startReplaceGroup(880327914)
                    val bodySmall = (composer.consume(typographyLocal) as Typography).bodySmall
                    // lookMono takes the composer, so its call sits in a replace group that exists
                    // only when monospaceDescription is true. Otherwise family stays null and the
                    // font family from the bodySmall style applies.
                    if (monospaceDescription) {
                        composer.startReplaceGroup(-1584145103)
                        family = ThemeKt.lookMono(composer)
                    } else {
                        composer.startReplaceGroup(-1863842250)
                    }
                    composer.end(false)
                    TextKt.Text_Nvy7gAk(
                        detail, null, (composer.consume(colorSchemeLocal) as ColorScheme).onSurfaceVariant, null, 0L,
                        null, family, 0L, null, 0L, 0, false, 0, 0, bodySmall, composer, 0, 0, 130938
                    )
                    composer.end(false)
                }
                // The first end(true) closes the text column node and the second closes the row
                // node, so they must stay in this order.
                composer.end(true)
                composer.end(true)
            }
            // Closes the loop's replace group, then the selectable column node.
            composer.end(false)
            composer.end(true)
            // Optional content shown below the options.
            val trailing = footer
            // As with message, each footer case has its own group key. The footer is invoked with
            // changed flags of 0, inside the outer column and after the option group.
            if (trailing == null) {
                composer.startReplaceGroup(-2125367455)
            } else {
                composer.startReplaceGroup(485629088)
                trailing.invoke(composer, 0)
            }
            composer.end(false)
            // Closes the outer scrolling column node.
            composer.end(true)
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }
}

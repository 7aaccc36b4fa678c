/*
 * Packs eleven numbered composable bodies and one fallback into a single Function2 class. Each
 * instance keeps two captured values and a selector byte. On each call, invoke casts p1 to the
 * composer and p2 to the changed-bit mask, then runs the body that classId chooses. Several bodies
 * build a layout node by hand in a fixed sequence: measure policy, composition locals, key hash
 * and modifier, then the children, then end(true). The other bodies pass their captured pair on to
 * another composable with fresh changed flags. Each classId must be paired with values of the
 * types its body casts to, or invoke throws ClassCastException.
 */
package com.lormevan.jemrec.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CardKt
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ColorSchemeKt
import androidx.compose.material3.IconKt
import androidx.compose.material3.TextKt
import androidx.compose.material3.Typography
import androidx.compose.material3.TypographyKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import androidx.core.os.BundleKt
import androidx.room.util.CursorUtil
import androidx.work.Operation
import com.google.common.base.Ascii
import com.lormevan.jemrec.recordings.Recording
import com.lormevan.jemrec.ui.theme.JemRecTheme
import com.lormevan.jemrec.ui.theme.LookChoice
import com.lormevan.jemrec.ui.theme.MemoColors
import com.lormevan.jemrec.ui.theme.MultitrackColors

/**
 * Composable content lambdas sharing one class; [classId] selects which body runs
 * and [first] / [second] hold the values each body captured.
 */
class TipCardLambda0(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val classId: Byte,
) : Function2<Any?, Any?, Any?> {

    /**
     * Builds the body for selector 8, which reads first as the Context used to open the battery
     * settings and second as the owner name placed in the row's description.
     */
    constructor(context: Context, owner: String) : this(context, owner, 8)

    /**
     * Takes the selector first and the captured values last; marker is accepted but not stored, so
     * it has no effect on which body runs.
     */
    constructor(classId: Byte, marker: Int, first: Any?, second: Any?) : this(first, second, classId)

    /**
     * The casts are unchecked because each branch trusts classId to match what first and second
     * hold; a mismatch surfaces as ClassCastException at the cast inside invoke, not when the
     * instance is built.
     */
    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(p1: Any?, p2: Any?): Any? {
        // Any classId outside 0 to 10 falls to the else branch, which treats the pair as a theme
        // choice and its content.
        when (classId.toInt()) {
            0 -> {
                // A null onDismiss means no close button, and the same null check also picks the
                // padding values below.
                val onDismiss = first as (() -> Unit)?
                val text = second as String
                val composer = p1 as GapComposer
                val changed = p2 as Int
                // When the low two bits of changed are exactly 0b10, the second argument is false
                // and the composer may skip and keep the previous output through skipToGroupEnd;
                // for example changed=2 gives (0, false), while changed=0 gives (0, true) and the
                // row is rebuilt.
                if (composer.shouldExecute(changed and 1, changed and 0b11 != 0b10)) {
                    // Without a dismiss button the row keeps 16dp at both ends; with one, the end
                    // padding drops to 0dp.
                    val modifier = Modifier.padding(start = 16.dp, top = 4.dp, end = if (onDismiss == null) 16.dp else 0.dp, bottom = 4.dp)
                    val measurePolicy = RowKt.rowMeasurePolicy(Arrangement.spacedBy(12.dp), Alignment.CenterVertically, composer, 54)
                    // The key hash, current composition locals and materialized modifier are read
                    // before the node is started, so they belong to this call site.
                    val compositeKeyHash = composer.compositeKeyHashCode.hashCode()
                    val localMap = composer.currentCompositionLocalScope()
                    val materialized = AbsoluteAlignment.materializeModifier(composer, modifier)
                    // A new LayoutNode is created only while inserting, on first composition; on
                    // recomposition the existing node is reused and the setters below update it in
                    // place.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(LayoutNode.Constructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, measurePolicy, ComposeUiNode.SetMeasurePolicy)
                    Updater.set_impl(composer, localMap, ComposeUiNode.SetResolvedCompositionLocals)
                    Updater.set_impl(composer, compositeKeyHash, ComposeUiNode.SetCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, materialized, ComposeUiNode.SetModifier)
                    // The 20dp info icon has a null content description, so it is treated as
                    // decorative and only the text is announced.
                    IconKt.Icon_ww6aTOc_2(BundleKt.getInfo(), null, Modifier.size(20.dp), 0L, composer, 432, 8)
                    val bodyMedium = (composer.consume(TypographyKt.LocalTypography) as Typography).bodyMedium
                    // Weight 1f with fill=true gives the text all the width left after the icon
                    // and the optional button; its vertical padding is 12dp without a button and
                    // 8dp with one.
                    TextKt.Text_Nvy7gAk(text, LayoutWeightElement(1.0f, true).padding(vertical = if (onDismiss == null) 12.dp else 8.dp), 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, bodyMedium, composer, 0, 0, 131068)
                    if (onDismiss != null) {
                        // Each branch opens a replace group with its own key, so switching
                        // onDismiss between null and non-null swaps the whole group instead of
                        // misreading the other branch's slots.
                        composer.startReplaceGroup(2140141101)
                        CardKt.IconButton(onDismiss, null, false, null, null, HapticsKt.`_lambda$_954918504`, composer, 1572864, 62)
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(2140298705)
                        composer.end(false)
                    }
                    // end(true) closes the node opened by startReusableNode.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            1 -> {
                // The forwarding branches ignore p2 and hand the callee updateChangedFlags(1)
                // instead of the caller's mask.
                MultiMarks(first as MultitrackColors, second as ArrayList<*>, p1 as GapComposer, Updater.updateChangedFlags(1))
            }
            2 -> {
                MultiNote(first as MultitrackColors, second as String, p1 as GapComposer, Updater.updateChangedFlags(1))
            }
            3 -> {
                // Renders the READY header marks, then one note per Instruction entry in
                // declaration order, so the number of notes follows the size of that enum.
                val colors = first as MultitrackColors
                val marks = second as Marks
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 1, changed and 0b11 != 0b10)) {
                    MultiMarks(colors, headerMarks(marks, RecorderStatus.READY), composer, 0)
                    Instruction.entries.forEach { instruction ->
                        MultiNote(colors, multiWords(instruction), composer, 0)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
            4 -> {
                RowName(first as Recording, second as TextStyle, p1 as GapComposer, Updater.updateChangedFlags(1))
            }
            5 -> {
                val memo = first as MemoColors
                val cs = second as ColorScheme
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 1, changed and 0b11 != 0b10)) {
                    // Clipping to a circle first makes the rectangular background fill show as a
                    // 40dp disc, and the 1dp circular edge is drawn on top of it.
                    val modifier = Modifier.size(40.dp).clip(CircleShape).background(memo.disc, RectangleShape).border(1.dp, memo.discEdge, CircleShape)
                    val measurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Center, false)
                    val compositeKeyHash = composer.compositeKeyHashCode.hashCode()
                    val localMap = composer.currentCompositionLocalScope()
                    val materialized = AbsoluteAlignment.materializeModifier(composer, modifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(LayoutNode.Constructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, measurePolicy, ComposeUiNode.SetMeasurePolicy)
                    Updater.set_impl(composer, localMap, ComposeUiNode.SetResolvedCompositionLocals)
                    Updater.set_impl(composer, compositeKeyHash, ComposeUiNode.SetCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, materialized, ComposeUiNode.SetModifier)
                    // Unlike the tip icon, this arrow carries a "Back" content description and is
                    // tinted with the scheme's onSurface colour.
                    IconKt.Icon_ww6aTOc_2(Ascii.getArrowBack(), "Back", Modifier.size(20.dp), cs.onSurface, composer, 432, 0)
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            6 -> {
                // Only options.size is used here; the content lambda receives each index and a
                // weight modifier, never the option values themselves.
                val options = first as List<*>
                val selected = second as ComposableLambdaImpl
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 1, changed and 0b11 != 0b10)) {
                    val measurePolicy = RowKt.rowMeasurePolicy(Arrangement.spacedBy(8.dp), Alignment.Top, composer, 6)
                    val compositeKeyHash = composer.compositeKeyHashCode.hashCode()
                    val localMap = composer.currentCompositionLocalScope()
                    val materialized = AbsoluteAlignment.materializeModifier(composer, Modifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(LayoutNode.Constructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, measurePolicy, ComposeUiNode.SetMeasurePolicy)
                    Updater.set_impl(composer, localMap, ComposeUiNode.SetResolvedCompositionLocals)
                    Updater.set_impl(composer, compositeKeyHash, ComposeUiNode.SetCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, materialized, ComposeUiNode.SetModifier)
                    // The children are emitted inside a replace group, so a change in the number
                    // of options restructures only this group.
                    composer.startReplaceGroup(-2033836477)
                    // Each option gets an equal share of the row; the content receives its index.
                    for (index in options.indices) {
                        // With three options, each child gets weight 1f, so each takes a third of
                        // the width left after the two 8dp gaps.
                        selected.invoke(index, LayoutWeightElement(1.0f, true), composer, 0)
                    }
                    composer.end(false)
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            7 -> {
                val state = first as UiState
                val pickContact = second as ManagedActivityResultLauncher<Unit, *>
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 1, changed and 0b11 != 0b10)) {
                    val local = ColorSchemeKt.LocalColorScheme
                    val primary = (composer.consume(local) as ColorScheme).primary
                    val primary1 = (composer.consume(local) as ColorScheme).primary
                    val person = CursorUtil.getPerson()
                    // The row is disabled while state.busy is true.
                    val enabled = !state.busy
                    // The click lambda is cached in the slot table and rebuilt only when the
                    // launcher instance changes or nothing has been stored yet (Composer.Empty),
                    // so recompositions reuse the same lambda object.
                    val changedInstance = composer.changedInstance(pickContact)
                    var onClick = composer.rememberedValue()
                    if (changedInstance || onClick === Composer.Empty) {
                        onClick = { pickContact.launch(Unit) }
                        composer.updateRememberedValue(onClick)
                    }
                    SettingsRow("Add a contact", null, null, person, 0L, primary, primary1, onClick as () -> Unit, enabled, null, null, null, composer, 6, 0, 3606)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            8 -> {
                val owner = second as String
                val context = first as Context
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 1, changed and 0b11 != 0b10)) {
                    // owner is inserted verbatim into the row's description.
                    val description = "Allow JemRec in $owner, so it can start again by itself after a reboot"
                    // The "Refresh" icon is built once and then cached.
                    var refresh = Operation.State._refresh
                    // The cache field lives on Operation.State rather than on this instance, so
                    // all instances share the one vector once it has been built.
                    if (refresh == null) {
                        val builder = ImageVector.Builder(
                            name = "Filled.Refresh",
                            defaultWidth = 24.dp,
                            defaultHeight = 24.dp,
                            viewportWidth = 24.0f,
                            viewportHeight = 24.0f,
                        )
                        val color = SolidColor(Color.Black)
                        val path = PathBuilder()
                        path.moveTo(17.65f, 6.35f)
                        path.curveTo(16.2f, 4.9f, 14.21f, 4.0f, 12.0f, 4.0f)
                        path.curveToRelative(-4.42f, 0.0f, -7.99f, 3.58f, -7.99f, 8.0f)
                        path.reflectiveCurveToRelative(3.57f, 8.0f, 7.99f, 8.0f)
                        path.curveToRelative(3.73f, 0.0f, 6.84f, -2.55f, 7.73f, -6.0f)
                        path.horizontalLineToRelative(-2.08f)
                        path.curveToRelative(-0.82f, 2.33f, -3.04f, 4.0f, -5.65f, 4.0f)
                        path.curveToRelative(-3.31f, 0.0f, -6.0f, -2.69f, -6.0f, -6.0f)
                        path.reflectiveCurveToRelative(2.69f, -6.0f, 6.0f, -6.0f)
                        path.curveToRelative(1.66f, 0.0f, 3.14f, 0.69f, 4.22f, 1.78f)
                        path.lineTo(13.0f, 11.0f)
                        path.horizontalLineToRelative(7.0f)
                        path.verticalLineTo(4.0f)
                        path.lineToRelative(-2.35f, 2.35f)
                        path.close()
                        // The path is a single filled shape in a 24x24 viewport drawn at a 24dp
                        // default size, so one viewport unit maps to one dp.
                        builder.addPath(path.nodes, fill = color)
                        refresh = builder.build()
                        Operation.State._refresh = refresh
                    }
                    // The remembered click handler follows the same pattern as selector 7, keyed
                    // on the Context instead of the launcher.
                    val changedInstance = composer.changedInstance(context)
                    var onClick = composer.rememberedValue()
                    if (changedInstance || onClick === Composer.Empty) {
                        // Opens the system request to exempt this app from battery optimization;
                        // the data Uri is "package:" followed by context.packageName.
                        onClick = { context.startActivity(Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS").setData("package:${context.packageName}".toUri())) }
                        composer.updateRememberedValue(onClick)
                    }
                    SettingsRow("Survive a restart", null, description, refresh, 0L, 0L, 0L, onClick as () -> Unit, false, null, null, null, composer, 6, 0, 3954)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            9 -> {
                LookPreview(first as MainViewModel, second as Modifier, p1 as GapComposer, Updater.updateChangedFlags(1))
            }
            10 -> {
                TurnOffAwayFromWifiDialog(first as () -> Unit, second as () -> Unit, p1 as GapComposer, Updater.updateChangedFlags(1))
            }
            else -> {
                // Fallback for every other classId: wraps the captured content lambda in
                // JemRecTheme with the captured look choice.
                JemRecTheme(first as LookChoice, second as ComposableLambdaImpl, p1 as GapComposer, Updater.updateChangedFlags(49))
            }
        }
        // Every branch ends here, so invoke always returns Unit.
        return Unit
    }
}

/*
 * Renders one of five Compose bodies, chosen by a kind byte that each public constructor fixes,
 * from two flags and two untyped values that invoke casts back. Kinds 0 and 1 forward straight to
 * a battery card and a Switch. Kinds 2 to 4 first ask the composer whether this pass may run and,
 * if not, skip to the end of their group. Kinds 2 and 3 keep their event handlers in the
 * composer's remembered slots, so the handlers are rebuilt only when their inputs change.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CardKt
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.platform.`ViewCompositionStrategy$DisposeOnDetachedFromWindowOrReleasedFromPool$$ExternalSyntheticLambda0`
import com.lormevan.jemrec.`Prefs$$ExternalSyntheticLambda1`

/**
 * Composable bodies picked by [kind]: 0 battery card, 1 switch, 2 confirm button,
 * 3 test-call explanation with its number field, anything else the app header.
 */
@Suppress("UNCHECKED_CAST")
class HomeScreenLambda33 private constructor(
    @JvmField val kind: Byte,
    @JvmField val firstFlag: Boolean,
    @JvmField val secondFlag: Boolean,
    @JvmField val firstValue: Any?,
    @JvmField val secondValue: Any?,
) : Function2<Composer, Int, Unit> {

    /**
     * Kind 3 stores pausedUntil in firstValue and the number state in secondValue. invoke casts
     * them back in that order, so the two slots must not be swapped.
     */
    constructor(pausedUntil: Long?, firstFlag: Boolean, secondFlag: Boolean, number: MutableState<String>) :
        this(3, firstFlag, secondFlag, pausedUntil, number)

    constructor(onConfirm: Function2<*, *, *>, number: MutableState<String>, firstFlag: Boolean, secondFlag: Boolean) :
        this(2, firstFlag, secondFlag, onConfirm, number)

    /**
     * Kind 1 stores checked as firstFlag, enabled as secondFlag, and modifier and colors as the
     * two values. invoke hands them to Switch in that same order.
     */
    constructor(checked: Boolean, modifier: Modifier, enabled: Boolean, colors: SwitchColors, changed: Int) :
        this(1, checked, enabled, modifier, colors)

    constructor(firstFlag: Boolean, secondFlag: Boolean, state: UiState, model: MainViewModel) :
        this(4, firstFlag, secondFlag, state, model)

    constructor(firstFlag: Boolean, secondFlag: Boolean, onFirst: () -> Unit, onSecond: () -> Unit, changed: Int) :
        this(0, firstFlag, secondFlag, onFirst, onSecond)

    /**
     * Kinds 2 to 4 read the low two bits of changedArg to decide whether to skip. Kinds 0 and 1
     * pass fixed values to updateChangedFlags instead.
     */
    override fun invoke(composerArg: Composer, changedArg: Int) {
        val composer = composerArg as GapComposer
        when (kind.toInt()) {
            0 -> {
                val onFirst = firstValue as () -> Unit
                val onSecond = secondValue as () -> Unit
                ReportsKt.BatteryRestrictedCard(firstFlag, secondFlag, onFirst, onSecond, composer, Updater.updateChangedFlags(1))
            }
            1 -> {
                val modifier = firstValue as Modifier
                val colors = secondValue as SwitchColors
                SwitchKt.Switch(firstFlag, modifier, secondFlag, colors, composer, Updater.updateChangedFlags(49))
            }
            2 -> {
                val onConfirm = firstValue as Function2<*, *, *>
                val number = secondValue as MutableState<String>
                // Bit 1, and whether the low two bits differ from 2, go to shouldExecute. When it
                // declines, the else branch skips the whole group.
                if (composer.shouldExecute(changedArg and 1, (changedArg and 3) != 2)) {
                    // The non-short-circuit or makes both changed calls run every time. Each one
                    // records its value in the slot table, and dropping one would misalign later
                    // reads.
                    val invalid = composer.changed(onConfirm) or composer.changed(number)
                    var onClick = composer.rememberedValue()
                    if (invalid || onClick === Composer.Empty) {
                        onClick = `Prefs$$ExternalSyntheticLambda1`(onConfirm, number, 13.toByte())
                        composer.updateRememberedValue(onClick)
                    }
                    // Enabled once at least three characters are typed and neither flag is set.
                    CardKt.TextButton(onClick as () -> Unit, null, number.value.length >= 3 && !firstFlag && !secondFlag,
                        null, null, null, AvatarsKt.`lambda$1873165342`, composer, 805306368, 506)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            3 -> {
                val pausedUntil = firstValue as Long?
                val number = secondValue as MutableState<String>
                if (composer.shouldExecute(changedArg and 1, (changedArg and 3) != 2)) {
                    // Builds a Column policy with 12 dp between children, aligned to the start. It
                    // is computed before the node exists so it can be set on that node below.
                    val measurePolicy = ColumnKt.columnMeasurePolicy(
                        Arrangement.SpacedAligned(12.0f,
                            `ViewCompositionStrategy$DisposeOnDetachedFromWindowOrReleasedFromPool$$ExternalSyntheticLambda0`(4.toByte())),
                        Alignment.Start, composer, 6)
                    val keyHash = composer.compositeKeyHashCode.hashCode()
                    val locals = composer.currentCompositionLocalScope()
                    val modifier = AbsoluteAlignment.materializeModifier(composer, Modifier)
                    // Opens the Column's layout node by hand. While inserting, a new LayoutNode is
                    // created; otherwise the existing one is reused. The Updater calls then set
                    // its properties before any child is emitted.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(LayoutNode.Constructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, measurePolicy, ComposeUiNode.SetMeasurePolicy)
                    Updater.set_impl(composer, locals, ComposeUiNode.SetResolvedCompositionLocals)
                    Updater.set_impl(composer, keyHash, ComposeUiNode.SetCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, modifier, ComposeUiNode.SetModifier)
                    // Without a pause, the first paragraph describes an incoming test call. With
                    // pausedUntil set, it uses pauseEnd to name when incoming calls count as tests
                    // again.
                    TextKt.Text_Nvy7gAk(if (pausedUntil == null)
                            "Best: someone calls you. The next call in three minutes is answered with a short tone and your greeting, whoever is calling - then you are asked whether they heard it."
                        else
                            "Someone calling you is a test again from " +
                                AnsweringMachineScreenKt.pauseEnd(pausedUntil) +
                                ", a day after your emergency call: until then, the caller may be them calling back.",
                        null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 262142)
                    TextKt.Text_Nvy7gAk("Or JemRec calls a number that answers by itself, such as your carrier's information line, and measures what it can.",
                        null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 262142)
                    val value = number.value
                    // The field shows an error when either flag is set. Supporting text checks
                    // firstFlag first, so with both flags set only firstFlag's content appears.
                    val isError = firstFlag || secondFlag
                    val supportingText: ComposableLambdaImpl? = if (firstFlag) AvatarsKt.`lambda$2021417374`
                        else if (secondFlag) AvatarsKt.`lambda$1239386823` else null
                    val options = KeyboardOptions(123)
                    val fillWidth = SizeKt.FillWholeMaxWidth
                    // The change handler depends only on the number state. It is rebuilt only when
                    // a different state object arrives or nothing is remembered yet.
                    val changed = composer.changed(number)
                    var onValueChange = composer.rememberedValue()
                    if (changed || onValueChange === Composer.Empty) {
                        onValueChange = `RecordingRowsKt$$ExternalSyntheticLambda6`(number, 10.toByte())
                        composer.updateRememberedValue(onValueChange)
                    }
                    CardKt.OutlinedTextField(value, onValueChange as (String) -> Unit, fillWidth, false, null,
                        AvatarsKt.`_lambda$_285478220`, supportingText, isError, null, options, null, true, 0, 0, null, null,
                        composer, 1573248)
                    // Closes the node opened by startReusableNode; true marks it as a node group.
                    // Omitting this leaves the composer's groups unbalanced.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                val state = firstValue as UiState
                val model = secondValue as MainViewModel
                if (composer.shouldExecute(changedArg and 1, (changedArg and 3) != 2)) {
                    // The header appears only for firstFlag true and secondFlag false. Both flags
                    // true, for example, shows nothing.
                    if (firstFlag && !secondFlag) {
                        composer.startReplaceGroup(576012016)
                        ReportsKt.AppHeader(state, model, null, composer, 0, 4)
                        composer.end(false)
                    } else {
                        // The hidden branch still opens and closes a replace group, under a
                        // different key. Toggling the header therefore swaps one group for the
                        // other.
                        composer.startReplaceGroup(576069676)
                        composer.end(false)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}

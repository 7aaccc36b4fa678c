/*
 * Runs one of many Jetpack Compose bodies, plus one nested-scroll step, behind a single
 * two-argument function object. The constructor stores up to three captured values in `f$0`, `f$1`
 * and `f$2`, and sets switching_field to pick the branch that `invoke` runs. Each branch casts the
 * slots back to the types it expects, treats `p1` as the composer (or as a Float in branch 1), and
 * reads `p2` as the changed-flags Int when it needs one. A branch is only correct when it is
 * paired with a constructor that wrote the same value types into the same slots.
 */
package com.lormevan.jemrec.ui

import android.content.Context
import android.os.Build
import androidx.collection.`ObjectListKt$$ExternalSyntheticOutline0`
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.gestures.ScrollingLogic
import androidx.compose.foundation.gestures.`ScrollingLogic$nestedScrollScope$1`
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.HorizontalAlignElement
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.foundation.text.BasicTextKt
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.material3.CardKt
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextKt
import androidx.compose.material3.Typography
import androidx.compose.material3.TypographyKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.layout.RulerKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.node.Owner
import androidx.compose.ui.platform.AndroidUriHandler
import androidx.compose.ui.platform.ComposeViewContext
import androidx.compose.ui.platform.CompositionLocalsKt
import androidx.compose.ui.platform.`ViewCompositionStrategy$DisposeOnDetachedFromWindowOrReleasedFromPool$$ExternalSyntheticLambda0`
import androidx.compose.ui.platform.WrappedComposition
import androidx.compose.ui.platform.`WrappedComposition$setContent$1$2$1$1`
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.AndroidDialog_androidKt
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.media3.session.`MediaSessionStub$$ExternalSyntheticLambda8`
import com.lormevan.jemrec.calls.VoipApps
import com.lormevan.jemrec.capture.OffMode
import com.lormevan.jemrec.recordings.Recording
import com.lormevan.jemrec.ui.theme.MemoColors
import kotlin.jvm.internal.Ref
import kotlin.math.MathKt
import kotlin.text.CharsKt
import kotlin.text.`StringsKt__StringsKt$$ExternalSyntheticLambda0`

// Shared holder for several composable lambda bodies; switching_field picks which body runs.
class `HeaderPartsKt$$ExternalSyntheticLambda5` : Function2<Any?, Any?, Any?> {
    /**
     * These are the captured values. Their types and meaning come entirely from switching_field,
     * so a slot holds a Modifier in one branch and a UiState or Owner in another. Each branch
     * re-casts them, so a slot filled with the wrong type fails with a ClassCastException inside
     * `invoke`, not at construction.
     */
    @JvmField val `f$0`: Any?
    @JvmField val `f$1`: Any?
    @JvmField val `f$2`: Any?
    @JvmField val switching_field: Byte

    /**
     * This constructor always selects branch 2. Its slot layout (modifier in `f$1`, manager in
     * `f$2`, content in `f$0`) is exactly what that branch reads back. The Int argument is not
     * stored.
     */
    constructor(modifier: Modifier, manager: TextFieldSelectionManager, content: ComposableLambdaImpl, ignored: Int) {
        switching_field = 2
        `f$1` = modifier
        `f$2` = manager
        `f$0` = content
    }

    /**
     * This constructor always selects branch 3. Its slot layout (modifier in `f$1`, state in
     * `f$2`, content in `f$0`) matches the reads in that branch.
     */
    constructor(modifier: Modifier, state: MutableState<*>, content: ComposableLambdaImpl) {
        switching_field = 3
        `f$1` = modifier
        `f$2` = state
        `f$0` = content
    }

    /**
     * This constructor always selects branch 6. The composition goes into `f$2` and the view
     * context into `f$1`, which is the reverse of argument order, because branch 6 reads `f$2` as
     * the WrappedComposition.
     */
    constructor(composition: WrappedComposition, context: ComposeViewContext, content: ComposableLambdaImpl) {
        switching_field = 6
        `f$2` = composition
        `f$1` = context
        `f$0` = content
    }

    /**
     * The caller supplies the branch here. Arguments are stored in order (`f$0`, `f$1`, `f$2`),
     * which fits branches that read a leading value from `f$0`, a Modifier from `f$1` and a
     * three-argument function from `f$2`, such as branch 4.
     */
    constructor(first: Any?, modifier: Modifier, function: Function3<*, *, *, *>, ignored: Int, switching_field: Byte) {
        this.switching_field = switching_field
        `f$0` = first
        `f$1` = modifier
        `f$2` = function
    }

    /**
     * The caller supplies the branch here. Note that `first` lands in `f$2` and the content lambda
     * in `f$0`, the layout read by branches such as 5 and 7.
     */
    constructor(first: Any?, second: Any?, content: ComposableLambdaImpl, ignored: Int, switching_field: Byte) {
        this.switching_field = switching_field
        `f$2` = first
        `f$1` = second
        `f$0` = content
    }

    /**
     * The second and third arguments are stored swapped (`second` into `f$2`, `third` into `f$1`).
     * For example, a call with (colors, recording, uiState) matches branch 12, which reads `f$2`
     * as the Recording and `f$1` as the UiState.
     */
    constructor(first: Any?, second: Any?, third: Any?, switching_field: Byte) {
        this.switching_field = switching_field
        `f$0` = first
        `f$2` = second
        `f$1` = third
    }

    /**
     * This stores the same layout as the constructor above. The extra Int is not stored and only
     * gives this overload a signature distinct from that one.
     */
    constructor(first: Any?, second: Any?, third: Any?, ignored: Int, switching_field: Byte) {
        this.switching_field = switching_field
        `f$0` = first
        `f$2` = second
        `f$1` = third
    }

    /**
     * The return value is Unit on every path except the unmatched-ordinal exit in the default
     * branch, which returns null. Branches that forward to another composable ignore `p2`.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // The byte is widened to Int so it can be matched against the literal branch numbers.
        when (switching_field.toInt()) {
            0 -> {
                val composableLambda = `f$0` as ComposableLambdaImpl
                val modifier = `f$1` as Modifier
                val content = `f$2` as ComposableLambdaImpl
                val composer = p1 as GapComposer
                // Branch 0 only forwards its three captured values and the composer to SteadyLine.
                // It passes fixed changed flags rather than `p2`.
                HeaderPartsKt.SteadyLine(composableLambda, modifier, content, composer, Updater.updateChangedFlags(391))
                return Unit
            }
            1 -> {
                // The shared float holds how much of the current delta has already been applied.
                // Repeated calls then only offer the remainder.
                val accumulated = `f$0` as Ref.FloatRef
                val logic = `f$2` as ScrollingLogic
                val scrollScope = `f$1` as `ScrollingLogic$nestedScrollScope$1`
                val delta = p1 as Float
                // Only the not-yet-consumed part is offered. For example, with no direction
                // reversal, a delta of 30 with 10 already accumulated offers 20; if the outer
                // scroll consumes 12, the accumulated total becomes 22.
                val preOffset = logic.toOffset_tuRUvjQ(logic.reverseIfNeeded(delta - accumulated.element))
                val outerLogic = scrollScope.`this$0`
                // The outer scroll's result is passed through reverseIfNeeded again, so the
                // running total is kept in the same direction as the incoming delta.
                val consumed = logic.reverseIfNeeded(
                    logic.toFloat_k_4lQ0M(outerLogic.performScroll_3eAAhYA(outerLogic.outerStateScope, preOffset, 1))
                )
                accumulated.element += consumed
                return Unit
            }
            2 -> {
                val modifier = `f$1` as Modifier
                val manager = `f$2` as TextFieldSelectionManager
                val content = `f$0` as ComposableLambdaImpl
                val composer = p1 as GapComposer
                // Branch 2 only forwards the modifier, selection manager and content to the text
                // field root box with fixed changed flags.
                BasicTextKt.CoreTextFieldRootBox(modifier, manager, content, composer, Updater.updateChangedFlags(385))
                return Unit
            }
            3 -> {
                val modifier = `f$1` as Modifier
                val boundsState = `f$2` as MutableState<*>
                val content = `f$0` as ComposableLambdaImpl
                val composer = p1 as GapComposer
                val changed = p2 as Int
                // In the changed flags, bit 0 and the low two bits decide whether this body may
                // skip. When the composer reports nothing to do, the else arm skips the whole
                // group instead of re-emitting it.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // The position callback is created only when the slot is empty. It is not
                    // re-keyed on boundsState, so later recompositions reuse the first instance.
                    var rememberedValue = composer.rememberedValue()
                    if (rememberedValue === Composer.Companion.Empty) {
                        rememberedValue = `RecordingRowsKt$$ExternalSyntheticLambda10`(boundsState, 5.toByte())
                        composer.updateRememberedValue(rememberedValue)
                    }
                    val positioned = RulerKt.onGloballyPositioned(modifier, rememberedValue as Function1<Any?, Unit>)
                    // This Box aligns children to the top start, and the true flag propagates the
                    // incoming minimum constraints to the content.
                    val measurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion.TopStart, true)
                    val compositeKeyHashCode = composer.compositeKeyHashCode.hashCode()
                    val localMap = composer.currentCompositionLocalScope()
                    val materialized = AbsoluteAlignment.materializeModifier(composer, positioned)
                    // These steps follow the standard Layout node sequence. A node is created on
                    // first insertion and reused afterwards, then the measure policy, composition
                    // locals, key hash and modifier are written onto it in this order.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(LayoutNode.Constructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, measurePolicy, ComposeUiNode.Companion.SetMeasurePolicy)
                    Updater.set_impl(composer, localMap, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                    Updater.set_impl(composer, compositeKeyHashCode, ComposeUiNode.Companion.SetCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, materialized, ComposeUiNode.Companion.SetModifier)
                    `ObjectListKt$$ExternalSyntheticOutline0`.m(0, content, composer, true)
                } else {
                    // When nothing changed, the whole Box group is skipped, so the node keeps its
                    // previous policy and modifier.
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            4 -> {
                val hostState = `f$0` as SnackbarHostState
                val modifier = `f$1` as Modifier
                val snackbar = `f$2` as Function3<Any?, Any?, Any?, Unit>
                val composer = p1 as GapComposer
                // Branch 4 forwards the host state, modifier and snackbar slot to SnackbarHost
                // with fixed changed flags.
                CardKt.SnackbarHost(hostState, modifier, snackbar, composer, Updater.updateChangedFlags(7))
                return Unit
            }
            5 -> {
                val owner = `f$2` as Owner
                val uriHandler = `f$1` as AndroidUriHandler
                val content = `f$0` as ComposableLambdaImpl
                val composer = p1 as GapComposer
                // Branch 5 wraps the content in the common composition locals for the owner and
                // URI handler.
                CompositionLocalsKt.ProvideCommonCompositionLocals(owner, uriHandler, content, composer, Updater.updateChangedFlags(1))
                return Unit
            }
            6 -> {
                val wrapped = `f$2` as WrappedComposition
                val viewContext = `f$1` as ComposeViewContext
                val latestContent = `f$0` as ComposableLambdaImpl
                val composer = p1 as GapComposer
                val changed = p2 as Int
                // Branch 6 sets up the content of a WrappedComposition: two launched effects
                // followed by the provided composition locals.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val owner = wrapped.owner
                    val changedInstance = composer.changedInstance(wrapped)
                    var rememberedValue = composer.rememberedValue()
                    // The first effect lambda is rebuilt when the WrappedComposition instance
                    // changes or the slot is empty. Otherwise the remembered one is reused, so the
                    // effect keeps its identity.
                    if (changedInstance || rememberedValue === Composer.Companion.Empty) {
                        rememberedValue = `WrappedComposition$setContent$1$2$1$1`(wrapped, null, 0.toByte())
                        composer.updateRememberedValue(rememberedValue)
                    }
                    // The effect is keyed on the owner, so a new owner cancels and restarts it.
                    Updater.LaunchedEffect(composer, owner, rememberedValue as Function2<Any?, Any?, Any?>)
                    val changedInstance2 = composer.changedInstance(wrapped)
                    var rememberedValue2 = composer.rememberedValue()
                    if (changedInstance2 || rememberedValue2 === Composer.Companion.Empty) {
                        // The second remembered effect is built in the same way as the first,
                        // differing only in the byte passed to its constructor. It gets its own
                        // slot, so the two are tracked independently.
                        rememberedValue2 = `WrappedComposition$setContent$1$2$1$1`(wrapped, null, 1.toByte())
                        composer.updateRememberedValue(rememberedValue2)
                    }
                    Updater.LaunchedEffect(composer, owner, rememberedValue2 as Function2<Any?, Any?, Any?>)
                    // The latest content is composed inside the locals provided for the owner,
                    // after both effects have been registered.
                    viewContext.`ProvideCompositionLocals$ui`(owner, latestContent, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            7 -> {
                val onDismissRequest = `f$2` as Function0<Unit>
                val dialogProperties = `f$1` as DialogProperties
                val content = `f$0` as ComposableLambdaImpl
                val composer = p1 as GapComposer
                AndroidDialog_androidKt.Dialog(onDismissRequest, dialogProperties, content, composer, Updater.updateChangedFlags(385))
                return Unit
            }
            8 -> {
                val event = `f$0` as Lifecycle.Event
                val lifecycleOwner = `f$2` as LifecycleOwner
                val onEvent = `f$1` as Function0<Unit>
                val composer = p1 as GapComposer
                MathKt.LifecycleEventEffect(event, lifecycleOwner, onEvent, composer, Updater.updateChangedFlags(7))
                return Unit
            }
            9 -> {
                val hapticFeedback = `f$0` as HapticFeedback
                val vm = `f$2` as MainViewModel
                val number = `f$1` as String
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // The non-short-circuit `or` makes every changed or changedInstance call run
                    // on each recomposition. Each call reads a composer slot, so skipping one
                    // would misalign the reads that follow.
                    val changedInstance = composer.changedInstance(hapticFeedback) or composer.changedInstance(vm) or
                        composer.changed(number)
                    var rememberedValue = composer.rememberedValue()
                    if (changedInstance || rememberedValue === Composer.Companion.Empty) {
                        rememberedValue = `HomeScreenKt$$ExternalSyntheticLambda73`(hapticFeedback, vm, number, 12.toByte())
                        composer.updateRememberedValue(rememberedValue)
                    }
                    // The button's click handler is the remembered lambda, so a new closure is
                    // only created when the haptics, the view model or the number changes.
                    CardKt.TextButton(rememberedValue as Function0<Unit>, null, false, null, null, null,
                        HapticsKt.`lambda$39109085`, composer, 805306368, 510)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            10 -> {
                val threadId = `f$0` as Long?
                val onResult = `f$2` as Function2<Any?, Any?, Unit>
                val onDismiss = `f$1` as Function0<Unit>
                val composer = p1 as GapComposer
                // Branch 10 forwards a nullable thread id and the result and dismiss callbacks to
                // TestDialog.
                AnsweringMachineScreenKt.TestDialog(threadId, onResult, onDismiss, composer, Updater.updateChangedFlags(1))
                return Unit
            }
            11 -> {
                val query = `f$0` as String
                val onQueryChange = `f$2` as Function1<Any?, Unit>
                val focusRequester = `f$1` as FocusRequester
                val composer = p1 as GapComposer
                // Branch 11 forwards the query text, its change callback and the focus requester
                // to ListSearchField.
                HomeScreenKt.ListSearchField(query, onQueryChange, focusRequester, composer, Updater.updateChangedFlags(3457))
                return Unit
            }
            12 -> {
                val colors = `f$0` as MemoColors
                val item = `f$2` as Recording
                val state = `f$1` as UiState
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // The order of modifiers matters here. The clip to a circle shape comes first,
                    // so the pill colour painted with a rectangle is cut to the rounded outline.
                    // Padding of 7 start, 3 top, 10 end and 3 bottom then insets the text inside
                    // that pill.
                    val modifier = OffsetKt.padding_qDBjuR0(
                        ImageKt.background_bw27NRU(
                            ClipKt.clip(Modifier, RoundedCornerShapeKt.CircleShape),
                            colors.lengthPill,
                            ColorKt.RectangleShape
                        ),
                        7.0f, 3.0f, 10.0f, 3.0f
                    )
                    val measurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion.TopStart, false)
                    val compositeKeyHashCode = composer.compositeKeyHashCode.hashCode()
                    val localMap = composer.currentCompositionLocalScope()
                    val materialized = AbsoluteAlignment.materializeModifier(composer, modifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(LayoutNode.Constructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, measurePolicy, ComposeUiNode.Companion.SetMeasurePolicy)
                    Updater.set_impl(composer, localMap, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                    Updater.set_impl(composer, compositeKeyHashCode, ComposeUiNode.Companion.SetCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, materialized, ComposeUiNode.Companion.SetModifier)
                    val lengthInk = colors.lengthInk
                    // The recording length is drawn with labelMedium switched to SemiBold.
                    // lengthInk is passed twice, so both colour parameters get the same ink.
                    RecordingRowsKt.PlayLength_jA1GFJw(
                        item,
                        state,
                        TextStyle.`copy_p1EtxEg$default`(
                            (composer.consume(TypographyKt.LocalTypography) as Typography).labelMedium,
                            0L, 0L, FontWeight.SemiBold, null, 0L, 0L, null, 16777211
                        ),
                        lengthInk,
                        lengthInk,
                        composer,
                        0,
                        0
                    )
                    // This closes the node group opened by startReusableNode above. Without it,
                    // the composer's groups would be left unbalanced.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            13 -> {
                val state = `f$0` as UiState
                val hapticFeedback = `f$2` as HapticFeedback
                val request = `f$1` as PermissionRequest
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // This is a column with 16 padding on all sides, children spaced 8 apart and
                    // aligned to the start.
                    val modifier = OffsetKt.padding_3ABfNKs(Modifier, 16.0f)
                    val measurePolicy = ColumnKt.columnMeasurePolicy(
                        Arrangement.SpacedAligned(
                            8.0f,
                            `ViewCompositionStrategy$DisposeOnDetachedFromWindowOrReleasedFromPool$$ExternalSyntheticLambda0`(3.toByte())
                        ),
                        Alignment.Companion.Start,
                        composer,
                        6
                    )
                    val compositeKeyHashCode = composer.compositeKeyHashCode.hashCode()
                    val localMap = composer.currentCompositionLocalScope()
                    val materialized = AbsoluteAlignment.materializeModifier(composer, modifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(LayoutNode.Constructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, measurePolicy, ComposeUiNode.Companion.SetMeasurePolicy)
                    Updater.set_impl(composer, localMap, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                    Updater.set_impl(composer, compositeKeyHashCode, ComposeUiNode.Companion.SetCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, materialized, ComposeUiNode.Companion.SetModifier)
                    val localTypography = TypographyKt.LocalTypography
                    TextKt.Text_Nvy7gAk("Show who called", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false,
                        0, 0, (composer.consume(localTypography) as Typography).titleMedium, composer, 6, 0, 131070)
                    // The body text is fixed, and is styled with bodyMedium from the current
                    // typography.
                    TextKt.Text_Nvy7gAk("Each recording labelled with the contact's name and photo, or the number, and a warning if a call ever goes by unrecorded. Needs your call log and contacts. Applies to recordings you already have.",
                        null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0,
                        (composer.consume(localTypography) as Typography).bodyMedium, composer, 0, 0, 131070)
                    // The button is disabled while the state reports busy, so it cannot be pressed
                    // a second time during work.
                    val enabled = !state.busy
                    val alignEnd = HorizontalAlignElement(Alignment.Companion.End)
                    // Again, the non-short-circuit `or` keeps both slot reads. The click lambda is
                    // rebuilt only when the haptics or the request changes.
                    val changedInstance = composer.changedInstance(hapticFeedback) or composer.changed(request)
                    var rememberedValue = composer.rememberedValue()
                    if (changedInstance || rememberedValue === Composer.Companion.Empty) {
                        rememberedValue = `HomeScreenKt$$ExternalSyntheticLambda15`(hapticFeedback, request, 4.toByte())
                        composer.updateRememberedValue(rememberedValue)
                    }
                    // The button is aligned to the end edge of the column through its alignment
                    // element. Its click goes through the remembered lambda.
                    CardKt.FilledTonalButton(rememberedValue as Function0<Unit>, alignEnd, enabled, null, null, null, null,
                        HapticsKt.`_lambda$_882354569`, composer, 805306368, 504)
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            14 -> {
                val app = `f$0` as VoipApps.App
                val state = `f$2` as UiState
                val vm = `f$1` as MainViewModel
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val label = app.label
                    // The switch shows as on only when the app's package name is in the enabled
                    // set. For example, an app whose package is absent shows off.
                    val isEnabled = state.voipEnabled.contains(app.pkg)
                    // The toggle lambda is keyed on the view model instance and on the app's
                    // equality, so it is rebuilt when either one changes.
                    val changedInstance = composer.changedInstance(vm) or composer.changed(app)
                    var rememberedValue = composer.rememberedValue()
                    if (changedInstance || rememberedValue === Composer.Companion.Empty) {
                        rememberedValue = `MainScreenKt$$ExternalSyntheticLambda3`(vm, app)
                        composer.updateRememberedValue(rememberedValue)
                    }
                    // The trailing composable is remembered under a fixed key and built around the
                    // app.
                    SettingsListKt.SwitchRow_Ccamzx0(label, isEnabled, rememberedValue as Function1<Any?, Unit>, null, null,
                        0L, false, null,
                        Expect_jvmKt.rememberComposableLambda(-1920609482,
                            `StringsKt__StringsKt$$ExternalSyntheticLambda0`(app, 6.toByte()), composer),
                        composer, 100663296, 248)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            15 -> {
                val ui = `f$0` as UiState
                val onReset = `f$2` as Function0<Unit>
                val onPick = `f$1` as Function0<Unit>
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // This is a row with start arrangement and top alignment, holding the folder
                    // buttons.
                    val measurePolicy = RowKt.rowMeasurePolicy(OffsetKt.Start, Alignment.Companion.Top, composer, 0)
                    val compositeKeyHashCode = composer.compositeKeyHashCode.hashCode()
                    val localMap = composer.currentCompositionLocalScope()
                    val materialized = AbsoluteAlignment.materializeModifier(composer, Modifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(LayoutNode.Constructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, measurePolicy, ComposeUiNode.Companion.SetMeasurePolicy)
                    Updater.set_impl(composer, localMap, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                    Updater.set_impl(composer, compositeKeyHashCode, ComposeUiNode.Companion.SetCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, materialized, ComposeUiNode.Companion.SetModifier)
                    // The two arms open replace groups with different keys. Flipping
                    // usingDefaultFolder therefore swaps the group rather than reusing the slots
                    // of the other shape.
                    if (ui.usingDefaultFolder) {
                        composer.startReplaceGroup(1507462368)
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(1507348009)
                        // The reset button appears only when a custom folder is in use, and it is
                        // disabled while busy.
                        CardKt.TextButton(onReset, null, !ui.busy, null, null, null, HapticsKt.`lambda$1940522122`,
                            composer, 805306368, 506)
                        composer.end(false)
                    }
                    // The pick button is emitted in every case, after the optional reset button.
                    CardKt.TextButton(onPick, null, false, null, null, null, HapticsKt.`lambda$282381125`,
                        composer, 805306368, 510)
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            16 -> {
                val state = `f$0` as UiState
                val ctx = `f$2` as Context
                val vm = `f$1` as MainViewModel
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // The subtitle is chosen in this order: tile already added, then API level.
                    // For example, a tile not yet added on API 34 shows the "Tap to add it." text,
                    // and on API 30 shows the drag instructions.
                    val subtitle = if (state.tileAdded) {
                        "In your Quick Settings panel"
                    } else if (Build.VERSION.SDK_INT >= 33) {
                        "Turn recording on and off from the panel. Tap to add it."
                    } else {
                        "Edit the Quick Settings panel and drag JemRec into place"
                    }
                    // Adding the tile from the app is only possible on API 33+, so older versions get no click action.
                    var onClick: Function0<Unit>? = null
                    if (Build.VERSION.SDK_INT >= 33) {
                        // Both arms open a replace group with their own key, so the slot layout
                        // stays consistent whichever arm runs.
                        composer.startReplaceGroup(1392198731)
                        val changedInstance = composer.changedInstance(ctx) or composer.changedInstance(vm)
                        var rememberedValue = composer.rememberedValue()
                        if (changedInstance || rememberedValue === Composer.Companion.Empty) {
                            rememberedValue = `HomeScreenKt$$ExternalSyntheticLambda7`(ctx, vm, 9.toByte())
                            composer.updateRememberedValue(rememberedValue)
                        }
                        onClick = rememberedValue as Function0<Unit>
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(1392291824)
                        composer.end(false)
                    }
                    // A null onClick is passed through when the API is below 33.
                    SettingsListKt.SettingsRow_rwpMyLU("Quick Settings tile", null, subtitle, SettingsIcons.Tile, 0L, 0L, 0L,
                        onClick, false, null, null, null, composer, 3078, 0, 3954)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                val offMode = `f$0` as OffMode
                val state = `f$2` as UiState
                val vm = `f$1` as MainViewModel
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // The row's label comes from the mode, and the row is selected when this mode
                    // equals the state's current off mode.
                    val label = HapticsKt.offModeTitle(offMode)
                    val selected = offMode == state.offMode
                    // The select lambda is keyed on the view model instance and on the mode's
                    // ordinal, and rebuilt when either one changes.
                    val changedInstance = composer.changedInstance(vm) or composer.changed(offMode.ordinal)
                    var rememberedValue = composer.rememberedValue()
                    if (changedInstance || rememberedValue === Composer.Companion.Empty) {
                        rememberedValue = `HomeScreenKt$$ExternalSyntheticLambda7`(vm, offMode, 11.toByte())
                        composer.updateRememberedValue(rememberedValue)
                    }
                    val onSelect = rememberedValue as Function0<Unit>
                    val portSet = state.portSet
                    val ordinal = offMode.ordinal
                    val spec: List<Pair<String, String>>
                    // Each known ordinal gets a two-row spec of "Switches off:" and "Back on:"
                    // pairs. Ordinal 0 switches off nothing else, ordinal 1 switches off developer
                    // options and wireless debugging, and ordinal 2 also switches off USB
                    // debugging.
                    if (ordinal != 0) {
                        if (ordinal != 1) {
                            if (ordinal != 2) {
                                `MediaSessionStub$$ExternalSyntheticLambda8`.`m$2`()
                                return null
                            }
                            // Only ordinal 2 depends on portSet. For example, with portSet false
                            // the text reads "needs Wi-Fi, about 15 s. No answering machine until
                            // then".
                            val backOn = (if (portSet) "anywhere" else "needs Wi-Fi") +
                                ", about 15 s. No answering machine until then"
                            spec = CharsKt.listOf(
                                Pair("Switches off:", "Developer options, Wireless debugging, USB debugging"),
                                Pair("Back on:", backOn)
                            )
                        } else {
                            spec = CharsKt.listOf(
                                Pair("Switches off:", "Developer options, Wireless debugging"),
                                Pair("Back on:", "instantly, anywhere")
                            )
                        }
                    } else {
                        spec = CharsKt.listOf(
                            Pair("Switches off:", "nothing else"),
                            Pair("Back on:", "instantly, anywhere")
                        )
                    }
                    // The spec pairs are passed to the choice row together with the label, the
                    // selection flag and the remembered select callback.
                    SettingsListKt.ChoiceRow(label, selected, onSelect, spec, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}

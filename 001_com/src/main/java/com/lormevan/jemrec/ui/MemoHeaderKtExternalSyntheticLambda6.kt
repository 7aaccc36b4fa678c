/*
 * Supplies content and restart lambdas for the memo header, the multitrack header, the play keys
 * and the settings rows. Each constructor fixes the kind and fills four untyped slots, and invoke
 * casts the slots back according to the kind; if a cast does not match what was stored, the call
 * fails when Compose runs it. Content kinds check the changed flags first and call skipToGroupEnd
 * when their inputs are unchanged, while kind 2 is a restart that calls MaterialTheme
 * unconditionally. Branches that build click handlers keep them in the composer's remembered slot
 * and rebuild them only when their inputs change.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.foundation.text.contextmenu.provider.BasicTextContextMenuProvider
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ColorSchemeKt
import androidx.compose.material3.MaterialThemeKt
import androidx.compose.material3.Shapes
import androidx.compose.material3.`TooltipKt$$ExternalSyntheticLambda1`
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.layout.RulerKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.text.TextStyle
import androidx.work.Operation
import com.lormevan.jemrec.answering.AnswerDiagnostics
import com.lormevan.jemrec.recordings.Recording
import com.lormevan.jemrec.ui.theme.DeckColors
import com.lormevan.jemrec.ui.theme.MemoColors
import com.lormevan.jemrec.ui.theme.MultitrackColors
import kotlin.math.MathKt

// Content of header notes, play keys and settings rows, chosen by kind.
class MemoHeaderKtExternalSyntheticLambda6 : Function2<Any?, Any?, Any?> {
    /**
     * Picks the branch in invoke; the typed constructors set 2, 3, 8 or 9, while the play-key
     * constructor and the general one take the value from the caller.
     */
    @JvmField val kind: Byte
    @JvmField val first: Any?
    @JvmField val second: Any?
    @JvmField val third: Any?
    @JvmField val fourth: Any?

    constructor(marks: Marks, status: RecorderStatus, model: MainViewModel, state: MutableState<*>) {
        // Answering-machine row form for kind 9: status in first, state in second, marks in third
        // and view model in fourth.
        kind = 9
        third = marks
        first = status
        fourth = model
        second = state
    }

    override fun invoke(o: Any?, o1: Any?): Any? {
        // The shape, base modifier and empty marker are read once per call and shared by the
        // branches below.
        val rectangle = ColorKt.RectangleShape
        val baseModifier = Modifier
        val empty = Composer.Empty
        when (kind.toInt()) {
            0 -> {
                val instruction = first as Instruction?
                val colors = second as MemoColors
                val marks = third as Marks
                val model = fourth as MainViewModel
                val composer = o as GapComposer
                val intValue = o1 as Int
                // The low two bits of the flags equal 2 when the inputs are unchanged; if skipping
                // is allowed, the whole body is then skipped, as in each content branch here.
                if (composer.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                    if (instruction == null) {
                        // Each outcome opens its own replace group with a distinct key, so
                        // switching between marks, tappable text and plain text replaces the old
                        // slots instead of reusing them.
                        composer.startReplaceGroup(154015666)
                        HapticsKt.MemoMarks(colors, marks, composer, 0)
                        composer.end(false)
                    } else if (instruction.tap != null) {
                        composer.startReplaceGroup(154123112)
                        HapticsKt.MemoSmall_3IgeMak(
                            HapticsKt.memoWords(instruction),
                            (composer.consume(ColorSchemeKt.LocalColorScheme) as ColorScheme).primary,
                            HeaderPartsKt.instructionTap(model, instruction, composer, 6), composer, 0, 0
                        )
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(154390332)
                        HapticsKt.MemoSmall_3IgeMak(HapticsKt.memoWords(instruction), colors.idle, null, composer, 0, 4)
                        composer.end(false)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            1 -> {
                val modifier = first as Modifier
                val state = second as MutableState<*>
                val impl = third as ComposableLambdaImpl
                val provider = fourth as BasicTextContextMenuProvider
                val composer = o as GapComposer
                val intValue = o1 as Int
                if (composer.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                    // Created only on first composition: the check compares against the empty
                    // marker and no input is keyed, so the callback keeps the state it was built
                    // with.
                    var positionedCallback = composer.rememberedValue()
                    if (positionedCallback === empty) {
                        positionedCallback = RecordingRowsKtExternalSyntheticLambda10(state, 7.toByte())
                        composer.updateRememberedValue(positionedCallback)
                    }
                    // The positioned callback is attached to the caller's modifier, and a
                    // top-start box policy lays out the children.
                    val positioned = RulerKt.onGloballyPositioned(modifier, positionedCallback as Function1<*, *>)
                    val measurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.TopStart, true)
                    val keyHash = composer.compositeKeyHashCode.hashCode()
                    val locals = composer.currentCompositionLocalScope()
                    val materialized = AbsoluteAlignment.materializeModifier(composer, positioned)
                    // Emits the layout node inline: a new node is created while inserting, and
                    // otherwise the existing one is reused. Its policy, locals, key hash and
                    // modifier are then set in that order.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(LayoutNode.Constructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, measurePolicy, ComposeUiNode.SetMeasurePolicy)
                    Updater.set_impl(composer, locals, ComposeUiNode.SetResolvedCompositionLocals)
                    Updater.set_impl(composer, keyHash, ComposeUiNode.SetCompositeKeyHash)
                    // Reconcile runs before the modifier is set; the content and the context menu
                    // below become children of this node until end(true) closes it.
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, materialized, ComposeUiNode.SetModifier)
                    impl.invoke(composer, 0)
                    var dismiss = composer.rememberedValue()
                    if (dismiss === empty) {
                        dismiss = `TooltipKt$$ExternalSyntheticLambda1`(state, 7.toByte())
                        composer.updateRememberedValue(dismiss)
                    }
                    // The context menu gets a dismiss callback that, like the positioned callback,
                    // is remembered once from the same state.
                    provider.ContextMenu(dismiss as Function0<*>, composer, 6)
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            2 -> {
                val scheme = first as ColorScheme
                val shapes = second as Shapes
                val typography = third as Typography
                val impl = fourth as ComposableLambdaImpl
                val composer = o as GapComposer
                // Restarts MaterialTheme with the scheme, shapes, typography and content from the
                // four slots, using flags built from 1.
                MaterialThemeKt.MaterialTheme(scheme, shapes, typography, impl, composer, Updater.updateChangedFlags(1))
                return Unit
            }
            3 -> {
                val status = second as RecorderStatus
                val colors = fourth as MultitrackColors
                val instruction = first as Instruction?
                val marks = third as Marks
                val composer = o as GapComposer
                val intValue = o1 as Int
                if (composer.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                    // STARTING takes priority over any instruction: while the recorder is
                    // starting, only the LED scan shows, using the on and off LED colors.
                    if (status == RecorderStatus.STARTING) {
                        composer.startReplaceGroup(-20256169)
                        HeaderPartsKt.LedScan_6xbWgXg(colors.ledOn, colors.ledOff, null, 0, composer, 0, 12)
                        composer.end(false)
                    } else if (instruction != null) {
                        composer.startReplaceGroup(-20253790)
                        // Otherwise a pending instruction shows as a note, and with no instruction
                        // the marks derived from the marks and the status are listed.
                        HapticsKt.MultiNote(colors, HapticsKt.multiWords(instruction), composer, 0)
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(-20251546)
                        HapticsKt.MultiMarks(colors, HapticsKt.headerMarks(marks, status), composer, 0)
                        composer.end(false)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            4 -> {
                val state = first as UiState
                val recording = second as Recording
                val model = fourth as MainViewModel
                val scheme = third as ColorScheme
                val composer = o as GapComposer
                val intValue = o1 as Int
                if (composer.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                    // Kinds 4, 6 and 7 draw the same play key for a recording with different sizes
                    // and styles: here the key sits on a primary background clipped to a rounded
                    // shape of radius 8, with onPrimary ink.
                    RecordingRowsKt.PlayKey_eABXYJw(
                        state, recording, model, 48.0f, 36.0f, scheme.onPrimary,
                        ImageKt.background_bw27NRU(
                            ClipKt.clip(baseModifier, RoundedCornerShapeKt.RoundedCornerShape_0680j_4(8.0f)),
                            scheme.primary, rectangle
                        ),
                        composer, 27648
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            5 -> {
                val recording = first as Recording
                val state = second as UiState
                val style = third as TextStyle
                val scheme = fourth as ColorScheme
                val composer = o as GapComposer
                val intValue = o1 as Int
                if (composer.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                    // The length text uses a copy of the base style with a 14 sp font size, drawn
                    // in the scheme's onSurface color.
                    RecordingRowsKt.PlayLength_jA1GFJw(
                        recording, state,
                        TextStyle.`copy_p1EtxEg$default`(
                            style, 0L, Operation.State.getSp(14), null, null, 0L, 0L,
                            null, 16777213
                        ),
                        scheme.onSurface, 0L, composer, 0, 16
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            6 -> {
                val state = first as UiState
                val recording = second as Recording
                val model = fourth as MainViewModel
                val colors = third as MultitrackColors
                val composer = o as GapComposer
                val intValue = o1 as Int
                if (composer.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                    // Multitrack variant: a smaller key on the track key color, clipped to radius
                    // 4, with keyInk for its mark.
                    RecordingRowsKt.PlayKey_eABXYJw(
                        state, recording, model, 44.0f, 32.0f, colors.keyInk,
                        ImageKt.background_bw27NRU(
                            ClipKt.clip(baseModifier, RoundedCornerShapeKt.RoundedCornerShape_0680j_4(4.0f)),
                            colors.key, rectangle
                        ),
                        composer, 27648
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            7 -> {
                val state = first as UiState
                val recording = second as Recording
                val model = fourth as MainViewModel
                val colors = third as DeckColors
                val composer = o as GapComposer
                val intValue = o1 as Int
                if (composer.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                    // Deck variant: the background comes from deckKey with a radius-8 shape
                    // instead of a plain clipped background.
                    RecordingRowsKt.PlayKey_eABXYJw(
                        state, recording, model, 52.0f, 36.0f, colors.keyMark,
                        HeaderPartsKt.deckKey(baseModifier, colors, true, RoundedCornerShapeKt.RoundedCornerShape_0680j_4(8.0f)),
                        composer, 27648
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            8 -> {
                val state = first as UiState
                val marks = third as Marks
                val status = second as RecorderStatus
                val mutableState = fourth as MutableState<*>
                val composer = o as GapComposer
                val intValue = o1 as Int
                if (composer.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                    // A day count of zero means auto-delete is off: 0 gives "Never", while any
                    // other count gives "Older than " followed by ageWords of that count.
                    val autoDeleteAfterDays = state.autoDeleteAfterDays
                    var summary = "Never"
                    if (autoDeleteAfterDays != 0) {
                        if (autoDeleteAfterDays != 0) {
                            summary = HapticsKt.ageWords(autoDeleteAfterDays)
                        }
                        summary = "Older than " + summary
                    }
                    // The row's mark is derived for the auto-delete setting from the current marks
                    // and recorder status.
                    val mark = HapticsKt.headerMark(Marked.AUTO_DELETE, marks, status)
                    val changed = composer.changed(mutableState)
                    var onClick = composer.rememberedValue()
                    // The click handler is built on first composition and rebuilt when a different
                    // mutable state object arrives.
                    if (changed || onClick === empty) {
                        onClick = `TooltipKt$$ExternalSyntheticLambda1`(mutableState, 25.toByte())
                        composer.updateRememberedValue(onClick)
                    }
                    SettingsListKt.SettingsRow_rwpMyLU(
                        "Auto-delete old recordings", null, summary, null, 0L, 0L, 0L,
                        onClick as Function0<*>, false, mark, null, null, composer, 6, 0, 3450
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            9 -> {
                val marks = third as Marks
                val status = first as RecorderStatus
                val model = fourth as MainViewModel
                val state = second as State<*>
                val composer = o as GapComposer
                val intValue = o1 as Int
                if (composer.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                    // The answer state is read through State.value, so this content is recomposed
                    // when that state changes.
                    val value = state.value as AnswerUi
                    val messageIcon = AnsweringMachineScreenKt.messageIcon
                    val enabled = value.enabled
                    val pausedUntil = value.pausedUntil
                    val summary: String
                    // The row shows as paused only when the machine is enabled and a pause time is
                    // set; a pause time on a disabled machine is ignored.
                    if ((if (pausedUntil == null || !enabled) null else pausedUntil) != null) {
                        summary = "Paused after an emergency call"
                    } else if (enabled) {
                        // For example, an enabled machine with a delay of 5 and no test results
                        // gives "After 5 seconds - not tested on this phone yet".
                        summary = "After " + value.delay + " seconds" +
                            (if (value.results.isEmpty()) " - not tested on this phone yet" else "")
                    } else {
                        // When the machine is disabled, a stage-one result that says it is not
                        // possible takes precedence; otherwise the text depends on whether call
                        // tracking is on.
                        val stageOne: AnswerDiagnostics.StageOne? = value.stageOne
                        summary = if (stageOne != null && !stageOne.possible) "Not available on this phone"
                        else if (!value.callTracking) "Off - needs exact call tracking" else "Off"
                    }
                    val mark = HapticsKt.headerMark(Marked.ANSWERING, marks, status)
                    // The handler is rebuilt only when a different view model instance arrives.
                    val changedInstance = composer.changedInstance(model)
                    var onClick = composer.rememberedValue()
                    if (changedInstance || onClick === empty) {
                        onClick = MainScreenKtExternalSyntheticLambda1(model, 12.toByte())
                        composer.updateRememberedValue(onClick)
                    }
                    SettingsListKt.SettingsRow_rwpMyLU(
                        "Answering machine", null, summary, null, 0L, 0L, 0L,
                        onClick as Function0<*>, false, mark, null, null, composer, 6, 0, 3450
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                val state = first as UiState
                val firstState = second as MutableState<*>
                val secondState = third as MutableState<*>
                val model = fourth as MainViewModel
                val composer = o as GapComposer
                val intValue = o1 as Int
                if (composer.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                    // The hint follows the current tracking setting, so turning tracking on swaps
                    // in the description based on the answer.
                    val hint = if (state.callTracking)
                        "Starts each recording at the answer, and skips calls nobody answered"
                    else
                        "Recordings start when a call does, ringing included"
                    val phone = MathKt.getPhone()
                    val callTracking = state.callTracking
                    // The non-short-circuit or makes each changed check run and record its input;
                    // a change in either state or in the view model rebuilds the change handler.
                    val changed = composer.changed(firstState) or composer.changed(secondState) or
                        composer.changedInstance(model)
                    var onChange = composer.rememberedValue()
                    if (changed || onChange === empty) {
                        onChange = RecordingRowsKtExternalSyntheticLambda19(model, firstState, secondState)
                        composer.updateRememberedValue(onChange)
                    }
                    SettingsListKt.SwitchRow_Ccamzx0(
                        "Exact call tracking", callTracking, onChange as Function1<*, *>, hint, phone,
                        0L, false, null, null, composer, 6, 480
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }

    /**
     * Theme restart form for kind 2; the changed argument is not stored, and invoke uses 1 in its
     * place.
     */
    constructor(scheme: ColorScheme, shapes: Shapes, typography: Typography, content: ComposableLambdaImpl, changed: Int) {
        kind = 2
        first = scheme
        second = shapes
        third = typography
        fourth = content
    }

    /**
     * Multitrack header form for kind 3: instruction in first, status in second, marks in third
     * and colors in fourth.
     */
    constructor(status: RecorderStatus, colors: MultitrackColors, instruction: Instruction?, marks: Marks) {
        kind = 3
        second = status
        fourth = colors
        first = instruction
        third = marks
    }

    /**
     * Play-key form for kinds 4, 6 and 7: the appearance in third must be a ColorScheme,
     * MultitrackColors or DeckColors, matching the kind.
     */
    constructor(state: UiState, recording: Recording, model: MainViewModel, appearance: Any?, kind: Byte) {
        this.kind = kind
        first = state
        second = recording
        fourth = model
        third = appearance
    }

    /**
     * Auto-delete row form for kind 8: state in first, status in second, marks in third and the
     * mutable state in fourth.
     */
    constructor(state: UiState, marks: Marks, status: RecorderStatus, mutableState: MutableState<*>) {
        kind = 8
        first = state
        third = marks
        second = status
        fourth = mutableState
    }

    /**
     * General form for the other kinds, such as 0, 1, 5 and 10; the caller puts each value in the
     * slot that its branch casts.
     */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, kind: Byte) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
    }
}

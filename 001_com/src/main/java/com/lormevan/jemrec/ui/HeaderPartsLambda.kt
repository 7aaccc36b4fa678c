/*
 * Packs up to three captured values and a selector byte into one Function2, so a single class can
 * serve as many different composable content lambdas plus one scroll callback. Each constructor
 * writes its arguments into first, second and third, and invoke casts them back by classId, so the
 * slot a constructor fills must match what the matching branch reads. For most branches p1 is the
 * GapComposer and p2 the changed-flags Int, while branch 1 takes a Float scroll value instead.
 * Branches either forward the captured values to another composable with fixed flags, or check p2,
 * remember click handlers, emit layout nodes and draw settings rows.
 */
package com.lormevan.jemrec.ui

import android.content.Context
import android.os.Build
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.gestures.ScrollingLogic
import androidx.compose.foundation.gestures.`ScrollingLogic$nestedScrollScope$1`
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.relocation.BringIntoViewRequesterImpl
import androidx.compose.foundation.relocation.BringIntoViewRequesterKt__BringIntoViewRequesterKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.foundation.text.BasicTextKt
import androidx.compose.foundation.text.TextLinkScope
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.material3.CardKt
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.`TooltipKt$$ExternalSyntheticLambda1`
import androidx.compose.material3.Typography
import androidx.compose.material3.TypographyKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.layout.RulerKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.platform.AndroidComposeView
import androidx.compose.ui.platform.AndroidUriHandler
import androidx.compose.ui.platform.ComposeViewContext
import androidx.compose.ui.platform.CompositionLocalsKt
import androidx.compose.ui.platform.WrappedComposition
import androidx.compose.ui.platform.`WrappedComposition$setContent$1$2$1$1`
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.AndroidDialog_androidKt
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.media3.session.`MediaSessionStub$$ExternalSyntheticLambda8`
import androidx.sqlite.SQLite
import androidx.work.`OperationKt$$ExternalSyntheticLambda0`
import com.lormevan.jemrec.PrefsLambda1
import com.lormevan.jemrec.calls.VoipApps
import com.lormevan.jemrec.recorder.DaemonClientLambda1
import com.lormevan.jemrec.recorder.OffMode
import com.lormevan.jemrec.recordings.Recording
import com.lormevan.jemrec.ui.theme.MemoColors
import kotlin.jvm.internal.Ref
import kotlin.text.`StringsKt__StringsKt$$ExternalSyntheticLambda1`

/** Shared two-argument lambda; [classId] selects which body [invoke] runs. */
@Suppress("UNCHECKED_CAST")
final class HeaderPartsLambda : Function2<Any?, Any?, Any?> {
    /**
     * Chooses the branch of invoke; any value not matched from 0 to 16 falls through to the
     * off-mode row branch, so an id meant for another branch must never be stored by mistake.
     */
    @JvmField val classId: Byte
    /**
     * first, second and third carry no fixed type; each branch casts them to the types its
     * constructor stored, and a mismatch fails with ClassCastException when invoke runs, not when
     * the object is built.
     */
    @JvmField val first: Any?
    @JvmField val second: Any?
    @JvmField val third: Any?

    constructor(firstContent: ComposableLambdaImpl, modifier: Modifier, secondContent: ComposableLambdaImpl, i: Int) {
        // Branch 0 reads first and third as the two content lambdas and second as the modifier, in
        // exactly this layout.
        classId = 0
        first = firstContent
        second = modifier
        third = secondContent
    }

    /**
     * The argument order differs from the slot order: the modifier goes to second, the manager to
     * third and the content to first, which is what branch 2 casts back.
     */
    constructor(modifier: Modifier, manager: TextFieldSelectionManager, content: ComposableLambdaImpl, i: Int) {
        classId = 2
        second = modifier
        third = manager
        first = content
    }

    /**
     * Layout read by branch 4: content in first, modifier in second, and the state that the
     * positioning callback captures in third.
     */
    constructor(modifier: Modifier, state: MutableState<*>, content: ComposableLambdaImpl) {
        classId = 4
        second = modifier
        third = state
        first = content
    }

    /**
     * Branch 7 expects the content lambda in first, the view context in second and the composition
     * in third.
     */
    constructor(composition: WrappedComposition, context: ComposeViewContext, content: ComposableLambdaImpl) {
        classId = 7
        third = composition
        second = context
        first = content
    }

    /**
     * The caller picks the branch through id; the content lambda always lands in first, with the
     * other two values in third and second in that argument order.
     */
    constructor(thirdValue: Any?, secondValue: Any?, content: ComposableLambdaImpl, i: Int, id: Byte) {
        classId = id
        third = thirdValue
        second = secondValue
        first = content
    }

    /**
     * Takes all three values untyped, so the caller must place them in the slot order the branch
     * selected by id expects, for example the scroll ref in first for branch 1.
     */
    constructor(firstValue: Any?, thirdValue: Any?, secondValue: Any?, id: Byte) {
        classId = id
        first = firstValue
        third = thirdValue
        second = secondValue
    }

    /**
     * Stores the function argument in second, where branches such as 3 and 9 cast it back to a
     * callback.
     */
    constructor(firstValue: Any?, thirdValue: Any?, function: Function<*>, i: Int, id: Byte) {
        classId = id
        first = firstValue
        third = thirdValue
        second = function
    }

    /**
     * Runs the body chosen by classId; p2 is only read by the branches that decide themselves
     * whether to recompose, while the forwarding branches ignore it and pass fixed flags.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // These node setters and the layout node constructor are only used by branches 4 and 13,
        // which emit their own Box node instead of calling Box.
        val setModifier = ComposeUiNode.Companion.SetModifier
        val setCompositeKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
        val setResolvedCompositionLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
        val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
        val layoutNodeConstructor = LayoutNode.Constructor
        val companion = Modifier.Companion
        // Composer.Empty is the marker rememberedValue returns for a slot that holds nothing yet;
        // the branches compare against it by identity to build a callback the first time.
        val empty = Composer.Companion.Empty
        when (classId.toInt()) {
            0 -> {
                val firstContent = first as ComposableLambdaImpl
                val modifier = second as Modifier
                val secondContent = third as ComposableLambdaImpl
                val composer = p1 as GapComposer
                // Branches 0, 2, 3, 5, 6, 8, 9 and 11 ignore p2 and recompose the target with a
                // fixed flag value from updateChangedFlags.
                SteadyLine(firstContent, modifier, secondContent, composer, Updater.updateChangedFlags(391))
            }
            1 -> {
                // Forwards a scroll delta to the outer scroll scope and accumulates what was consumed.
                val ref = first as Ref.FloatRef
                val logic = third as ScrollingLogic
                val scope = second as `ScrollingLogic$nestedScrollScope$1`
                val value = p1 as Float
                // value minus ref.element is the part of the scroll not yet delivered: with ref at
                // 10 and value 25, a delta of 15 is reversed if needed and turned into an offset.
                val offset = logic.toOffset_tuRUvjQ(logic.reverseIfNeeded(value - ref.element))
                val outerLogic = scope.`this$0`
                // The outer logic scrolls within its own outer state scope; the consumed offset is
                // turned back into a float and reversed again, so it is in the same direction as
                // value.
                val consumed = logic.reverseIfNeeded(logic.toFloat_k_4lQ0M(outerLogic.performScroll_3eAAhYA(outerLogic.outerStateScope,
                        offset, 1)))
                // Accumulating the consumed amount means the next call only sends the remaining
                // difference; continuing the example, if 12 of 15 were consumed, ref becomes 22.
                ref.element += consumed
            }
            2 -> {
                val modifier = second as Modifier
                val selectionManager = third as TextFieldSelectionManager
                val content = first as ComposableLambdaImpl
                val composer = p1 as GapComposer
                // The manager and content are handed on unchanged; this branch adds no state of
                // its own.
                BasicTextKt.CoreTextFieldRootBox(modifier, selectionManager, content, composer, Updater.updateChangedFlags(385))
            }
            3 -> {
                val scope = first as TextLinkScope
                val annotations = third as Array<Any?>
                val function = second as Function1<Any?, Unit>
                val composer = p1 as GapComposer
                // Forwards the annotation array and callback to the TextLinkScope captured in
                // first.
                scope.StyleAnnotation(annotations, function, composer, Updater.updateChangedFlags(1))
            }
            4 -> {
                val modifier = second as Modifier
                val state = third as MutableState<*>
                val content = first as ComposableLambdaImpl
                val composer = p1 as GapComposer
                val changed = p2 as Int
                // The low bit of changed and whether the low two bits equal 2 decide if the body
                // must run; for example changed = 2 gives (0, false), which lets the composer
                // skip, while changed = 1 gives (1, true).
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // The callback is remembered with no key, so it keeps the state captured on
                    // first composition even if this object later holds another state instance.
                    var onPositioned = composer.rememberedValue()
                    if (onPositioned === empty) {
                        onPositioned = RecordingRowsKtLambda6(state, 5.toByte())
                        composer.updateRememberedValue(onPositioned)
                    }
                    // Reports layout coordinates of the box to the remembered callback, which was
                    // built from the state in third.
                    val positionedModifier = RulerKt.onGloballyPositioned(modifier, onPositioned as Function1<Any?, Unit>)
                    val measurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.TopStart, true)
                    val compositeKeyHash = composer.compositeKeyHashCode.hashCode()
                    val localMap = composer.currentCompositionLocalScope()
                    val materialized = AbsoluteAlignment.materializeModifier(composer, positionedModifier)
                    // Opens a reusable node group: a new LayoutNode is created while inserting,
                    // otherwise the existing one is reused, and the setters below then update its
                    // properties.
                    composer.startReusableNode()
                    // createNode and useNode must be called in this order right after
                    // startReusableNode, before any Updater.set_impl call on the node.
                    if (composer.inserting) {
                        composer.createNode(layoutNodeConstructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, measurePolicy, setMeasurePolicy)
                    Updater.set_impl(composer, localMap, setResolvedCompositionLocals)
                    Updater.set_impl(composer, compositeKeyHash, setCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, materialized, setModifier)
                    // The content lambda is passed on with the composer at this point, after the
                    // node's measure policy, locals, key hash and modifier have been set.
                    `OperationKt$$ExternalSyntheticLambda0`.m(0, content, composer, true)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            5 -> {
                val hostState = third as SnackbarHostState
                val modifier = second as Modifier
                val snackbar = first as ComposableLambdaImpl
                val composer = p1 as GapComposer
                // The host state, modifier and snackbar content are forwarded as stored.
                CardKt.SnackbarHost(hostState, modifier, snackbar, composer, Updater.updateChangedFlags(7))
            }
            6 -> {
                val view = third as AndroidComposeView
                val uriHandler = second as AndroidUriHandler
                val content = first as ComposableLambdaImpl
                val composer = p1 as GapComposer
                // Provides the shared locals from the view and URI handler around the content,
                // passing flag 1 regardless of p2.
                CompositionLocalsKt.ProvideCommonCompositionLocals(view, uriHandler, content, composer,
                        Updater.updateChangedFlags(1))
            }
            7 -> {
                val composition = third as WrappedComposition
                val viewContext = second as ComposeViewContext
                val content = first as ComposableLambdaImpl
                val composer = p1 as GapComposer
                val changed = p2 as Int
                // Same flag test as in branch 4; when the body is skipped neither effect below is
                // launched or restarted.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val owner = composition.owner
                    // Each changedInstance and rememberedValue pair reads the next composer slot,
                    // so the two effects must stay in this order or every later slot would be read
                    // wrongly.
                    val compositionChanged = composer.changedInstance(composition)
                    var firstEffect = composer.rememberedValue()
                    if (compositionChanged || firstEffect === empty) {
                        firstEffect = `WrappedComposition$setContent$1$2$1$1`(composition, null, 0.toByte())
                        composer.updateRememberedValue(firstEffect)
                    }
                    // Keyed on the owner, so the effect restarts when the owner changes; a new
                    // effect object alone does not restart it.
                    Updater.LaunchedEffect(composer, owner, firstEffect as Function2<Any?, Any?, Any?>)
                    // Checked a second time because the composer records a comparison slot for
                    // each changed call, and the second effect needs its own.
                    val compositionChangedAgain = composer.changedInstance(composition)
                    var secondEffect = composer.rememberedValue()
                    if (compositionChangedAgain || secondEffect === empty) {
                        secondEffect = `WrappedComposition$setContent$1$2$1$1`(composition, null, 1.toByte())
                        composer.updateRememberedValue(secondEffect)
                    }
                    Updater.LaunchedEffect(composer, owner, secondEffect as Function2<Any?, Any?, Any?>)
                    // Passes the owner and content to the view context to provide composition
                    // locals, with changed flags of 0.
                    viewContext.`ProvideCompositionLocals$ui`(owner, content, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            8 -> {
                val onDismissRequest = third as Function0<Unit>
                val dialogProperties = second as DialogProperties
                val content = first as ComposableLambdaImpl
                val composer = p1 as GapComposer
                // Dismiss callback, properties and dialog content are forwarded with fixed flags.
                AndroidDialog_androidKt.Dialog(onDismissRequest, dialogProperties, content, composer,
                        Updater.updateChangedFlags(385))
            }
            9 -> {
                val event = first as Lifecycle.Event
                val lifecycleOwner = third as LifecycleOwner
                val onEvent = second as Function0<Unit>
                val composer = p1 as GapComposer
                // Hands the lifecycle event, owner and callback to the effect helper, which is
                // reached through SQLite.
                SQLite.LifecycleEventEffect(event, lifecycleOwner, onEvent, composer, Updater.updateChangedFlags(7))
            }
            10 -> {
                val feedback = first as HapticFeedback
                val model = third as MainViewModel
                val text = second as String
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // Boolean or does not short-circuit, so all three changed checks run and each
                    // keeps its composer slot; switching to a short-circuit operator would shift
                    // slots on recomposition.
                    val invalid = composer.changedInstance(feedback) or composer.changedInstance(model) or
                            composer.changed(text)
                    var onClick = composer.rememberedValue()
                    if (invalid || onClick === empty) {
                        onClick = HomeScreenKtLambda5(feedback, model, text, 14.toByte())
                        composer.updateRememberedValue(onClick)
                    }
                    // The button content is the shared avatarsLambda, so only the click handler
                    // depends on the captured values.
                    CardKt.TextButton(onClick as Function0<Unit>, null, false, null, null, null, avatarsLambda,
                            composer, 805306368, 510)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            11 -> {
                val value = first as Long?
                val onResult = third as Function2<Any?, Any?, Unit>
                val onDismiss = second as Function0<Unit>
                val composer = p1 as GapComposer
                // Forwards the nullable Long, the result callback and the dismiss callback to
                // TestDialog.
                TestDialog(value, onResult, onDismiss, composer, Updater.updateChangedFlags(1))
            }
            12 -> {
                val topicState = first as MutableState<*>
                val uiState = third as UiState
                val answer: State<*> = second as MutableState<*>
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val detail: String
                    // The first match wins: a check in progress, then no carrier result, then the
                    // carrier's own answer.
                    if ((answer.value as AnswerUi).checkingCarrier) {
                        detail = "Asking your carrier... this takes a few seconds"
                    } else if ((answer.value as AnswerUi).carrier == null) {
                        detail = "Tap to ask your carrier when its voicemail answers"
                    } else {
                        val carrier = (answer.value as AnswerUi).carrier
                        // A carrier value starting with off shows the off text; otherwise, for
                        // example with carrierSeconds = 20, the text reads Answers unanswered
                        // calls after 20 seconds, and with no seconds it reads Your carrier did
                        // not say.
                        detail = if (carrier != null && carrier.startsWith("off")) "Off: nothing answers before JemRec"
                        else if ((answer.value as AnswerUi).carrierSeconds != null)
                            "Answers unanswered calls after " + (answer.value as AnswerUi).carrierSeconds + " seconds"
                        else "Your carrier did not say"
                    }
                    val imageVector = SettingsIcons.Voicemail
                    // Only the topic state keys the click handler; the detail text is computed
                    // again on each run and is not remembered.
                    val stateChanged = composer.changed(topicState)
                    var onClick = composer.rememberedValue()
                    if (stateChanged || onClick === empty) {
                        onClick = `TooltipKt$$ExternalSyntheticLambda1`(topicState, 22.toByte())
                        composer.updateRememberedValue(onClick)
                    }
                    // The detail text chosen above becomes the subtitle, and uiState.daemonRunning
                    // is passed as a row argument.
                    SettingsRow_rwpMyLU("Carrier voicemail", null, detail, imageVector, 0L, 0L, 0L,
                            onClick as Function0<Unit>, uiState.daemonRunning, null, null, null, composer, 3078, 0, 3698)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            13 -> {
                val colors = first as MemoColors
                val recording = third as Recording
                val uiState = second as UiState
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // Rounded pill behind the recording length.
                    val pillModifier = OffsetKt.padding_qDBjuR0(ImageKt.background_bw27NRU(ClipKt.clip(companion,
                            RoundedCornerShapeKt.CircleShape), colors.lengthPill, ColorKt.RectangleShape), 7.0f,
                            3.0f, 10.0f, 3.0f)
                    // Branch 13 repeats the node setup of branch 4 but without the positioning
                    // callback, and it closes the node itself.
                    val measurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
                    val compositeKeyHash = composer.compositeKeyHashCode.hashCode()
                    val localMap = composer.currentCompositionLocalScope()
                    val materialized = AbsoluteAlignment.materializeModifier(composer, pillModifier)
                    // The new or reused node gets the pill modifier, so the length label below is
                    // drawn inside the rounded background.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(layoutNodeConstructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, measurePolicy, setMeasurePolicy)
                    Updater.set_impl(composer, localMap, setResolvedCompositionLocals)
                    Updater.set_impl(composer, compositeKeyHash, setCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, materialized, setModifier)
                    // The label style is labelMedium from the current typography with its weight
                    // changed to SemiBold; the same lengthInk color is passed for both color
                    // arguments.
                    PlayLength_jA1GFJw(recording, uiState,
                            TextStyle.`copy_p1EtxEg$default`((composer.consume(TypographyKt.LocalTypography) as Typography).labelMedium,
                            0L, 0L, FontWeight.SemiBold, null, 0L, 0L, null, 16777211),
                            colors.lengthInk, colors.lengthInk, composer, 0, 0)
                    // end(true) closes the node group opened by startReusableNode; leaving it out
                    // would leave the node open for the siblings that follow.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            14 -> {
                val deviceName = first as String
                val requester = third as BringIntoViewRequesterImpl
                val context = second as Context
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // Builds the row's detail text from the device name.
                    val detail = `OperationKt$$ExternalSyntheticLambda0`.m("Allow JemRec in ", deviceName,
                            ", so it can start again by itself after a reboot, and this phone does not stop it in the background")
                    // Builds the refresh icon once and caches it.
                    var icon = SQLite._refresh
                    // SQLite._refresh lives outside the composition, so the path is built once per
                    // process and later compositions reuse the stored vector.
                    if (icon == null) {
                        // The vector is 24 by 24 units in both size and viewport, and the path
                        // below is drawn in those units.
                        val builder = ImageVector.Builder("Filled.Refresh", 24.0f, 24.0f, 24.0f,
                                24.0f, 0L, 0, false, 96)
                        val fill = SolidColor(Color.Black)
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
                        // Adds the finished path nodes filled with solid black.
                        ImageVector.Builder.`addPath_oIyEayM$default`(builder, path._nodes, fill, 14336)
                        icon = builder.build()
                        // The vector is stored before use, so any later null check finds it
                        // already built.
                        SQLite._refresh = icon
                    }
                    // Attaches the requester so other code holding it can scroll this row into
                    // view.
                    val requesterModifier = BringIntoViewRequesterKt__BringIntoViewRequesterKt.bringIntoViewRequester(companion,
                            requester)
                    // The click handler is rebuilt only when the Context instance changes.
                    val contextChanged = composer.changedInstance(context)
                    var onClick = composer.rememberedValue()
                    if (contextChanged || onClick === empty) {
                        onClick = DaemonClientLambda1(context, 4.toByte())
                        composer.updateRememberedValue(onClick)
                    }
                    // This row passes false for the argument where the carrier row passes
                    // uiState.daemonRunning.
                    SettingsRow_rwpMyLU("Survive a restart", requesterModifier, detail, icon, 0L, 0L, 0L,
                            onClick as Function0<Unit>, false, null, null, null, composer, 6, 0, 3952)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            15 -> {
                val app = first as VoipApps.App
                val uiState = third as UiState
                val model = second as MainViewModel
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val title = app.settingsName
                    // The switch is on when the app's package is in uiState.voipEnabled.
                    val checked = uiState.voipEnabled.contains(app.pkg)
                    // Both checks run because or does not short-circuit; the handler is keyed on
                    // the model and the app.
                    val invalid = composer.changedInstance(model) or composer.changed(app)
                    var onToggle = composer.rememberedValue()
                    if (invalid || onToggle === empty) {
                        onToggle = PlaybackLambda0(model, app, 5.toByte())
                        composer.updateRememberedValue(onToggle)
                    }
                    // The trailing content is a composable lambda remembered under a fixed key and
                    // built from the app.
                    SwitchRow_Ccamzx0(title, checked, onToggle as Function1<Any?, Unit>, null, null, 0L, false,
                            null,
                            Expect_jvmKt.rememberComposableLambda(-1920609482,
                            `StringsKt__StringsKt$$ExternalSyntheticLambda1`(app, 4.toByte()), composer), composer,
                            100663296, 248)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            16 -> {
                val uiState = first as UiState
                val context = third as Context
                val model = second as MainViewModel
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // Three outcomes: tile already added, API 33 and above, or older versions,
                    // which get manual instructions.
                    val detail = if (uiState.tileAdded) "In your Quick Settings panel"
                    else if (Build.VERSION.SDK_INT >= 33) "Turn recording on and off from the panel. Tap to add it."
                    else "Edit the Quick Settings panel and drag JemRec into place"
                    val tile = SettingsIcons.Tile
                    // Adding the tile from the app is only possible on API 33 and up.
                    val onClick: Function0<Unit>?
                    if (Build.VERSION.SDK_INT >= 33) {
                        // Each branch opens a replace group with its own key, so the composer
                        // keeps the remembered handler separate from the empty branch when the API
                        // level decides the path.
                        composer.startReplaceGroup(347122963)
                        val invalid = composer.changedInstance(context) or composer.changedInstance(model)
                        var remembered = composer.rememberedValue()
                        if (invalid || remembered === empty) {
                            remembered = PrefsLambda1(context, model, 20.toByte())
                            composer.updateRememberedValue(remembered)
                        }
                        onClick = remembered as Function0<Unit>
                        composer.end(false)
                    } else {
                        // This group holds nothing and only balances the group structure; with a
                        // null onClick the row gets no click handler.
                        composer.startReplaceGroup(347216056)
                        composer.end(false)
                        onClick = null
                    }
                    // A null onClick reaches the row on API levels below 33.
                    SettingsRow_rwpMyLU("Quick Settings tile", null, detail, tile, 0L, 0L, 0L, onClick,
                            false, null, null, null, composer, 3078, 0, 3954)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                val mode = first as OffMode
                val uiState = third as UiState
                val model = second as MainViewModel
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val title = offModeTitle(mode)
                    // The row shows as selected only when this mode equals the current
                    // uiState.offMode.
                    val selected = mode == uiState.offMode
                    // The handler is keyed on the mode's ordinal rather than the enum instance.
                    val invalid = composer.changedInstance(model) or composer.changed(mode.ordinal)
                    var remembered = composer.rememberedValue()
                    if (invalid || remembered === empty) {
                        remembered = PrefsLambda1(model, mode, 23.toByte())
                        composer.updateRememberedValue(remembered)
                    }
                    val onClick = remembered as Function0<Unit>
                    val portSet = uiState.portSet
                    val ordinal = mode.ordinal
                    val details: List<Pair<String, String>>
                    // The two detail lines are picked by ordinal: 0 switches off nothing else, 1
                    // switches off developer options and wireless debugging, and 2 also switches
                    // off USB debugging.
                    if (ordinal != 0) {
                        if (ordinal != 1) {
                            if (ordinal != 2) {
                                // For an ordinal above 2 this helper is called and invoke returns
                                // null without drawing a row.
                                `MediaSessionStub$$ExternalSyntheticLambda8`.`m$1`()
                                return null
                            }
                            val switchesOff = Pair("Switches off:",
                                    "Developer options, Wireless debugging, USB debugging")
                            // With portSet false, ordinal 2 reads needs Wi-Fi, about 15 s. No
                            // answering machine until then; with portSet true it starts with
                            // anywhere.
                            val backOnPlace = if (portSet) "anywhere" else "needs Wi-Fi"
                            val backOn = backOnPlace + ", about 15 s. No answering machine until then"
                            details = listOf(switchesOff, Pair("Back on:", backOn))
                        } else {
                            details = listOf(Pair("Switches off:", "Developer options, Wireless debugging"),
                                    Pair("Back on:", "instantly, anywhere"))
                        }
                    } else {
                        details = listOf(Pair("Switches off:", "nothing else"),
                                Pair("Back on:", "instantly, anywhere"))
                    }
                    // The detail pairs are passed to ChoiceRow as label and value.
                    ChoiceRow(title, selected, onClick, details, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
        // Every branch except the unmatched off-mode ordinal ends here, so the result is Unit.
        return Unit
    }
}

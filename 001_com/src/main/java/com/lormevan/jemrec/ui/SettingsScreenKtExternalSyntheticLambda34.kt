/*
 * Runs one of eight lambda bodies, chosen by classId, and feeds each body its captured values from
 * the five slots first to fifth plus its single argument p1. Cases 0 and else add rows to a
 * SettingsGroupScope, cases 1 and 5 run inside a DisposableEffectScope and return a dispose
 * object, case 2 folds pending mouse wheel deltas into shared refs, case 3 draws a text cursor,
 * case 4 fills in a text input request, and case 6 reacts to a permission result map. Each case
 * reads the slots in its own fixed order, so constructors must store values to match.
 */
package com.lormevan.jemrec.ui

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Parcelable
import android.os.SystemClock
import android.util.Log
import androidx.activity.`ComponentActivity$activityResultRegistry$1`
import androidx.activity.`OnBackPressedDispatcher$OnBackPressedEventInput$$ExternalSyntheticLambda0`
import androidx.activity.compose.ActivityResultLauncherHolder
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.`ActivityResultRegistry$register$3`
import androidx.compose.foundation.gestures.ForEachGestureKt
import androidx.compose.foundation.gestures.MouseWheelScrollingLogic
import androidx.compose.foundation.gestures.ScrollingLogic
import androidx.compose.foundation.relocation.BringIntoViewRequesterImpl
import androidx.compose.foundation.text.`CoreTextFieldKt$$ExternalSyntheticLambda1`
import androidx.compose.foundation.text.LegacyTextFieldState
import androidx.compose.foundation.text.input.internal.AndroidLegacyPlatformTextInputServiceAdapter
import androidx.compose.foundation.text.input.internal.CursorAnimationState
import androidx.compose.foundation.text.input.internal.LegacyTextInputMethodRequest
import androidx.compose.material3.`TextKt$$ExternalSyntheticLambda3`
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.util.VelocityTracker1D
import androidx.compose.ui.node.HitTestResultKt
import androidx.compose.ui.node.LayoutNodeDrawScope
import androidx.compose.ui.platform.CompositionLocalsKt
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupLayout
import androidx.compose.ui.window.PopupProperties
import androidx.core.os.BundleCompat
import androidx.media3.session.`MediaSessionStub$$ExternalSyntheticLambda8`
import androidx.room.util.TableInfoKt
import kotlin.collections.`AbstractMap$$ExternalSyntheticLambda0`
import kotlin.io.FileTreeWalk
import kotlin.jvm.internal.Ref
import kotlin.sequences.ConstrainedOnceSequence

// Holds several lambda bodies; classId selects which one invoke runs.
@Suppress("FunctionName", "UNCHECKED_CAST")
class SettingsScreenKtExternalSyntheticLambda34(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val fifth: Any?,
    val classId: Byte
) : Function1<Any?, Any?> {

    /**
     * Places state in second and registry in third, the slots case 1 reads them from, and tags the
     * instance with classId 1.
     */
    constructor(holder: ActivityResultLauncherHolder, registry: `ComponentActivity$activityResultRegistry$1`, key: String, contract: TableInfoKt, state: MutableState<*>) : this(holder, state, registry, key, contract, 1.toByte())

    /**
     * Places state in first and the nullable label in second, matching the else branch; classId 7
     * has no explicit case and so runs that branch.
     */
    constructor(s: String?, impl: BringIntoViewRequesterImpl, context: Context, state: UiState, model: MainViewModel) : this(state, s, impl, context, model, 7.toByte())

    /**
     * Every branch casts the slots and p1 to the types it expects, so building an instance whose
     * slot values do not fit its classId makes the casts throw ClassCastException.
     */
    override fun invoke(p1: Any?): Any? {
        return when (classId.toInt()) {
            // Adds six rows in call order, with the fourth built from
            // HomeScreenKtExternalSyntheticLambda35 and the last from
            // NarrowingKtExternalSyntheticLambda31. The integer passed to each
            // ComposableLambdaImpl is its Compose key, so each key should stay distinct and
            // unchanged. The result is Unit.
            0 -> { val state = first as UiState; val mutableState = second as MutableState<Object>; val marks = third as Marks; val status = fourth as RecorderStatus; val model = fifth as MainViewModel; val scope = p1 as SettingsGroupScope; scope.row(null, ComposableLambdaImpl(651377934, true, SettingsScreenKtExternalSyntheticLambda64(state, mutableState, 0.toByte())));scope.row(null, ComposableLambdaImpl(412351415, true, SettingsScreenKtExternalSyntheticLambda64(state, mutableState, 1.toByte())));scope.row(null, ComposableLambdaImpl(241511958, true, SettingsScreenKtExternalSyntheticLambda64(state, mutableState, 2.toByte())));scope.row(null, ComposableLambdaImpl(70672501, true, HomeScreenKtExternalSyntheticLambda35(state, marks, status, mutableState, 9.toByte())));scope.row(null, ComposableLambdaImpl(-100166956, true, SettingsScreenKtExternalSyntheticLambda64(state, mutableState, 3.toByte())));scope.row(null, ComposableLambdaImpl(-271006413, true, NarrowingKtExternalSyntheticLambda31(state, model, 9.toByte()))); Unit }
            1 -> {
                val holder = first as ActivityResultLauncherHolder
                val registry = third as `ComponentActivity$activityResultRegistry$1`
                val key = fourth as String
                val contract = fifth as TableInfoKt
                val state = second as MutableState<*>
                val scope = p1 as DisposableEffectScope
                val callback = `OnBackPressedDispatcher$OnBackPressedEventInput$$ExternalSyntheticLambda0`(state, 1.toByte())
                // Results delivered below go to currentCallback.value, which is read at delivery
                // time rather than captured once.
                val currentCallback: State<*> = callback.`f$0` as MutableState<*>
                val pendingResults = registry.pendingResults
                val rcToKey = registry.rcToKey
                val parsedPendingResults = registry.parsedPendingResults
                val keyToRc = registry.keyToRc
                // A request code is allocated only when the key has none yet, so registering the
                // same key again reuses its code. rcToKey and keyToRc are written together so each
                // stays the inverse of the other.
                if (keyToRc[key] == null) {
                    // Pick the first generated request code that is not taken yet
                    val seedFunction = `TextKt$$ExternalSyntheticLambda3`(5.toByte())
                    val codeSequence = FileTreeWalk(seedFunction, `AbstractMap$$ExternalSyntheticLambda0`(seedFunction, 3.toByte()))
                    // ConstrainedOnceSequence allows the generated codes to be iterated only once.
                    val iterator = ConstrainedOnceSequence(codeSequence).iterator()
                    var requestCode: Number
                    do {
                        if (!iterator.hasNext()) {
                            // When the sequence runs out without a free code, m is called with the
                            // message and invoke returns null, so nothing is registered.
                            `MediaSessionStub$$ExternalSyntheticLambda8`.m("Sequence contains no element matching the predicate.")
                            return null
                        }
                        requestCode = iterator.next() as Number
                    } while (rcToKey.containsKey(requestCode.toInt()))
                    val intValue = requestCode.toInt()
                    rcToKey[intValue] = key
                    keyToRc[key] = intValue
                }
                // The callback and contract for the key are replaced before any pending result is
                // delivered, so the new pair handles those results.
                registry.keyToCallback[key] = ActivityResultRegistry.CallbackAndContract(callback, contract)
                // A result that has already been parsed is removed before delivery, so it reaches
                // the callback only once.
                if (parsedPendingResults.containsKey(key)) {
                    val pending = parsedPendingResults[key]
                    parsedPendingResults.remove(key)
                    (currentCallback.value as Function1<Any?, Any?>).invoke(pending)
                }
                var pendingResult: Any? = null
                // From SDK 34 the typed getter of BundleCompat.Api33Impl is used. Older releases
                // read an untyped parcelable and keep it only when it is an ActivityResult, so any
                // other stored type counts as no result.
                if (Build.VERSION.SDK_INT >= 34) {
                    pendingResult = BundleCompat.Api33Impl.getParcelable(key, pendingResults)
                } else {
                    val resultClass = ActivityResult::class.java
                    val parcelable = pendingResults.getParcelable<Parcelable>(key)
                    if (resultClass.isInstance(parcelable)) {
                        pendingResult = parcelable
                    }
                }
                val result = pendingResult as ActivityResult?
                if (result != null) {
                    // The raw result is removed, then parsed through the contract's parseResult
                    // with its data and result code, and the parsed value goes to the current
                    // callback.
                    pendingResults.remove(key)
                    val resultCode = result.resultCode
                    val parsed = contract.parseResult(result.data, resultCode)
                    (currentCallback.value as Function1<Any?, Any?>).invoke(parsed)
                }
                // The launcher is set only after pending results are handled. The object built
                // with holder and id 1 is the branch value that invoke returns.
                holder.launcher = `ActivityResultRegistry$register$3`(registry, key, contract)
                SettingsScreenKtSettingsScreenLambda5OnDispose1(holder, 1.toByte())
            }
            2 -> {
                val wheelLogic = first as MouseWheelScrollingLogic
                val deltaHolder = second as Regex
                val axisDelta = third as Ref.FloatRef
                val scrollingLogic = fourth as ScrollingLogic
                val notLowDelta = fifth as Ref.BooleanRef
                val floatValue = p1 as Float
                var handled = false
                // When sumOrNull finds no delta, nothing is updated and the branch returns false.
                val delta = MouseWheelScrollingLogic.sumOrNull(wheelLogic.channel)
                if (delta != null) {
                    val velocityTracker = wheelLogic.velocityTracker
                    val timeMillis = delta.timeMillis
                    // The packed Long holds two floats: its high 32 bits go to the values tracker
                    // and its low 32 bits to the referenceQueue tracker, both with the same
                    // timestamp. For example, high bits of 3.0f and low bits of -1.5f add 3.0 and
                    // -1.5.
                    val value = delta.value
                    (velocityTracker.values as VelocityTracker1D)
                        .addDataPoint(Float.fromBits((value shr 32).toInt()), timeMillis)
                    (velocityTracker.referenceQueue as VelocityTracker1D)
                        .addDataPoint(Float.fromBits((value and 0xffffffffL).toInt()), timeMillis)
                    // Each call adds the new delta to the total held in deltaHolder.nativePattern,
                    // so the sum grows across calls.
                    val summedDelta = (deltaHolder.nativePattern as MouseWheelScrollingLogic.MouseWheelScrollDelta).plus(delta)
                    deltaHolder.nativePattern = summedDelta
                    // The summed delta is reversed if needed and then projected to one axis, and
                    // the result is written to axisDelta.
                    axisDelta.element = scrollingLogic.toSingleAxisDeltaFromAngle_k_4lQ0M(scrollingLogic.reverseIfNeeded_MK_Hz9U(summedDelta.value))
                    // notLowDelta is true when the gap between the new axis delta and p1 is not a
                    // low scrolling delta.
                    notLowDelta.element = !ForEachGestureKt.isLowScrollingDelta(axisDelta.element - floatValue)
                    handled = true
                }
                // Returns true only when a delta was taken and folded in.
                handled
            }
            3 -> {
                val cursorState = first as CursorAnimationState
                val mapping = second as OffsetMapping
                val value = third as TextFieldValue
                val textFieldState = fourth as LegacyTextFieldState
                val color = fifth as SolidColor
                val scope = p1 as LayoutNodeDrawScope
                // The content is drawn first, so the cursor line ends up on top of it.
                scope.drawContent()
                val canvasDrawScope = scope.canvasDrawScope
                val alpha = cursorState.`cursorAlpha$delegate`.floatValue
                // An alpha of exactly zero skips all cursor drawing.
                if (alpha != 0.0f) {
                    val selection = value.selection
                    // The selection's high 32 bits hold its start, which is mapped to the
                    // transformed text before the cursor rect is looked up.
                    val originalToTransformed = mapping.originalToTransformed((selection shr 32).toInt())
                    val layoutResult = textFieldState.layoutResult
                    val cursorRect = if (layoutResult != null) {
                        layoutResult.value.getCursorRect(originalToTransformed)
                    } else {
                        // Without a layout result the cursor rect is an empty rect at the origin.
                        Rect(0.0f, 0.0f, 0.0f, 0.0f)
                    }
                    // The width is 2 dp in pixels, floored, with a minimum of 1; at density 2.625
                    // that gives 5.25, floored to 5.
                    var strokeWidth = Math.floor(scope.toPx_0680j_4(2.0f).toDouble()).toFloat()
                    if (strokeWidth < 1.0f) {
                        strokeWidth = 1.0f
                    }
                    // Keep the whole cursor line inside the canvas horizontally
                    val left = cursorRect.left
                    val halfWidth = strokeWidth / 2.0f
                    var cursorX = left + halfWidth
                    // The canvas width comes from the high 32 bits of the packed size.
                    val maxX = Float.fromBits((canvasDrawScope.getSize_NH_jbRc() shr 32).toInt()) - halfWidth
                    if (cursorX > maxX) {
                        cursorX = maxX
                    }
                    // The line's centre is clamped to the range from halfWidth to width minus
                    // halfWidth. With width 5 and a canvas 100 wide, left 99 gives 101.5, clamped
                    // to 97.5, and left -3 gives -0.5, raised to 2.5.
                    val clampedX = if (!(cursorX < halfWidth)) cursorX else halfWidth
                    // Odd widths are centered on half pixels, even widths on whole pixels
                    val parity = strokeWidth.toInt() % 2
                    val position = clampedX.toDouble()
                    // For width 5, a centre of 97.2 snaps to 97.5; for width 4, a centre of 50.3
                    // rounds to 50.0.
                    val snappedX = if (parity == 1) {
                        Math.floor(position).toFloat() + 0.5f
                    } else {
                        Math.rint(position).toFloat()
                    }
                    val top = cursorRect.top
                    // Both ends share snappedX, packed into the high 32 bits with y in the low
                    // bits, so the line is vertical from top to bottom.
                    val start = (snappedX.toRawBits().toLong() shl 32) or (top.toRawBits().toLong() and 0xffffffffL)
                    val bottom = cursorRect.bottom
                    val end = (snappedX.toRawBits().toLong() shl 32) or (bottom.toRawBits().toLong() and 0xffffffffL)
                    val canvas = canvasDrawScope.drawParams.canvas
                    var strokePaint = canvasDrawScope.strokePaint
                    // The stroke paint is created and set to style 1 only once, then cached on
                    // canvasDrawScope for later draws.
                    if (strokePaint == null) {
                        strokePaint = ColorKt.Paint()
                        strokePaint.setStyle_k9PVt8s(1)
                        canvasDrawScope.strokePaint = strokePaint
                    }
                    val internalPaint = strokePaint.internalPaint
                    // Colour and alpha are applied on every draw. The checks below call a setter
                    // only when the cached paint differs from the value needed.
                    color.applyTo_Pq9zytI(alpha, canvasDrawScope.getSize_NH_jbRc(), strokePaint)
                    if (strokePaint.internalColorFilter != null) {
                        strokePaint.setColorFilter(null)
                    }
                    if (strokePaint._blendMode != 3) {
                        strokePaint.setBlendMode_s9anfk8(3)
                    }
                    if (internalPaint.strokeWidth != strokeWidth) {
                        strokePaint.setStrokeWidth(strokeWidth)
                    }
                    if (internalPaint.strokeMiter != 4.0f) {
                        internalPaint.strokeMiter = 4.0f
                    }
                    if (strokePaint.getStrokeCap_KaPHkGw() != 0) {
                        strokePaint.setStrokeCap_BeK7IIE(0)
                    }
                    if (strokePaint.getStrokeJoin_LxFBmk8() != 0) {
                        strokePaint.setStrokeJoin_Ww9F2mQ(0)
                    }
                    if (strokePaint.pathEffect != null) {
                        strokePaint.setPathEffect(null)
                    }
                    if (!internalPaint.isFilterBitmap) {
                        strokePaint.setFilterQuality_vDHp3xo(1)
                    }
                    // The line is drawn with the paint just prepared.
                    canvas.drawLine_Wko1d7g(start, end, strokePaint)
                }
                Unit
            }
            4 -> {
                val value = first as TextFieldValue
                val service = second as AndroidLegacyPlatformTextInputServiceAdapter
                val options = third as ImeOptions
                val onEditCommand = fourth as TrashScreenKtExternalSyntheticLambda0
                val onImeAction = fifth as `CoreTextFieldKt$$ExternalSyntheticLambda1`
                val request = p1 as LegacyTextInputMethodRequest
                val textInputModifierNode = service.textInputModifierNode
                request.state = value
                request.imeOptions = options
                request.onEditCommand = onEditCommand
                request.onImeActionPerformed = onImeAction
                // When textInputModifierNode is null, the text field state, selection manager and
                // view configuration on the request are all left null.
                request.legacyTextFieldState = textInputModifierNode?.legacyTextFieldState
                request.textFieldSelectionManager = textInputModifierNode?.textFieldSelectionManager
                var configuration: ViewConfiguration? = null
                if (textInputModifierNode != null) {
                    // The view configuration is read from the node's LocalViewConfiguration
                    // composition local, and only when a node exists.
                    configuration = HitTestResultKt.currentValueOf(textInputModifierNode, CompositionLocalsKt.LocalViewConfiguration) as ViewConfiguration?
                }
                request.viewConfiguration = configuration
                Unit
            }
            5 -> {
                val layout = first as PopupLayout
                val function = second as Function0<*>
                val properties = third as PopupProperties
                val tag = fourth as String
                val direction = fifth as LayoutDirection
                val scope = p1 as DisposableEffectScope
                // The layout is added to the window manager before its parameters are updated. The
                // object with id 11 built around the layout is returned as the branch value.
                layout.windowManager.addView(layout, layout.params)
                layout.updateParameters(function, properties, tag, direction)
                SettingsScreenKtSettingsScreenLambda5OnDispose1(layout, 11.toByte())
            }
            6 -> {
                val onResult = first as Function1<Any?, Any?>
                val activity = second as Activity?
                val lastRequestTime = third as LongArray
                val openSettings = fourth as Function1<Any?, Any?>
                val context = fifth as Context?
                val map = p1 as Map<*, *>
                // An empty map is ignored entirely, and onResult is not called.
                if (!map.isEmpty()) {
                    onResult.invoke(map)
                    val denied = LinkedHashMap<Any?, Any?>()
                    for (entry in map.entries) {
                        // Each map value is cast to Boolean, and only entries holding false are
                        // kept as denied.
                        if (!(entry.value as Boolean)) {
                            denied[entry.key] = entry.value
                        }
                    }
                    val deniedPermissions = denied.keys
                    // The follow-up runs only when at least one permission was denied and an
                    // activity is present.
                    if (!deniedPermissions.isEmpty() && activity != null) {
                        // A rationale means Android still shows its dialog, so nothing else to do
                        if (deniedPermissions.any { activity.shouldShowRequestPermissionRationale(it as String) }) {
                            return Unit
                        }
                        // An answer this fast means no dialog was shown at all
                        if (SystemClock.elapsedRealtime() - lastRequestTime[0] < 500L) {
                            Log.i(
                                "JemRec",
                                "permissions: Android no longer asks for " + deniedPermissions.joinToString() + "; opening settings"
                            )
                            // openSettings receives the context, which may be null.
                            openSettings.invoke(context)
                        }
                    }
                }
                Unit
            }
            else -> { val label = second as String?; val impl = third as BringIntoViewRequesterImpl; val context = fourth as Context; val state = first as UiState; val model = fifth as MainViewModel; val scope = p1 as SettingsGroupScope; if (label != null) { scope.row(null, ComposableLambdaImpl(-1770505808, true, HeaderPartsKtExternalSyntheticLambda5(label, impl, context, 14.toByte())));  }; scope.row(null, ComposableLambdaImpl(1560040107, true, NarrowingKtExternalSyntheticLambda31(state, model, 7.toByte())));scope.row(null, ComposableLambdaImpl(1321013588, true, MainScreenKtExternalSyntheticLambda6(model, 3.toByte()))); Unit }
        }
    }
}

/*
 * Holds up to four captured values plus an id, and runs one of six unrelated one-argument bodies,
 * casting the captures and the argument to whatever that body needs. Ids 0 and 5 add rows to a
 * settings group. Id 1 advances an infinite transition by one frame. Ids 2 and 3 step scroll
 * animations, and id 4 starts a text input session. Each branch reads its captures by position, so
 * the constructor order must match the casts in the branch its id selects.
 */
package com.lormevan.jemrec.ui

import androidx.compose.animation.core.AnimationScope
import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.ArcSplineKt
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.foundation.gestures.ForEachGestureKt
import androidx.compose.foundation.gestures.MouseWheelScrollingLogic
import androidx.compose.foundation.gestures.`ScrollingLogic$doFlingAnimation$2$reverseScope$1`
import androidx.compose.foundation.gestures.`ScrollingLogic$nestedScrollScope$1`
import androidx.compose.foundation.text.`CoreTextFieldKt$CoreTextField$lambda$18$0$$inlined$onDispose$1`
import androidx.compose.foundation.text.LegacyTextFieldState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TextInputService
import androidx.compose.ui.text.input.TextInputSession
import com.lormevan.jemrec.capture.CallRules
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

// Shared body for several captured lambdas; id picks which one runs.
class SettingsScreenLambda15(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val id: Byte
) : (Any?) -> Any {

    /**
     * Stores answerState second and model third, the reverse of the parameter order, because the
     * else branch reached by id 5 reads second as the answer state and third as the model.
     */
    constructor(
        state: UiState,
        model: MainViewModel,
        answerState: MutableState<*>,
        dialogState: MutableState<*>
    ) : this(state, answerState, model, dialogState, 5)

    override fun invoke(o: Any?): Any {
        when (id.toInt()) {
            // Adds one row per chosen call rule, in list order and keyed by chosen.key, then one
            // unkeyed trailing row that receives function. An empty rule list leaves only the
            // trailing row.
            0 -> {
                val state = first as UiState
                val feedback = second as HapticFeedback
                val model = third as MainViewModel
                val function = fourth as Function0<*>
                val scope = o as SettingsGroupScope
                for (chosen in state.ruleChosen as List<CallRules.Chosen>) {
                    val key = chosen.key
                    val ruleRow = SettingsScreenLambda71(chosen, feedback, model)
                    scope.row(key, ComposableLambdaImpl(-1685922655, true, ruleRow))
                }
                val lastRow = HomeScreenLambda1(function, 4)
                scope.row(null, ComposableLambdaImpl(-743259562, true, lastRow))
                return Unit
            }
            1 -> {
                val state = first as MutableState<*>
                val transition = second as InfiniteTransition
                val scaleRef = third as Ref.FloatRef
                val scope = fourth as CoroutineScope
                val frameTimeNanos = o as Long
                // The argument o is the frame time in nanoseconds, but a play time held in state,
                // when present, replaces it for computing progress.
                val playTimeState = state.value as State<*>?
                val playTimeNanos =
                    if (playTimeState != null) (playTimeState.value as Number).toLong() else frameTimeNanos
                val startTimeNanos = transition.startTimeNanos
                val animations = transition._animations
                // Restart all animations on the first frame or when the duration scale changed.
                if (startTimeNanos == Long.MIN_VALUE ||
                    scaleRef.element != ArcSplineKt.getDurationScale(scope.coroutineContext)
                ) {
                    // Resetting the start time and flagging every animation makes each one take a
                    // fresh offset on its next processed frame. The current scale is then cached,
                    // so this check fires again only when the scale changes.
                    transition.startTimeNanos = frameTimeNanos
                    val content = animations.content
                    val size = animations.size
                    for (index in 0 until size) {
                        (content[index] as InfiniteTransition.TransitionAnimationState<*, *>).startOnTheNextFrame = true
                    }
                    scaleRef.element = ArcSplineKt.getDurationScale(scope.coroutineContext)
                }
                val durationScale = scaleRef.element
                if (durationScale == 0.0f) {
                    // Animations are disabled: jump straight to the target values.
                    val content = animations.content
                    val size = animations.size
                    for (index in 0 until size) {
                        val animationState = content[index] as InfiniteTransition.TransitionAnimationState<Any?, *>
                        val targetValue = animationState.animation.mutableTargetValue
                        animationState.`value$delegate`.value = targetValue
                        // Flagged so that if the scale later becomes nonzero, each animation
                        // restarts from a fresh offset instead of jumping ahead.
                        animationState.startOnTheNextFrame = true
                    }
                } else {
                    // Play time is stretched by the duration scale. For example, a play time
                    // 2,000,000,000 ns after start with scale 2.0 gives 1,000,000,000 ns, so the
                    // animations run at half speed.
                    val scaledPlayTime = ((playTimeNanos - transition.startTimeNanos) / durationScale).toLong()
                    val content = animations.content
                    val size = animations.size
                    var allFinished = true
                    for (index in 0 until size) {
                        val animationState = content[index] as InfiniteTransition.TransitionAnimationState<Any?, *>
                        var isFinished = animationState.isFinished
                        if (!isFinished) {
                            animationState.`this$0`.`refreshChildNeeded$delegate`.value = false
                            if (animationState.startOnTheNextFrame) {
                                animationState.startOnTheNextFrame = false
                                // The first frame after a restart records the current scaled time
                                // as this animation's offset, so its elapsed time starts at 0.
                                animationState.playTimeNanosOffset = scaledPlayTime
                            }
                            val elapsed = scaledPlayTime - animationState.playTimeNanosOffset
                            val currentValue = animationState.animation.getValueFromNanos(elapsed)
                            animationState.`value$delegate`.value = currentValue
                            isFinished = animationState.animation.isFinishedFromNanos(elapsed)
                            animationState.isFinished = isFinished
                        }
                        if (!isFinished) {
                            allFinished = false
                        }
                    }
                    // The transition stays running while any animation is unfinished. With no
                    // animations, allFinished stays true and running is set to false.
                    transition.`isRunning$delegate`.value = !allFinished
                }
                return Unit
            }
            2 -> {
                val previousValue = first as Ref.FloatRef
                val reverseScope = second as `ScrollingLogic$doFlingAnimation$2$reverseScope$1`
                val velocity = third as Ref.FloatRef
                val scope = o as AnimationScope<Any?, AnimationVector>
                val delta = (scope.`value$delegate`.value as Number).toFloat() - previousValue.element
                val consumed = reverseScope.scrollBy(delta)
                // The last value and the current velocity are recorded before the stop check, so
                // both hold the final frame's numbers even after a cancel.
                previousValue.element = (scope.`value$delegate`.value as Number).toFloat()
                velocity.element =
                    (scope.typeConverter.convertFromVector.invoke(scope.velocityVector) as Number).toFloat()
                // Stop the fling once the scroll can no longer consume the delta.
                if (Math.abs(delta - consumed) > 0.5f) {
                    scope.`isRunning$delegate`.value = false
                    scope.onCancel.invoke()
                }
                return Unit
            }
            3 -> {
                val offset = first as Ref.FloatRef
                val logic = second as MouseWheelScrollingLogic
                val nestedScope = third as `ScrollingLogic$nestedScrollScope$1`
                val shouldStop = fourth as SettingsScreenLambda34
                val scope = o as AnimationScope<*, *>
                val valueState = scope.`value$delegate`
                val onCancel = scope.onCancel
                val runningState = scope.`isRunning$delegate`
                val delta = (valueState.value as Number).toFloat() - offset.element
                // A delta that isLowScrollingDelta accepts is neither dispatched nor added to
                // offset, so it carries over into the next frame's delta.
                if (!ForEachGestureKt.isLowScrollingDelta(delta)) {
                    // If the nested scroll leaves a remainder that is not low, the animation stops
                    // at once and offset is not advanced for this frame.
                    if (!ForEachGestureKt.isLowScrollingDelta(delta - logic.dispatchMouseWheelScroll(nestedScope, delta))) {
                        runningState.value = false
                        onCancel.invoke()
                        return Unit
                    }
                    offset.element += delta
                }
                // The accumulated offset goes to the stop predicate, and a true result ends the
                // animation.
                if (shouldStop.invoke(offset.element) as Boolean) {
                    runningState.value = false
                    onCancel.invoke()
                }
                return Unit
            }
            4 -> {
                val state = first as LegacyTextFieldState
                val service = second as TextInputService
                val value = third as TextFieldValue
                val options = fourth as ImeOptions
                // Input starts only while the field has focus. Without focus nothing is started,
                // but a dispose object is still returned.
                if (state.hasFocus) {
                    val processor = state.processor
                    val onValueChange = state.onValueChange
                    val onImeActionPerformed = state.onImeActionPerformed
                    // Holds the session so the edit callback can reach it once started.
                    val sessionHolder = Regex()
                    // The edit-command callback is built before the session exists, which is why
                    // it receives the holder rather than the session itself.
                    val onEditCommand = TrashScreenLambda0(processor, onValueChange, sessionHolder, 8)
                    val platformTextInputService = service.platformTextInputService
                    // The platform input is started first. The resulting session is then recorded
                    // on the service, in the holder and on the field state.
                    platformTextInputService.startInput(value, options, onEditCommand, onImeActionPerformed)
                    val session = TextInputSession(service, platformTextInputService)
                    service._currentInputSession.set(session)
                    sessionHolder.nativePattern = session
                    state.inputSession = session
                }
                // This object is returned whether or not a session was started.
                return `CoreTextFieldKt$CoreTextField$lambda$18$0$$inlined$onDispose$1`()
            }
            else -> {
                val state = first as UiState
                val model = third as MainViewModel
                val answerState = second as MutableState<*>
                val dialogState = fourth as MutableState<*>
                val scope = o as SettingsGroupScope
                val answerRow = SettingsScreenLambda79(state, model, answerState, 1)
                // The answer row is always added first and receives the UI state, the model and
                // the answer state.
                scope.row(null, ComposableLambdaImpl(1399194254, true, answerRow))
                val answer = answerState.value as AnswerUi
                val pausedUntil = answer.pausedUntil
                // The paused row appears only when answering is enabled and pausedUntil is set. A
                // pause time on a disabled answer adds nothing.
                if ((if (pausedUntil == null || !answer.enabled) null else pausedUntil) != null) {
                    val pausedRow = SettingsScreenLambda28(dialogState, 4)
                    scope.row(null, ComposableLambdaImpl(898158931, true, pausedRow))
                }
                return Unit
            }
        }
    }
}

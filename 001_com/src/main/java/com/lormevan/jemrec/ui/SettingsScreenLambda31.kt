/*
 * Runs one of three receiver-taking blocks, chosen by classId: filling a SettingsGroupScope with
 * five rows, placing a Box's measured children, or filling a group with four rows. The six untyped
 * fields are reused by every branch, and each branch casts them back to the types it expects, so a
 * field's name does not describe what it holds. The secondary constructor stores its arguments in
 * a shuffled order and fixes classId to 2, so only the last branch reads values built that way.
 * Each row's content is wrapped in a ComposableLambdaImpl with a fixed integer key, and rows
 * appear in the order they are added.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.BoxMeasurePolicy
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import kotlin.jvm.internal.Ref

/** Fills settings groups with rows, or places a Box's children; [classId] picks which one runs. */
class SettingsScreenLambda31(
    @JvmField val state: Any?,
    @JvmField val clickSuppressionAlphaState: Any?,
    @JvmField val changes: Any?,
    @JvmField val viewModel: Any?,
    @JvmField val requestPermissionLauncher: Any?,
    @JvmField val settings: Any?,
    @JvmField val classId: Byte,
) : Function1<Any?, Unit> {

    /**
     * The mapping is state to UiState, clickSuppressionAlphaState to function, changes to
     * feedback, viewModel to model, requestPermissionLauncher to sharedState, and settings to
     * secondState.
     */
    constructor(
        model: MainViewModel,
        state: UiState,
        sharedState: MutableState<*>,
        function: Function0<*>,
        secondState: MutableState<*>,
        feedback: HapticFeedback,
    ) : this(state, function, feedback, model, sharedState, secondState, 2)

    override operator fun invoke(receiver: Any?) {
        when (classId.toInt()) {
            0 -> {
                // These casts rely on the primary constructor having received values in this exact
                // order. A mismatched value throws ClassCastException.
                val uiState = state as UiState
                val marks = clickSuppressionAlphaState as Marks
                val status = changes as RecorderStatus
                val model = viewModel as MainViewModel
                val thirdRowState = requestPermissionLauncher as MutableState<*>
                val fifthRowState = settings as MutableState<*>
                val scope = receiver as SettingsGroupScope
                // Reordering these calls reorders the visible rows. The integer keys passed to
                // each ComposableLambdaImpl should stay fixed per row.
                scope.row(null, ComposableLambdaImpl(671014887, true, SettingsScreenLambda75(uiState, marks, status, model, 0.toByte())))
                scope.row(null, ComposableLambdaImpl(1359033552, true, NarrowingLambda31(uiState, model, 11.toByte())))
                scope.row(null, ComposableLambdaImpl(1609134831, true, HomeScreenLambda35(marks, status, model, thirdRowState, 10.toByte())))
                scope.row(null, ComposableLambdaImpl(1859236110, true, SettingsScreenLambda75(uiState, marks, status, model, 1.toByte())))
                scope.row(null, ComposableLambdaImpl(2109337389, true, SettingsScreenLambda79(uiState, model, fifthRowState, 0.toByte())))
            }
            1 -> {
                val placeables = state as Array<Placeable>
                val measurables = clickSuppressionAlphaState as List<*>
                val measureScope = changes as MeasureScope
                // Width and height are read through IntRef.element at placement time, so the
                // latest values stored in the refs are used.
                val boxWidth = viewModel as Ref.IntRef
                val boxHeight = requestPermissionLauncher as Ref.IntRef
                val policy = settings as BoxMeasurePolicy
                val placementScope = receiver as Placeable.PlacementScope
                val length = placeables.size
                var i = 0
                var measurableIndex = 0
                // Each placeable is placed using the measurable at the same index. The measurables
                // list must be at least as long as the placeables array. For example, 3 placeables
                // use measurables 0, 1 and 2.
                while (i < length) {
                    val placeable = placeables[i]
                    BoxKt.placeInBox(
                        placementScope, placeable, measurables[measurableIndex] as Measurable, measureScope.layoutDirection,
                        boxWidth.element, boxHeight.element, policy.alignment
                    )
                    // Both counters advance together, so measurableIndex always equals i.
                    i++
                    measurableIndex++
                }
            }
            else -> {
                // These casts follow the secondary constructor's field mapping. This branch also
                // runs for any classId other than 0 and 1.
                val model = viewModel as MainViewModel
                val uiState = state as UiState
                val sharedState = requestPermissionLauncher as MutableState<*>
                val function = clickSuppressionAlphaState as Function0<*>
                val secondState = settings as MutableState<*>
                val feedback = changes as HapticFeedback
                val scope = receiver as SettingsGroupScope
                // UiState and sharedState go to the first three rows, and the last row gets only
                // the haptic feedback and the model.
                scope.row(null, ComposableLambdaImpl(1674382133, true, SettingsScreenLambda79(model, uiState, sharedState)))
                scope.row(null, ComposableLambdaImpl(-939424162, true, HomeScreenLambda35(function, secondState, uiState, sharedState)))
                scope.row(null, ComposableLambdaImpl(231784509, true, HeaderPartsLambda5(secondState, uiState, sharedState, 12.toByte())))
                scope.row(null, ComposableLambdaImpl(1402993180, true, HomeScreenLambda11(feedback, model, 1.toByte())))
            }
        }
    }
}

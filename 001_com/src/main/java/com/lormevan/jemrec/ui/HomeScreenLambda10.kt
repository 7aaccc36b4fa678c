/*
 * Packs the arguments of one of three composables into nine fields, so the same class can
 * re-invoke HomeScreen, a tri-state checkbox or a slider with the values it was built with. Each
 * public constructor places its arguments into the generic slots in a fixed order and sets
 * classId. invoke reads the slots back in that order and casts them, so a constructor and the
 * branch with the same id must change together. Every branch ORs the captured changedFlags with 1
 * before passing them on.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.interaction.MutableInteractionSourceImpl
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CardKt
import androidx.compose.material3.CheckboxColors
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderKt
import androidx.compose.material3.SliderState
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.state.ToggleableState
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

/** Recomposition lambda for the home screen, a tri-state checkbox or a slider, chosen by [classId]. */
internal class HomeScreenLambda10 private constructor(
    private val state: Any,
    private val second: Any,
    private val third: Any,
    private val fourth: Any,
    private val modifier: Modifier,
    private val fifth: Any,
    private val flag: Boolean,
    private val changedFlags: Int,
    private val classId: Byte
) : Function2<Any?, Any?, Any?> {
    /**
     * Slider variant, class id 2: colors goes to second, interactionSource to third, firstSlot to
     * fourth and secondSlot to fifth, and invoke's else branch reads them in that layout.
     */
    constructor(
        state: SliderState,
        modifier: Modifier,
        flag: Boolean,
        colors: SliderColors,
        interactionSource: MutableInteractionSourceImpl,
        firstSlot: ComposableLambdaImpl,
        secondSlot: ComposableLambdaImpl,
        changedFlags: Int
    ) : this(
        state,
        colors,
        interactionSource,
        firstSlot,
        modifier,
        secondSlot,
        flag,
        changedFlags,
        2
    )
    /**
     * Checkbox variant, class id 1: stroke lands in second and function in third, the reverse of
     * the parameter order, and colors goes to fifth.
     */
    constructor(
        state: ToggleableState,
        function: Function0<*>,
        stroke: Stroke,
        secondStroke: Stroke,
        modifier: Modifier,
        flag: Boolean,
        colors: CheckboxColors,
        changedFlags: Int
    ) : this(
        state,
        stroke,
        function,
        secondStroke,
        modifier,
        colors,
        flag,
        changedFlags,
        1
    )
    /**
     * HomeScreen variant, class id 0: model goes to second, function to third, listState to fourth
     * and function1 to fifth, matching the reads in branch 0.
     */
    constructor(
        state: UiState,
        model: MainViewModel,
        function: Function0<*>,
        listState: LazyListState,
        modifier: Modifier,
        function1: Function1<*, *>,
        flag: Boolean,
        changedFlags: Int
    ) : this(
        state,
        model,
        function,
        listState,
        modifier,
        function1,
        flag,
        changedFlags,
        0
    )
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (classId.toInt()) {
            0 -> {
                val uiState = state as UiState
                val mainViewModel = second as MainViewModel
                val function0 = third as Function0<*>
                val lazyListState = fourth as LazyListState
                val function1 = fifth as Function1<*, *>
                val composer = p1 as GapComposer
                p2 as Int
                // Setting the low bit keeps every other bit captured at construction; for example,
                // changedFlags = 6 becomes 7, and 1 stays 1.
                val updateChangedFlags = Updater.updateChangedFlags(changedFlags or 1)
                HomeScreen(
                    uiState,
                    mainViewModel,
                    function0,
                    lazyListState,
                    modifier,
                    function1,
                    flag,
                    composer,
                    updateChangedFlags
                )
                return Unit
            }
            1 -> {
                val toggleableState = state as ToggleableState
                val function0 = third as Function0<*>
                // These reads mirror the checkbox constructor, where second holds the first Stroke
                // and third the callback. Swapping these casts would throw ClassCastException.
                val stroke = second as Stroke
                val secondStroke = fourth as Stroke
                val colors = fifth as CheckboxColors
                val composer = p1 as GapComposer
                p2 as Int
                val updateChangedFlags2 = Updater.updateChangedFlags(changedFlags or 1)
                CardKt.TriStateCheckbox(
                    toggleableState,
                    function0,
                    stroke,
                    secondStroke,
                    modifier,
                    flag,
                    colors,
                    composer,
                    updateChangedFlags2
                )
                return Unit
            }
            else -> {
                val sliderState = state as SliderState
                val sliderColors = second as SliderColors
                val interactionSource = third as MutableInteractionSourceImpl
                val firstSlot = fourth as ComposableLambdaImpl
                val secondSlot = fifth as ComposableLambdaImpl
                val composer = p1 as GapComposer
                p2 as Int
                val updateChangedFlags = Updater.updateChangedFlags(changedFlags or 1)
                SliderKt.Slider(
                    sliderState,
                    modifier,
                    flag,
                    sliderColors,
                    interactionSource,
                    firstSlot,
                    secondSlot,
                    composer,
                    updateChangedFlags
                )
                return Unit
            }
        }
    }
}

/*
 * Wraps one of four composable calls as a two-argument function that re-runs the call with
 * arguments captured at construction. classId picks the target in dispatch: 0 and 1 call
 * HapticsKt.CallsScreen, 2 calls HomeScreenKt.HomeScreen, and any other value calls
 * HomeScreenKt.IconFilterChip. first, second and third hold that target's arguments in order, and
 * flag and changed are passed to every target.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

class CallsScreenDispatchLambda private constructor(
    val classId: Byte,
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val flag: Boolean,
    val changed: Int,
) : Function2<Any?, Any?, Any?> {

    /**
     * Screen form: stores state, model and modifier as first to third, so classId must be 0, 1 or
     * 2 for the casts in dispatch to hold.
     */
    constructor(
        state: UiState,
        model: MainViewModel,
        modifier: Modifier,
        flag: Boolean,
        changed: Int,
        classId: Byte,
    ) : this(classId, state, model, modifier, flag, changed)

    /**
     * Chip form: always uses classId 3, which reaches the else branch of dispatch.
     */
    constructor(
        flag: Boolean,
        icon: ImageVector,
        label: String,
        onClick: () -> Unit,
        changed: Int,
    ) : this(3, icon, label, onClick, flag, changed)

    /**
     * The first argument must be a GapComposer; the second is ignored, and Unit is always
     * returned.
     */
    override fun invoke(p0: Any?, p1: Any?): Any? {
        dispatch(p0)
        return Unit
    }

    private fun dispatch(p0: Any?) {
        when (classId.toInt()) {
            0 -> {
                val state = first as UiState
                val model = second as MainViewModel
                val modifier = third as Modifier
                val composer = p0 as GapComposer
                // Bit 0 is set in the stored changed value before Updater.updateChangedFlags
                // derives the flags for this call.
                val changedFlags = Updater.updateChangedFlags(changed or 0x1)
                HapticsKt.CallsScreen(state, model, modifier, flag, composer, changedFlags)
                return
            }

            1 -> {
                val state = first as UiState
                val model = second as MainViewModel
                val modifier = third as Modifier
                val composer = p0 as GapComposer
                val changedFlags = Updater.updateChangedFlags(changed or 0x1)
                HapticsKt.CallsScreen(state, model, modifier, flag, composer, changedFlags)
                return
            }

            2 -> {
                val state = first as UiState
                val model = second as MainViewModel
                val modifier = third as Modifier
                val composer = p0 as GapComposer
                val changedFlags = Updater.updateChangedFlags(changed or 0x1)
                HomeScreenKt.HomeScreen(state, model, modifier, flag, composer, changedFlags)
                return
            }

            else -> {
                val icon = first as ImageVector
                val label = second as String
                val onClick = third as Function0<*>
                val composer = p0 as GapComposer
                val changedFlags = Updater.updateChangedFlags(changed or 0x1)
                HomeScreenKt.IconFilterChip(flag, icon, label, onClick, composer, changedFlags)
                return
            }
        }
    }
}

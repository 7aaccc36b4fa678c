/*
 * Keeps the arguments of one CallsScreen call so it can be run again. It ignores the changed
 * argument and passes flags with bit 1 set through updateChangedFlags.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

/** Recomposes [CallsScreen] with the arguments it was last composed with. */
class CallsScreenReport(
    val state: UiState,
    val vm: MainViewModel,
    val action: () -> Unit,
    val listState: LazyListState,
    val modifier: Modifier,
    val enabled: Boolean,
    val flags: Int
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, changed: Int) {
        CallsScreen(state, vm, action, listState, modifier, enabled, composer, updateChangedFlags(flags or 1))
    }
}

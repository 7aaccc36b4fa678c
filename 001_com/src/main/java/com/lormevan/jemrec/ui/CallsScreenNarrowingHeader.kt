/*
 * Composes the sticky header, showing narrowed calls against all calls, e.g. 3 of 12. The
 * showAllCalls reference is remembered and rebuilt only for a different vm instance, so the
 * callback stays stable. revealState is read inside this item, so its changes recompose here.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

/**
 * The calls-mode narrowing header, shown as a sticky item with how many of all calls the narrowing keeps; its
 * "show all" action is [MainViewModel.showAllCalls].
 */
class CallsScreenNarrowingHeader(
    val narrowedCalls: List<*>,
    val state: UiState,
    val vm: MainViewModel,
    val narrowing: ListNarrowing,
    val focusable: Boolean,
    val focusRequester: FocusRequester,
    val revealState: State<Boolean>
) : (LazyItemScope, Int, Composer, Int) -> Unit {

    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // Only bits 128 and 1 are checked; scope and index never matter to this header.
        if (composer.shouldExecute((changed and 129) != 128, changed and 1)) {
            val shown = narrowedCalls.size
            val total = state.calls.size
            val invalid = composer.changedInstance(vm)
            var showAll = composer.rememberedValue()
            if (invalid || showAll === Composer.Empty) {
                showAll = vm::showAllCalls
                composer.updateRememberedValue(showAll)
            }
            val revealed = revealState.value
            @Suppress("UNCHECKED_CAST")
            NarrowingHeader(narrowing, shown, total, showAll as () -> Unit, focusable, true, true, revealed,
                focusRequester, null, composer, 1769472, 512)
        } else {
            composer.skipToGroupEnd()
        }
    }
}

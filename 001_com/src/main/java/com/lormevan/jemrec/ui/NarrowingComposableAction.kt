/*
 * Captures a search query, its change callback and a focus requester, and renders ListSearchField
 * with them whenever invoked as a composable.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

private class NarrowingComposableAction(
    private val query: String,
    private val onQueryChange: (String) -> Unit,
    private val focusRequester: FocusRequester,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ListSearchField(query, onQueryChange, focusRequester)
    }
}

/*
 * Renders ListSearchField as animated content with a fixed query and focus requester, sending text
 * edits to one of two MainViewModel setters chosen by focusOn.
 */
package com.lormevan.jemrec.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

internal class SearchFieldLambda(
    private val query: String,
    private val focusOn: Boolean,
    private val model: MainViewModel,
    private val requester: FocusRequester,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        // The flag decides whether typing updates the calls query or the general query.
        val onQueryChange =
            if (focusOn) remember(model) { model::setCallsQuery } else remember(model) { model::setQuery }
        ListSearchField(
            query,
            onQueryChange,
            requester,
        )
    }
}

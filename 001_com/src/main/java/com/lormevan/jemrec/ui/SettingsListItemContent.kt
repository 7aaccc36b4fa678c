/*
 * Runs one lazy list item by calling its interval's content with the item scope, the index local
 * to that interval and the current composer.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListItemProviderImpl
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import kotlin.Unit

class SettingsListItemContent(
    private val provider: LazyListItemProviderImpl,
    private val index: Int
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // For index 7 in an interval starting at 5, the content gets 2.
        val interval = provider.intervalContent.intervals[index]
        @Suppress("UNCHECKED_CAST")
        (interval.value.content as (LazyItemScope, Int, Composer, Int) -> Unit)(
            provider.itemScope,
            index - interval.startIndex,
            currentComposer,
            0
        )
    }
}

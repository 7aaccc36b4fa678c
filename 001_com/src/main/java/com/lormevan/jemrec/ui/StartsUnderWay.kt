package com.lormevan.jemrec.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import java.util.concurrent.atomic.AtomicInteger

// Counts the starts under way and keeps the UI state flag raised while any of them is running.
class StartsUnderWay(
    private val subscription: MutableStateFlow<UiState>
) {
    private val subscribers = AtomicInteger(0)

    fun begin() {
        subscribers.incrementAndGet()
        subscription.update { it.copy(starting = true) }
    }

    fun end() {
        subscribers.decrementAndGet()
        // The flag follows the count, so overlapping starts keep it raised until the last one
        // ends.
        subscription.update { it.copy(starting = subscribers.get() > 0) }
    }
}

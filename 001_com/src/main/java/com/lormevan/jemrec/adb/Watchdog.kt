package com.lormevan.jemrec.adb

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs [block], and if it has not returned within [timeoutMs], calls [onTimeout].
 * The timer is cancelled once the block returns or throws.
 */
suspend fun <T> watched(block: () -> T, timeoutMs: Long, onTimeout: () -> Unit): T = coroutineScope {
    // NonCancellable detaches the timer from this scope, so returning does not wait out the delay.
    // IO lets it fire while block blocks.
    val watchdog = launch(NonCancellable + Dispatchers.IO) {
        delay(timeoutMs)
        onTimeout()
    }
    try {
        block()
    } finally {
        withContext(NonCancellable) { watchdog.cancel() }
    }
}

package com.lormevan.jemrec.adb

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs [block], and if it has not returned within [timeoutMs], calls [watchdog].
 * The timer is cancelled once the block returns or throws.
 */
suspend fun <T> watched(timeoutMs: Long, watchdog: () -> Unit, block: () -> T): T = coroutineScope {
    // NonCancellable detaches the timer from this scope, so returning does not wait out the delay.
    // IO lets it fire while block blocks.
    val timer = launch(NonCancellable + Dispatchers.IO) {
        delay(timeoutMs)
        watchdog()
    }
    try {
        block()
    } finally {
        withContext(NonCancellable) { timer.cancel() }
    }
}

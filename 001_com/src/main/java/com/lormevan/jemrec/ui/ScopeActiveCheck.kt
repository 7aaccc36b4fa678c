package com.lormevan.jemrec.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

// Tells a long-running decode whether its coroutine is still wanted.
class ScopeActiveCheck(private val scope: CoroutineScope) : () -> Boolean {
    /**
     * Reads isActive on every call, so a cancel is seen in the middle of a decode.
     */
    override fun invoke(): Boolean {
        return scope.isActive
    }
}

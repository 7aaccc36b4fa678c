/*
 * Supplies the current wall-clock time in milliseconds as a callable function.
 */
package com.lormevan.jemrec.ui

private object CurrentTimeMillis : () -> Long { override fun invoke() = System.currentTimeMillis() }

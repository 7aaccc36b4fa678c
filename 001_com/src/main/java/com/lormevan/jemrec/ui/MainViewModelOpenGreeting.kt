/*
 * Suspends until the greeting holder first holds a non-null value, then returns that value.
 */
package com.lormevan.jemrec.ui

import com.lormevan.jemrec.answering.Greeting

import kotlinx.coroutines.flow.first

internal class MainViewModelOpenGreeting {

    suspend fun run(): Any? = Greeting.holder.first { it != null }
}

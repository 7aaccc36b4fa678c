/*
 * Wraps a no-argument function and calls it exactly once on every invoke. The id byte only changes
 * the return value: ids 1 and 2 return true, and every other id returns Unit.
 */
package com.lormevan.jemrec.ui

// Shared body for several captured lambdas; id picks which one runs.
class SettingsScreenLambda103(
    val function: Function0<*>,
    val id: Byte
) : () -> Any {

    override fun invoke(): Any {
        when (id.toInt()) {
            0 -> {
                function.invoke()
                return Unit
            }
            1 -> function.invoke()
            2 -> function.invoke()
            else -> {
                function.invoke()
                return Unit
            }
        }
        // Variants 1 and 2 report the event as handled.
        return true
    }
}

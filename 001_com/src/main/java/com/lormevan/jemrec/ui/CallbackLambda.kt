package com.lormevan.jemrec.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density

/**
 * Lets a no-argument [function] be used where a one-argument callback is expected.
 * [kind] selects the expected argument type and what is returned.
 */
class CallbackLambda(val function: Function0<*>, val kind: Byte) : Function1<Any?, Any?> {

    override fun invoke(argument: Any?): Any? {
        val unit = Unit
        when (kind.toInt()) {
            0 -> {
                // The argument is cast only to check its type; a non-Boolean throws
                // ClassCastException and the function is not run.
                argument as Boolean
                function.invoke()
                return unit
            }
            1 -> {
                argument as Density
                // The function's result must be an Offset, or this cast throws.
                return function.invoke() as Offset
            }
            2 -> {
                argument as Throwable
                function.invoke()
                return unit
            }
            3 -> {
                argument as Offset
                function.invoke()
                return unit
            }
            else -> {
                argument as Float
                // Any Number result is accepted and converted, so an Int 3 returns 3.0f.
                return (function.invoke() as Number).toFloat()
            }
        }
    }
}

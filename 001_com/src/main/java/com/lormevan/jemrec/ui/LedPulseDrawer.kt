/*
 * Draws one LED in a row whose lit state follows an animation: each call reads the current
 * animated value, compares it with this LED's index and picks the on or off color.
 */
package com.lormevan.jemrec.ui

import androidx.compose.animation.core.InfiniteTransition.TransitionAnimationState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.abs

class LedPulseDrawer(
    val index: Int,
    val onColor: Long,
    val offColor: Long,
    state: TransitionAnimationState<*, *>,
) : Function1<Any?, Any?> {
    val state: State<*> = state

    override fun invoke(p1: Any?): Any? {
        val drawScope = p1 as DrawScope
        // Lit while the animated position is within two steps of this LED.
        val localLit = abs((state.value as Number).toFloat() - index) < 2f
        // Example: an animated value of 5.5 and index 4 are 1.5 apart, so onColor is used.
        val localActive = if (localLit) onColor else offColor
        drawScope.drawLed(Color(localActive.toULong()), localLit)
        return Unit
    }
}

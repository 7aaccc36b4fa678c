/*
 * Re-reads the animated value on every draw, so the lit region moves with the animation.
 */
package com.lormevan.jemrec.ui

import androidx.compose.animation.core.InfiniteTransition.TransitionAnimationState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.abs

/** Draws a scan LED, lit while the animated position is within two steps of it. */
class HeaderPartsLambda21(
    private val index: Int,
    private val onColor: Color,
    private val offColor: Color,
    private val position: TransitionAnimationState<*, *>,
) : (DrawScope) -> Unit {

    override fun invoke(drawScope: DrawScope) {
        // The bound is strict. At position 5.0 the LEDs at 4, 5 and 6 light, while 3 and 7 are
        // exactly 2 away and stay off.
        val lit = abs((position.value as Number).toFloat() - index) < 2.0f
        drawScope.drawLed(if (lit) onColor else offColor, lit)
    }
}

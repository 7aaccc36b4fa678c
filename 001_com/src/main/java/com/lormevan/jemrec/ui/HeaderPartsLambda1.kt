/*
 * Passes the stored color and lit flag unchanged to drawLed on each draw pass.
 */
package com.lormevan.jemrec.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Draws a single LED in the given color and lit state. */
class HeaderPartsLambda1(private val color: Color, private val on: Boolean) : (DrawScope) -> Unit {

    override fun invoke(drawScope: DrawScope) {
        drawScope.drawLed(color, on)
    }
}

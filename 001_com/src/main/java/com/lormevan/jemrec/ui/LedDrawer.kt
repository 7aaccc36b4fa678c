/*
 * Draws one LED into the DrawScope it receives, using the stored packed color and lit state.
 */
package com.lormevan.jemrec.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

class LedDrawer(
    val color: Long,
    val lit: Boolean,
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        (p1 as DrawScope).drawLed(Color(color.toULong()), lit)
        return Unit
    }
}

/*
 * Shows a 20 dp icon whose image, tint and spoken description all follow whether audio plays
 * through the earpiece, or skips its group when shouldExecute declines.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.GapComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class EarpieceIconContent(
    val activeTint: Color,
    val inactiveTint: Color,
    val playingThroughEarpiece: Boolean,
) : Function2<GapComposer, Int, Unit> {
    override fun invoke(
        composer: GapComposer,
        changed: Int,
    ) {
        if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
            // Builds ((icon, tint), description) as nested pairs so one if picks all three: true
            // gives the ear icon with activeTint, false gives the loudspeaker icon with
            // inactiveTint.
            val inner =
              if (playingThroughEarpiece) {
                  EarpieceIcons.Ear to activeTint to "Playing through the earpiece - tap for the loudspeaker"
              } else {
                  EarpieceIcons.Loudspeaker to inactiveTint to
                    "Playing through the loudspeaker - tap for the earpiece"
              }
            // Destructuring the inner Pair splits the icon from the tint; the description is the
            // outer pair's second value.
            val (icon, tint) = inner.first
            val desc = inner.second
            Icon(icon, desc, Modifier.size(20.dp), tint, composer, 384, 0)
        } else {
            composer.skipToGroupEnd()
        }
    }
}

/*
 * A caller-chosen kind byte and one active flag drive three separate callbacks: a draw lambda and
 * two semantics blocks. invoke casts its argument to DrawScope or SemanticsPropertyReceiver by
 * kind, and any kind other than 0 or 1 falls into the play/pause branch.
 */
package com.lormevan.jemrec.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

/**
 * Kind 0 draws a bottom shadow strip, kind 1 sets selection semantics,
 * kind 2 sets the play/pause content description.
 */
class HeaderPartsLambda19(
    private val kind: Byte,
    private val active: Boolean,
) : (Any?) -> Unit {

    override fun invoke(obj: Any?) {
        when (kind.toInt()) {
            0 -> {
                val scope = obj as DrawScope
                with(scope) {
                    // The strip is 3 dp in pixels and sits flush with the bottom edge. active
                    // deepens it from 10% to 35% black.
                    val stripHeight = 3.0f.dp.toPx()
                    drawRect(
                        color = Color.Black.copy(alpha = if (active) 0.35f else 0.1f),
                        topLeft = Offset(0.0f, size.height - stripHeight),
                        size = Size(size.width, stripHeight),
                    )
                }
            }

            1 -> {
                val receiver = obj as SemanticsPropertyReceiver
                receiver.selected = active
                // Sets both the boolean and a spoken state string, so the two always agree.
                receiver.stateDescription = if (active) "Selected" else "Not selected"
            }

            else -> {
                val receiver = obj as SemanticsPropertyReceiver
                // When active, the control offers to pause; otherwise it offers to play.
                receiver.contentDescription = if (active) "Pause" else "Play"
            }
        }
    }
}

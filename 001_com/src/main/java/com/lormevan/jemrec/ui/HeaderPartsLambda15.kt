/*
 * The kind byte picks one of three callbacks, and target is cast to an animation state, an
 * AndroidPath or a list of placeables to suit it. first and second mean different integers in each
 * branch, and only kind 0 has its own constructor.
 */
package com.lormevan.jemrec.ui

import android.graphics.Matrix
import android.graphics.Path
import androidx.compose.animation.core.InfiniteTransition.TransitionAnimationState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.AndroidPath
import androidx.compose.ui.graphics.ReusableGraphicsLayerScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.Placeable.PlacementScope
import androidx.compose.ui.text.ParagraphInfo
import androidx.compose.ui.text.internal.throwIllegalArgumentException

/**
 * Kind 0 blinks a segment by its distance from the animated position,
 * kind 1 adds a paragraph's selection path to a path, kind 2 places
 * children in a vertically centred row.
 */
class HeaderPartsLambda15(
    private val target: Any?,
    private val first: Int,
    private val second: Int,
    private val kind: Byte,
) : (Any?) -> Unit {

    constructor(first: Int, second: Int, state: TransitionAnimationState<*, *>) : this(state, first, second, 0)

    override fun invoke(obj: Any?) {
        when (kind.toInt()) {
            0 -> {
                val state = target as TransitionAnimationState<*, *>
                val scope = obj as ReusableGraphicsLayerScope
                val offset = (state.value as Number).toFloat() - first
                val period = second.toFloat()
                // Adding period before the remainder wraps small negative offsets into the cycle,
                // so a segment is opaque for 4 units of each period. With value 13, first 2 and
                // second 10, (11 + 10) % 10 = 1, so alpha is 1.0. A period of 0 gives NaN and the
                // dim alpha.
                scope.alpha = if ((offset + period) % period < 4.0f) 1.0f else 0.13f
            }

            1 -> {
                val path = target as AndroidPath
                val info = obj as ParagraphInfo
                val paragraph = info.paragraph
                val start = info.toLocalIndex(first)
                val end = info.toLocalIndex(second)
                val charSequence = paragraph.charSequence
                // first and second become paragraph-local offsets, and a reversed or out-of-bounds
                // range throws before any path work.
                if (start < 0 || start > end || end > charSequence.length) {
                    val length = charSequence.length
                    throwIllegalArgumentException(
                        "start($start) or end($end) is out of range [0..$length], or start > end!"
                    )
                }
                val selection = Path()
                val layout = paragraph.layout
                layout.layout.getSelectionPath(start, end, selection)
                val topPadding = layout.topPadding
                // Offsetting is skipped when padding is zero or the selection is empty.
                if (topPadding != 0 && !selection.isEmpty) {
                    selection.offset(0.0f, topPadding.toFloat())
                }
                // Moves the paragraph-local path down to the paragraph's top before appending it
                // to target.
                val translation = Offset(0.0f, info.top)
                val matrix = Matrix()
                matrix.setTranslate(translation.x, translation.y)
                selection.transform(matrix)
                path.internalPath.addPath(selection, 0.0f, 0.0f)
            }

            else -> {
                val placeables = target as ArrayList<*>
                val scope = obj as PlacementScope
                val size = placeables.size
                var x = 0
                for (i in 0 until size) {
                    val placeable = placeables[i] as Placeable
                    with(scope) {
                        // first is the row height and second the gap. A 10-tall child in a 40 row
                        // sits at y 15, and x then advances by its width plus the gap.
                        placeable.placeRelative(x, (first - placeable.height) / 2)
                    }
                    x += placeable.width + second
                }
            }
        }
    }
}

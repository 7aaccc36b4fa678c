/*
 * Applies a float state to a graphics layer each time the layer block runs. Selector 0 uses the
 * value as a Y-axis rotation, and any other selector uses it as alpha.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ReusableGraphicsLayerScope

class HomeScreenLambda29(
    val state: State<Float>,
    val classId: Byte,
) : (ReusableGraphicsLayerScope) -> Unit {

    override fun invoke(scope: ReusableGraphicsLayerScope) {
        when (classId.toInt()) {
        0 -> {
        run {
            val graphicsLayerScope = scope

            // The state is read inside the block, so every run picks up its current value.
            graphicsLayerScope.rotationY = state.value
            // Camera distance scales with density: at density 3 it becomes 36.
            graphicsLayerScope.cameraDistance = (12.0f * graphicsLayerScope.graphicsDensity.density)
        }
          }

        else -> {
        run {
            scope.alpha = state.value
        }
          }
        }
        Unit
    }
}

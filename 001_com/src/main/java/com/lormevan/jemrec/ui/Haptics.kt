package com.lormevan.jemrec.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp

/** The short tap every button plays before it acts (the source-form buttons play LongPress). */
fun tap(feedback: HapticFeedback) = feedback.performHapticFeedback(HapticFeedbackType.LongPress)

/** The feel of a selection turned [on] or off. */
fun toggle(feedback: HapticFeedback, on: Boolean) =
    feedback.performHapticFeedback(if (on) HapticFeedbackType.ToggleOn else HapticFeedbackType.ToggleOff)

/** The feel of a confirmed choice: a dialog's confirming button. */
fun confirm(feedback: HapticFeedback) {
    feedback.performHapticFeedback(HapticFeedbackType.Confirm)
}

/**
 * An icon drawn from SVG path data on the 24 x 24 grid of the material icons, filled; [Icon]
 * tints it.
 */
fun pathIcon(name: String, pathData: String): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        .addPath(addPathNodes(pathData), fill = SolidColor(Color.Black))
        .build()

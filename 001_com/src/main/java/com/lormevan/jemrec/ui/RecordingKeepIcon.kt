/*
 * Draws a 20dp icon whose image, content description and tint all follow the recording's kept
 * flag, which is read once per invocation so the three always agree.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.GapComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.lormevan.jemrec.recordings.Recording

class RecordingKeepIcon constructor(
    private val recording: Recording,
    private val keptTint: Color,
    private val notKeptTint: Color,
) : (GapComposer, Int) -> Unit {

    override fun invoke(composer: GapComposer, intValue: Int) {
        // For intValue 2, shouldExecute gets 0 and false; for 3 it gets 1 and true. When it
        // returns false, the rest of the group is skipped and no icon is drawn.
        if (!composer.shouldExecute(intValue and 1, intValue and 3 != 2)) {
            composer.skipToGroupEnd()
        } else {
            val kept = recording.kept
            val imageVector: ImageVector = if (!kept) {
                KeepIcons.NotKept
            } else {
                KeepIcons.Kept
            }
            // The description is what accessibility services read, and in each state it names what
            // a tap on the icon does.
            val contentDescription: String = if (!kept) {
                "Keep: never auto-delete"
            } else {
                "Kept - tap to stop keeping"
            }
            val tint: Color = if (!kept) {
                notKeptTint
            } else {
                keptTint
            }
            Icon(
                imageVector,
                contentDescription,
                Modifier.size(20f.dp),
                tint,
                composer,
                384,
                0
            )
        }
    }
}

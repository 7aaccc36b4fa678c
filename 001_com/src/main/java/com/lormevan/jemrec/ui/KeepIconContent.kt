/*
 * Shows a 20 dp keep icon whose image, tint and description follow recording.kept, or skips its
 * group when shouldExecute declines.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.GapComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.lormevan.jemrec.recordings.Recording

class KeepIconContent(
    val recording: Recording,
    val keptTint: Color,
    val notKeptTint: Color,
) : Function2<GapComposer, Int, Unit> {
    override fun invoke(
        composer: GapComposer,
        changed: Int,
    ) {
        if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
            // recording.kept is read on each run: kept gives the Kept icon in keptTint with a
            // description offering to stop keeping, not kept gives NotKept in notKeptTint.
            val inner =
              if (recording.kept) KeepIcons.Kept to keptTint to "Kept - tap to stop keeping" else KeepIcons.NotKept to notKeptTint to "Keep: never auto-delete"
            val (icon, tint) = inner.first
            val desc = inner.second
            Icon(icon, desc, Modifier.size(20.dp), tint, composer, 384, 0)
        } else {
            composer.skipToGroupEnd()
        }
    }
}

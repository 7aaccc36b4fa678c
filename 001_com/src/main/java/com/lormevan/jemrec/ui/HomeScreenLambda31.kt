/*
 * Recomposes SelectableAvatar with the captured arguments in their stored order. The flags passed
 * to invoke are ignored, and the stored changed value is used with bit 0 set.
 */
package com.lormevan.jemrec.ui

import android.net.Uri
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.graphics.Color

class HomeScreenLambda31(
    val name: String,
    val avatarUri: Uri?,
    val selected: Boolean,
    val size: Float,
    val iconContent: Color,
    val ring: Color,
    val chip: Color?,
    val onClick: () -> Unit,
    val changed: Int,
) : (GapComposer, Int) -> Unit {

    override fun invoke(composer: GapComposer, changedFlags: Int) {
        // Setting bit 0 turns a stored 0 into 1 and leaves a stored 1 unchanged.
        val updateChangedFlags = Updater.updateChangedFlags(changed or 1)
        SelectableAvatar_1xhkNi4(
            name,
            avatarUri,
            selected,
            size,
            iconContent,
            ring,
            chip,
            onClick,
            composer,
            updateChangedFlags
        )
    }
}

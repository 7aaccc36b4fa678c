/*
 * Keeps every argument of one DetailsLine__C_ljfo call so that the call can be made again later
 * with only a composer, reusing the stored values and flags.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.graphics.AndroidImageBitmap
import androidx.compose.ui.text.TextStyle

class DetailsLineLambda(
    val textStyle: TextStyle,
    val color: Long,
    val checked: Boolean?,
    val enabled: Boolean,
    val text: String,
    val secondaryColor: Long,
    val label: String,
    val image: AndroidImageBitmap,
    val imageDescription: String,
    val emphasized: Boolean,
    changed: Int,
    defaults: Int,
) : Function2<GapComposer, Int, Unit> {

    /**
     * The constructor's Int values are narrowed to Short here and widened back with toInt before
     * each use.
     */
    val changed: Short = changed.toShort()
    val defaults: Short = defaults.toShort()

    override fun invoke(composer: GapComposer, flags: Int) {
        // The incoming flags argument is ignored. The stored changed bits, with bit 0 forced on,
        // go through Updater.updateChangedFlags, and defaults pass through unchanged.
        val updateChangedFlags = Updater.updateChangedFlags(changed.toInt() or 1)
        DetailsLine__C_ljfo(
            textStyle, color, checked, enabled, text, secondaryColor, label, image, imageDescription, emphasized,
            composer, updateChangedFlags, defaults.toInt()
        )
    }
}

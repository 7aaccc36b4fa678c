/*
 * Holds the arguments of one SelectableAvatar composition; invoke casts the composer to
 * GapComposer and calls AvatarsKt.SelectableAvatar_1xhkNi4 again with the same name, photo,
 * selection, size, colors, ring and tap callback, passing the stored changed flags with bit 0 set.
 */
package com.lormevan.jemrec.ui

import android.net.Uri
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.graphics.Color

/** Recomposes a selectable avatar with the arguments it was first composed with. */
class SelectableAvatarRestart(
    val name: String,
    val photoUri: Uri,
    val selected: Boolean,
    val size: Float,
    val tint: Long,
    val background: Long,
    val ring: Color?,
    val onTap: Function0<*>,
    val changed: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, flags: Any?): Any? {
        composer as GapComposer
        flags as Int
        // Setting bit 0 turns a changed value of 4 into 5 before Updater.updateChangedFlags
        // converts it.
        val updateChangedFlags = Updater.updateChangedFlags(changed or 1)
        AvatarsKt.SelectableAvatar_1xhkNi4(
            name, photoUri, selected, size, tint, background, ring, onTap, composer, updateChangedFlags
        )
        return Unit
    }
}

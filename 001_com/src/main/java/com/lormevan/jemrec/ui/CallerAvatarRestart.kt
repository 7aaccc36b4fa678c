/*
 * Holds the arguments of one CallerAvatar composition; invoke casts the composer to GapComposer
 * and calls AvatarsKt.CallerAvatar_eRoqXDI again with the same name, photo, size, colors, ring and
 * defaults, passing the stored changed flags with bit 0 set.
 */
package com.lormevan.jemrec.ui

import android.net.Uri
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.graphics.Color

/** Recomposes a caller avatar with the arguments it was first composed with. */
class CallerAvatarRestart(
    val name: String,
    val photoUri: Uri,
    val size: Float,
    val tint: Long,
    val background: Long,
    val ring: Color?,
    val changed: Int,
    defaults: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * Only the low 8 bits of the defaults mask are kept, so 3 stays 3 but 256 becomes 0.
     */
    val defaults: Byte = defaults.toByte()

    override fun invoke(composer: Any?, flags: Any?): Any? {
        composer as GapComposer
        flags as Int
        val updateChangedFlags = Updater.updateChangedFlags(changed or 1)
        AvatarsKt.CallerAvatar_eRoqXDI(
            name, photoUri, size, tint, background, ring, composer, updateChangedFlags, defaults
        )
        return Unit
    }
}

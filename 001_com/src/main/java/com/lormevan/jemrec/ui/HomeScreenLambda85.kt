package com.lormevan.jemrec.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** Draws a [CallerAvatar] again with the same arguments. */
fun callerAvatarContent(
    name: String,
    photoUri: Uri?,
    size: Dp,
    background: Color,
    foreground: Color,
    ring: Color?,
): @Composable () -> Unit = {
    CallerAvatar(name, photoUri, size, background, foreground, ring)
}

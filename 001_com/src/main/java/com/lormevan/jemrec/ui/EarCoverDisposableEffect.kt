/*
 * Restores the window when its Compose effect is disposed: puts back the saved screen brightness,
 * shows the system bars again and, if one was saved, reapplies the earlier system-bar behaviour.
 */
package com.lormevan.jemrec.ui

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class EarCoverDisposableEffect(
    private val window: Window?,
    private val bars: WindowInsetsControllerCompat?,
    private val behaviour: Int?,
    private val before: Float,
) : DisposableEffectResult {
    override fun dispose() {
        window?.attributes?.let { a ->
            a.screenBrightness = before
            // Writing the attributes back to the window is what makes the changed brightness take
            // effect.
            window.attributes = a
        }
        bars?.show(WindowInsetsCompat.Type.systemBars())
        behaviour?.let { bars!!.systemBarsBehavior = it }
    }
}

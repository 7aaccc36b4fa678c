package com.lormevan.jemrec.ui

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Waits on every pointer event in the preview and does nothing with it. */
object ThemePreviewPointerHandler : PointerInputEventHandler {
    /**
     * Events are never consumed; the loop ends only when the enclosing pointer input is cancelled.
     */
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope { while (true) awaitPointerEvent(PointerEventPass.Main) }
    }
}

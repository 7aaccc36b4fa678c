/*
 * Holds two endless pointer-input loops: one consumes every change in the Initial pass, before
 * descendant handlers see it, the other only awaits Main-pass events without acting on them.
 */
package com.lormevan.jemrec.ui

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal object EarCoverPointerHandler {
    val consumeInitial: PointerInputEventHandler = PointerInputEventHandler {
        awaitPointerEventScope {
            while (true) {
                awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
            }
        }
    }

    val awaitMain: PointerInputEventHandler = PointerInputEventHandler {
        awaitPointerEventScope {
            while (true) awaitPointerEvent(PointerEventPass.Main)
        }
    }
}

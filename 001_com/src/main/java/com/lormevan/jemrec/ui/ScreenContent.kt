/*
 * Holds one screen's state, model and modifier and, when invoked as a composable, draws the screen
 * that kind selects, passing all three through.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Draws the screen picked by [kind]. */
class ScreenContent(
    private val state: UiState,
    private val model: MainViewModel,
    private val modifier: Modifier,
    private val kind: Byte,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Kinds 0 to 4 map to fixed screens. Any other byte, negatives included, shows
        // WhenOffScreen.
        when (kind) {
            0.toByte() -> TrashScreen(state, model, modifier)
            1.toByte() -> AnsweringMachineScreen(state, model, modifier)
            2.toByte() -> MessengerCallsScreen(state, model, modifier)
            3.toByte() -> DiagnosticsScreen(state, model, modifier)
            4.toByte() -> SetupScreen(state, model, modifier)
            else -> WhenOffScreen(state, model, modifier)
        }
    }
}

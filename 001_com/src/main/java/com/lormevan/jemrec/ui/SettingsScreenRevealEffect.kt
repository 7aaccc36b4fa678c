package com.lormevan.jemrec.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos

/**
 * Brings the Background row into view when the UI state asks for it, then tells the view model
 * that the row has been revealed.
 */
@Composable
internal fun RevealBackgroundOnRequest(
    uiState: UiState,
    autoStart: String?,
    viewModel: MainViewModel,
    requester: BringIntoViewRequester,
) {
    LaunchedEffect(uiState.revealBackground, autoStart) {
        // Runs again whenever revealBackground or autoStart changes, and does nothing unless a
        // reveal is requested and autoStart is non-null.
        if (!uiState.revealBackground || autoStart == null) return@LaunchedEffect

        // Wait for the next frame before scrolling to the row.
        withFrameNanos { }
        try {
            requester.bringIntoView()
        } catch (_: Throwable) {
            // Scrolling to the Background row is a convenience; a failure is not worth crashing over.
        }
        // Reached even if bringIntoView throws, so the request is still cleared.
        viewModel.backgroundRevealed()
    }
}

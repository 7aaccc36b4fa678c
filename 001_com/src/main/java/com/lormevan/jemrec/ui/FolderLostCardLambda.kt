/*
 * Wraps a call to FolderLostCard with captured state and callbacks as a composable function
 * object.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.Composable

private class FolderLostCardLambda(
    private val state: UiState,
    private val onRetry: () -> Unit,
    private val onDismiss: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() = FolderLostCard(state, onRetry, onDismiss)
}

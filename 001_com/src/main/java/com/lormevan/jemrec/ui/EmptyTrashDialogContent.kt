package com.lormevan.jemrec.ui

import androidx.compose.runtime.Composable

/** Draws [EmptyTrashDialog] for the given count and model. */
class EmptyTrashDialogContent(
    private val count: Int,
    private val model: MainViewModel,
) : @Composable () -> Unit {
    /**
     * Holds the count and model so the dialog can be handed around as a plain composable value.
     */
    @Composable
    override fun invoke() {
        EmptyTrashDialog(count, model)
    }
}

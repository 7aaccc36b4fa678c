/*
 * Replays a RowHead call that lays out leading, title and trailing composable content with the
 * given modifier and fraction. The captured flags and the Byte mask are carried into that call.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

class RecordingRowsLambda35(
    private val leadingContent: ComposableLambdaImpl,
    private val modifier: Modifier,
    private val fraction: Float,
    private val titleContent: ComposableLambdaImpl,
    private val trailingContent: ComposableLambdaImpl,
    private val changed: Short,
    private val mask: Byte
) : Function2<GapComposer, Int, Unit> {
    override fun invoke(
        composer: GapComposer,
        force: Int
    ) {
        // Bit 0 is set on the widened Short before updateChangedFlags, and the force argument is
        // not read.
        val n = updateChangedFlags(changed.toInt() or 1)
        // The mask is kept as a Byte and widened back to Int only here.
        RowHead(
            leadingContentArg = leadingContent,
            modifierArg = modifier,
            fractionArg = fraction,
            titleContentArg = titleContent,
            trailingContentArg = trailingContent,
            composer = composer,
            changed = (n),
            mask = (mask.toInt())
        )
    }
}

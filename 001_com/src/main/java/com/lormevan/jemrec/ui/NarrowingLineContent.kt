/*
 * Adapts NarrowingLine to a composer lambda by holding its lines, range and click handler, and
 * passes updateChangedFlags(1) instead of the received changed value.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater

private class NarrowingLineContent(
    private val lines: List<String>,
    private val from: Int,
    private val to: Int,
    private val onClick: () -> Unit,
) : Function2<GapComposer, Int, Unit> {
    override fun invoke(composer: GapComposer, changed: Int) {
        NarrowingLine(lines, from, to, onClick, composer, Updater.updateChangedFlags(1))
    }
}

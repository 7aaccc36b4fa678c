/*
 * Wraps the header mark in a centered box that sizes to its content, gives it the semantics of
 * MemoHeaderSemantics in place of those of the drawing, and picks the drawing by the look provided
 * through LocalLook.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.lormevan.jemrec.ui.theme.LocalLook
import com.lormevan.jemrec.ui.theme.Look
import com.lormevan.jemrec.ui.theme.memoColors
import com.lormevan.jemrec.ui.theme.multitrackColors
import kotlin.Unit

// Draws the header mark in the style of the current look.
class HeaderMarkContent(
    private val mark: HeaderMark,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The semantics are remembered per mark, so they are rebuilt only when another mark is
        // passed.
        Box(
            modifier = Modifier
                .wrapContentWidth()
                .clearAndSetSemantics(remember(mark) { MemoHeaderSemantics(mark) }),
            contentAlignment = Alignment.Center
        ) {
            when (LocalLook.current) {
                Look.DECK -> DeckMarkOnLcd(mark)
                Look.MULTITRACK -> MultitrackMark(mark, multitrackColors())
                // Only the memo look dims an unlit mark: lit gives alpha 1.0, unlit 0.38.
                Look.MEMO -> MemoMark(
                    mark = mark,
                    colors = memoColors(),
                    modifier = Modifier.alpha(if (mark.lit) 1.0f else 0.38f),
                    edge = 1.5.dp
                )
            }
        }
    }
}

/*
 * Draws one of two small pieces of Compose content picked by kind, each flipped by the single
 * flag. Both branches ask the composer whether they may run and, if not, skip to the end of their
 * group.
 */
package com.lormevan.jemrec.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ColorSchemeKt
import androidx.compose.material3.IconKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.ui.graphics.vector.ImageVector

/** Kind 0 draws the keep/stop-keeping icon; any other kind the carrier voicemail explanation. */
class HomeScreenLambda7(
    @JvmField val kind: Byte,
    @JvmField val flag: Boolean,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composerArg: Composer, changedArg: Int) {
        val composer = composerArg as GapComposer
        when (kind.toInt()) {
            0 -> {
                if (composer.shouldExecute(changedArg and 1, (changedArg and 3) != 2)) {
                    val vector: ImageVector
                    val contentDescription: String
                    // flag true shows NotKept with the stop-keeping description; false shows Kept.
                    // The icon and its description are chosen together, so the description always
                    // matches what is drawn.
                    if (flag) {
                        vector = KeepIcons.NotKept
                        contentDescription = "Stop keeping selected"
                    } else {
                        vector = KeepIcons.Kept
                        contentDescription = "Keep selected"
                    }
                    // The tint is the primary colour read from LocalColorScheme at this point in
                    // the tree, so it follows the current theme.
                    IconKt.Icon_ww6aTOc_2(vector, contentDescription, null,
                        (composer.consume(ColorSchemeKt.LocalColorScheme) as ColorScheme).primary, composer, 0, 4)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                if (composer.shouldExecute(changedArg and 1, (changedArg and 3) != 2)) {
                    // With flag true, the sentence goes on to the 30-second wait and the note that
                    // the setting outlasts JemRec. Otherwise it ends right after the timer.
                    TextKt.Text_Nvy7gAk("Your carrier's own voicemail takes calls nobody answers, after its own timer. JemRec has to answer first. JemRec can ask your carrier for the timer" +
                        (if (flag)
                            ", and make it wait the longest it allows, 30 seconds - your carrier's voicemail then still takes calls JemRec does not. It is your carrier's setting, so it stays if JemRec goes."
                        else
                            "."),
                        null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 262142)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}

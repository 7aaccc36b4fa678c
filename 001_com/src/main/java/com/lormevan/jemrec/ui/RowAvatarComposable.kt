/*
 * Draws one row avatar for a recording, first checking whether the composer needs to run this
 * group at all. Every classId, whether 0, 1 or anything else, leads to the same RowAvatar call.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.ui.graphics.Color
import com.lormevan.jemrec.recordings.Recording

class RowAvatarComposable(
    private val recording: Recording,
    private val state: UiState,
    private val model: MainViewModel,
    private val classId: Byte,
) : (GapComposer, Int) -> Unit {

    override fun invoke(composer: GapComposer, intValue: Int) {
        when (classId.toInt()) {
            0 -> {
                // Only the low two bits of intValue matter: bit 0 is passed straight on, and the
                // second check is false only when those bits are exactly 2. If shouldExecute
                // returns false, the rest of the group is skipped.
                if (!composer.shouldExecute(intValue and 1, intValue and 3 != 2)) {
                    composer.skipToGroupEnd()
                } else {
                    // Both colours are Color(0UL), the sixth argument is null, and 0 and 0x38 are
                    // the flag arguments. None of these come from the constructor, so only
                    // recording, state and model differ between instances.
                    RowAvatar(
                        recording,
                        state,
                        model,
                        Color(0UL),
                        Color(0UL),
                        null,
                        composer,
                        0,
                        0x38,
                    )
                }
            }
            1 -> {
                if (!composer.shouldExecute(intValue and 1, intValue and 3 != 2)) {
                    composer.skipToGroupEnd()
                } else {
                    RowAvatar(
                        recording,
                        state,
                        model,
                        Color(0UL),
                        Color(0UL),
                        null,
                        composer,
                        0,
                        0x38,
                    )
                }
            }
            else -> {
                if (!composer.shouldExecute(intValue and 1, intValue and 3 != 2)) {
                    composer.skipToGroupEnd()
                } else {
                    RowAvatar(
                        recording,
                        state,
                        model,
                        Color(0UL),
                        Color(0UL),
                        null,
                        composer,
                        0,
                        0x38,
                    )
                }
            }
        }
    }
}

/*
 * Composes one call row of a day, and LazyColumn supplies the row's index into items. It skips the
 * body when neither scope nor index changed. A recorded call gets a RecordingRow with
 * LocalPlayerHere set for it. A call without a recording gets a CallRow. Each branch sits in its
 * own replace group, so switching branches replaces the content instead of reusing it.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.internal.composableLambda

/** One call of a day: a recording row when the call was recorded, a plain call row otherwise. */
class CallsScreenItem(
    val items: List<KeyedCall>,
    val playerRow: Map<String, *>,
    val day: Day,
    val state: UiState,
    val vm: MainViewModel
) : (LazyItemScope, Int, Composer, Int) -> Unit {

    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty = changed
        // When the caller left a slot's bits blank, it is compared here. 4 marks scope changed and
        // 2 unchanged; 32 and 16 do the same for index.
        if ((changed and 6) == 0) dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        if ((changed and 48) == 0) dirty = dirty or (if (composer.changed(index)) 32 else 16)
        // The body is skipped only when the masked value is 146 (2+16+128): same scope, same index
        // and bit 128 set.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            val item = items[index]
            composer.startReplaceGroup(2095489308)
            val key = item.key
            val call = item.call
            val recording = call.recording
            if (recording != null) {
                composer.startReplaceGroup(2095558189)
                // The player shows under this row only when it was opened from this very row.
                val playerHere = LocalPlayerHere provides (playerRow[recording.name] == key)
                val row = composableLambda(composer, -2018848793, true) { rowComposer: Composer, rowChanged: Int ->
                    if (rowComposer.shouldExecute((rowChanged and 3) != 2, rowChanged and 1)) {
                        RecordingRow(recording, call, day, state, vm, rowComposer, 0)
                    } else {
                        rowComposer.skipToGroupEnd()
                    }
                }
                CompositionLocalProvider(playerHere, row, composer, 56)
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(2095799710)
                CallRow(call, day, composer, 0)
                composer.endReplaceGroup()
            }
            composer.endReplaceGroup()
        } else {
            composer.skipToGroupEnd()
        }
    }
}

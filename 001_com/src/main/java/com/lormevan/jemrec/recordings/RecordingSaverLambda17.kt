/*
 * Serves as one function object for three callers: the captured values and flag are cast to what
 * the chosen branch expects, and the argument is cast to that branch's receiver, so a wrong
 * pairing of id and values fails with a ClassCastException.
 */
package com.lormevan.jemrec.recordings

import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import com.lormevan.jemrec.calls.VoipCallNotes
import com.lormevan.jemrec.recordings.RecordingSaver.Part
import com.lormevan.jemrec.ui.MainViewModel
import com.lormevan.jemrec.ui.NarrowingKtLambda23
import com.lormevan.jemrec.ui.SettingsGroupScope
import java.util.Date

/**
 * Three one-argument lambdas in one class, told apart by [id]: the tags for a part of a noted call (0),
 * the semantics of a shown snackbar (1), and a settings row (any other).
 */
class RecordingSaverLambda17(
    private val id: Byte,
    private val first: Any?,
    private val second: Any?,
    private val flag: Boolean,
) : (Any?) -> Any? {

    /**
     * Fixes id at 0, so the note, which may be null, and the date become the captured values.
     */
    constructor(note: VoipCallNotes.Note?, date: Date, flag: Boolean) : this(0, note, date, flag)

    override fun invoke(arg: Any?): Any? = when (id) {
        0.toByte() -> {
            val note = first as VoipCallNotes.Note?
            val date = second as Date
            arg as Part
            // Built from the note and date alone: with no note, direction and name are null, and
            // the call time is always null.
            RecordingTags.Facts(false, note?.incoming, note?.name, date.time, flag, null)
        }
        1.toByte() -> {
            val title = first as String
            val snackbar = second as SnackbarData
            val receiver = arg as SemanticsPropertyReceiver
            // The pane becomes a polite live region only when the flag is set.
            if (flag) {
                receiver.liveRegion = LiveRegionMode.Polite
            }
            receiver[SemanticsActions.Dismiss] = AccessibilityAction<() -> Boolean>(null) {
                snackbar.dismiss()
                true
            }
            receiver.paneTitle = title
            Unit
        }
        else -> {
            val model = first as MainViewModel
            val state = second as MutableState<*>
            val scope = arg as SettingsGroupScope
            // The row's content wraps NarrowingKtLambda23 with the model, state and flag.
            scope.row(null, composableLambdaInstance(-1936354858, true, NarrowingKtLambda23(3, model, state, flag)))
            Unit
        }
    }
}

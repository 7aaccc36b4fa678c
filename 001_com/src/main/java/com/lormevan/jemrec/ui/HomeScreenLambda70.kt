/*
 * Serves two one-argument callbacks chosen by classId, each set up by its own constructor. One is
 * a chip tap handler that plays feedback and forwards the chip to the view model; the other is a
 * semantics block for a snackbar. The fields first, flag and second change meaning with classId,
 * so each branch casts them to its own types.
 */
package com.lormevan.jemrec.ui

import androidx.compose.material3.`SheetState$$ExternalSyntheticLambda1`
import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle

// Two one-argument lambda bodies merged into one class; classId picks the body.
class HomeScreenLambda70 : (Any?) -> Any? {
    val classId: Byte
    val first: Any?
    val flag: Boolean
    val second: Any?

    constructor(feedback: HapticFeedback, calls: Boolean, model: MainViewModel) {
        this.classId = 0
        this.first = feedback
        this.flag = calls
        this.second = model
    }

    /**
     * Sets classId 1; here flag turns on a polite live region, first is the pane title and second
     * is the snackbar data.
     */
    constructor(liveRegion: Boolean, title: String, data: SnackbarHostState.SnackbarDataImpl) {
        this.classId = 1
        this.flag = liveRegion
        this.first = title
        this.second = data
    }

    override fun invoke(p1: Any?): Any? {
        when (classId.toInt()) {
            0 -> {
                val feedback = first as HapticFeedback
                val model = second as MainViewModel
                val chip = p1 as ListChip
                // Feedback plays before the model call, for either list.
                tap(feedback)
                if (flag) {
                    model.tapCallsChip(chip)
                } else {
                    model.tapRecordingsChip(chip)
                }
            }
            else -> {
                val title = first as String
                val data = second as SnackbarHostState.SnackbarDataImpl
                val receiver = p1 as SemanticsPropertyReceiver
                // Polite lets screen readers announce the snackbar without interrupting speech
                // already in progress.
                if (flag) {
                    receiver.liveRegion = LiveRegionMode.Polite
                }
                val dismiss = `SheetState$$ExternalSyntheticLambda1`(data, 22)
                // Exposes an unlabelled Dismiss accessibility action whose handler is built from
                // the snackbar data.
                receiver.set(SemanticsActions.Dismiss, AccessibilityAction(null, dismiss))
                receiver.paneTitle = title
            }
        }
        return Unit
    }
}

/*
 * Bundles three no-argument callbacks, and classId, set by the constructor used, selects which one
 * runs. classId 0 gives a haptic tap followed by an action that runs only when flag is false.
 * classId 1 removes a key from the saved-state registry held in StandDown.done when flag is true.
 * classId 2 gives a haptic tap that routes output to Output.SPEAKER or Output.EARPIECE through
 * RowEvents.chooseOutput. owner and argument hold a different type in each body, so the casts in
 * invoke succeed only for the constructor that set that classId.
 */
package com.lormevan.jemrec.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.internal.SavedStateRegistryImpl
import com.lormevan.jemrec.capture.StandDown
import com.lormevan.jemrec.playback.Output

class SettingsListExternalSyntheticLambda2 : Function0<Any?> {
    // Selects which of the merged lambda bodies runs.
    val classId: Byte
    /**
     * Typed as Any? because each constructor stores a different kind of object here; invoke casts
     * it back by classId.
     */
    val owner: Any?
    val argument: Any?
    val flag: Boolean

    constructor(feedback: HapticFeedback, events: RowEvents, speaker: Boolean) {
        this.classId = 2
        this.owner = feedback
        this.argument = events
        this.flag = speaker
    }

    constructor(feedback: HapticFeedback, skipAction: Boolean, action: () -> Unit) {
        this.classId = 0
        this.owner = feedback
        this.flag = skipAction
        this.argument = action
    }

    constructor(registered: Boolean, down: StandDown, key: String) {
        this.classId = 1
        this.flag = registered
        this.owner = down
        this.argument = key
    }

    override fun invoke(): Any? {
        when (classId.toInt()) {
            0 -> {
                val feedback = owner as HapticFeedback
                val action = argument as Function0<*>
                feedback.tap()
                // flag holds skipAction, so true means tap only.
                if (!flag) {
                    action.invoke()
                }
                return Unit
            }
            1 -> {
                val down = owner as StandDown
                val key = argument as String
                if (flag) {
                    // done must be a SavedStateRegistryImpl, or the cast throws
                    // ClassCastException.
                    val done = down.done as SavedStateRegistryImpl
                    // keyToProviders is changed only while holding the registry's own lock object;
                    // removing a key that is absent leaves the map unchanged.
                    synchronized(done.lock) {
                        (done.keyToProviders as LinkedHashMap<String, SavedStateRegistry.SavedStateProvider>).remove(key)
                    }
                }
                return Unit
            }
            else -> {
                val feedback = owner as HapticFeedback
                val events = argument as RowEvents
                feedback.tap()
                // flag = true selects SPEAKER and false selects EARPIECE.
                events.chooseOutput(if (flag) Output.SPEAKER else Output.EARPIECE)
                return Unit
            }
        }
    }
}

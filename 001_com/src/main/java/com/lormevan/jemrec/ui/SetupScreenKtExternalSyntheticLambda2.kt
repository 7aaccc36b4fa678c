/*
 * Click handlers for two-choice setup buttons. Each gives a haptic tap, then acts by kind. Kind 0
 * queues a keep-paired change. Kind 1 either records that the background question was answered and
 * opens the auto-start screen, or hands a task to the not-now path. Any other kind queues a
 * debug-notification change. option is the index of the pressed button, so 0 or 1 in every caller
 * shown, and each task goes to recorder.actions.run with an Action tag.
 */
package com.lormevan.jemrec.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.lormevan.jemrec.system.AutoStart

class SetupScreenKtExternalSyntheticLambda2 : Function0<Unit> {
    val kind: Byte
    val feedback: HapticFeedback
    val option: Int
    val model: MainViewModel

    /**
     * This order of parameters sets kind to 1, as used by the label-list buttons.
     */
    constructor(feedback: HapticFeedback, option: Int, model: MainViewModel) {
        kind = 1
        this.feedback = feedback
        this.option = option
        this.model = model
    }

    override fun invoke() {
        when (kind.toInt()) {
            0 -> {
                HapticsKt.tap(feedback)
                // Example: Keep it paired is the button at index 1, so keep is true. Leave it, at
                // index 0, gives false.
                val keep = option == 1
                val recorder = model.recorder
                val actions = recorder.actions
                val task = `RecorderAndSetup$setKeepPaired$1`(recorder, keep, null)
                actions.run(Action.KEEP_PAIRED, task)
            }
            1 -> {
                HapticsKt.tap(feedback)
                val recorder = model.recorder
                if (option == 1) {
                    val app = recorder.app
                    // Mode 0 is MODE_PRIVATE. apply writes to disk asynchronously, but the
                    // in-memory preference is updated before AutoStart.open runs.
                    val sharedPreferences = app.getSharedPreferences("jemrec", 0)
                    val editor = sharedPreferences.edit()
                    editor.putBoolean("setup_background_asked", true)
                    editor.apply()
                    AutoStart.open(app)
                } else {
                    // Any option other than 1 hands a retryFinish task built with 2 as its last
                    // argument to the runner under BACKGROUND_NOT_NOW.
                    val actions = recorder.actions
                    val task = `RecorderAndSetup$retryFinish$1`(recorder, null, 2.toByte())
                    actions.run(Action.BACKGROUND_NOT_NOW, task)
                }
            }
            else -> {
                HapticsKt.tap(feedback)
                // The Hide it button has index 1, so it passes keep as true. This task takes keep
                // and recorder in the reverse order of the kind-0 task.
                val keep = option == 1
                val recorder = model.recorder
                val actions = recorder.actions
                val task = `RecorderAndSetup$setKeepPaired$1`(keep, recorder, null)
                actions.run(Action.DEBUG_NOTIFICATION, task)
            }
        }
    }

    /**
     * Takes kind explicitly. Kinds 0 and 2 are built this way.
     */
    constructor(feedback: HapticFeedback, model: MainViewModel, option: Int, kind: Byte) {
        this.kind = kind
        this.feedback = feedback
        this.model = model
        this.option = option
    }
}

/*
 * Runs one of three composable bodies picked by classId: a TextButton whose content comes from
 * SettingsListExternalSyntheticLambda28 built with byte 1 (classId 0) or byte 0 (any other classId
 * except 1), or a Trace.BackHandler call (classId 1). Both button bodies use action as the click
 * handler and pass enabled into the content lambda, while the back-handler body receives enabled
 * and action directly.
 */
package com.lormevan.jemrec.ui

import androidx.compose.material3.CardKt
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.tracing.Trace

class SettingsListExternalSyntheticLambda17 : Function2<Any?, Any?, Any?> {
    // Selects which of the merged lambda bodies runs.
    val classId: Byte
    val action: () -> Unit
    val enabled: Boolean

    /**
     * Fixes classId to 1, so this instance always runs the BackHandler body; the trailing Int is
     * accepted but never stored.
     */
    constructor(enabled: Boolean, action: () -> Unit, ignored: Int) {
        this.classId = 1
        this.enabled = enabled
        this.action = action
    }

    /**
     * Any classId other than 0 or 1 falls to the else body, so 2 or any larger value gets the
     * byte-0 content.
     */
    constructor(action: () -> Unit, enabled: Boolean, classId: Byte) {
        this.classId = classId
        this.action = action
        this.enabled = enabled
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // p1 must be a GapComposer, or the cast throws ClassCastException.
        val composer = p1 as GapComposer
        when (classId.toInt()) {
            0 -> {
                val changed = p2 as Int
                // The low two bits of changed decide the second argument: changed = 2 or 6 gives
                // false, and 0, 1 or 3 give true. When shouldExecute returns false, the group is
                // skipped without emitting the button.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val content = Expect_jvmKt.rememberComposableLambda(
                        900382467,
                        SettingsListExternalSyntheticLambda28(1.toByte(), enabled),
                        composer
                    )
                    CardKt.TextButton(action, null, false, null, null, null, content, composer, 805306368, 510)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            1 -> {
                // This body never reads p2 and always passes the flags derived from 1.
                val changedFlags = Updater.updateChangedFlags(1)
                Trace.BackHandler(enabled, action, composer, changedFlags)
            }
            else -> {
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val content = Expect_jvmKt.rememberComposableLambda(
                        748642811,
                        SettingsListExternalSyntheticLambda28(0.toByte(), enabled),
                        composer
                    )
                    CardKt.TextButton(action, null, false, null, null, null, content, composer, 805306368, 510)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
        return Unit
    }
}

/*
 * Renders one of three text buttons inside a composable body, and the id picks both the button
 * content and which click-handler variant is built. Each branch skips its work when the composer
 * reports nothing to do. Otherwise it remembers a click handler built from the haptic feedback,
 * model and state, so the same handler object survives recompositions. The handler is rebuilt only
 * when one of those captures changes or no value has been remembered yet.
 */
package com.lormevan.jemrec.ui

import androidx.compose.material3.CardKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

// Shared body for several captured lambdas; id picks which one runs.
class SettingsScreenLambda27(
    val feedback: HapticFeedback,
    val model: MainViewModel,
    val state: MutableState<*>,
    val id: Byte
) : (Any?, Any?) -> Any {

    /**
     * Takes state before model but stores it third, matching the primary order. This path always
     * uses id 0.
     */
    constructor(feedback: HapticFeedback, state: MutableState<*>, model: MainViewModel) :
        this(feedback, model, state, 0)

    override fun invoke(o: Any?, o1: Any?): Any {
        when (id.toInt()) {
            0 -> {
                val composer = o as GapComposer
                val changed = o1 as Int
                // When shouldExecute returns false, the group is skipped and this button's
                // previous output is kept.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val invalid = composer.changedInstance(feedback) or composer.changed(state) or
                        composer.changedInstance(model)
                    var onClick = composer.rememberedValue()
                    // Composer.Empty means no handler has been stored yet. Any changed capture
                    // also forces a new handler.
                    if (invalid || onClick === Composer.Empty) {
                        onClick = SettingsScreenLambda74(feedback, model, state, 0)
                        composer.updateRememberedValue(onClick)
                    }
                    CardKt.TextButton(
                        onClick as Function0<*>, null, false, null, null, null,
                        HapticsKt.`_lambda$_1427091587`, composer, 805306368, 510
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            1 -> {
                val composer = o as GapComposer
                val changed = o1 as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val invalid = composer.changedInstance(feedback) or composer.changedInstance(model) or
                        composer.changed(state)
                    var onClick = composer.rememberedValue()
                    if (invalid || onClick === Composer.Empty) {
                        // Works like id 0 but builds handler variant 1 and different button
                        // content; only the order of the change checks differs.
                        onClick = SettingsScreenLambda74(feedback, model, state, 1)
                        composer.updateRememberedValue(onClick)
                    }
                    CardKt.TextButton(
                        onClick as Function0<*>, null, false, null, null, null,
                        AvatarsKt.`_lambda$_609786975`, composer, 805306368, 510
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                val composer = o as GapComposer
                val changed = o1 as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val invalid = composer.changedInstance(feedback) or composer.changedInstance(model) or
                        composer.changed(state)
                    var onClick = composer.rememberedValue()
                    if (invalid || onClick === Composer.Empty) {
                        // Any id other than 0 or 1 gets handler variant 2.
                        onClick = SettingsScreenLambda74(feedback, model, state, 2)
                        composer.updateRememberedValue(onClick)
                    }
                    CardKt.TextButton(
                        onClick as Function0<*>, null, false, null, null, null,
                        AvatarsKt.`_lambda$_2022980187`, composer, 805306368, 510
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}

/*
 * Builds one button of a two-button row for an index, in three variants by kind: keep-paired
 * choices, two actions using the home screen's handlers, and debug-notification choices. Each call
 * works out dirty flags for index and modifier, lets shouldExecute decide whether to skip, and
 * otherwise remembers a click handler. The handler is keyed on feedback and model, and on index
 * where it carries the index. Every button is disabled while state.busy is true, and index 1 of
 * kind 1 also while state.daemonRunning is true.
 */
package com.lormevan.jemrec.ui

import androidx.compose.material3.CardKt
import androidx.compose.runtime.`Composer$Companion`
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback

class SetupScreenKtExternalSyntheticLambda36(
    val state: UiState,
    val feedback: HapticFeedback,
    val model: MainViewModel,
    val kind: Byte,
) : Function4<Int, Modifier, GapComposer, Int, Unit> {

    /**
     * When the caller left a parameter's bits at zero (under 6 for index, under 0x30 for
     * modifier), the composer is asked. This gives 4 or 2 for index and 32 or 16 for modifier,
     * meaning changed or unchanged.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(index: Int, modifier: Modifier, composer: GapComposer, changed: Int) {
        // The shared Empty marker tells each remember block that its slot was never written.
        val empty = `Composer$Companion`.Empty
        when (kind.toInt()) {
            0 -> {
                var dirty: Int
                if ((changed and 6) == 0) {
                    dirty = changed or (if (composer.changed(index)) 4 else 2)
                } else {
                    dirty = changed
                }
                if ((changed and 0x30) == 0) {
                    dirty = dirty or (if (composer.changed(modifier)) 32 else 16)
                }
                if (composer.shouldExecute(dirty and 1, (dirty and 0x93) != 146)) {
                    val enabled = !state.busy
                    // Index is part of the key because the handler stores it as option. Index 1,
                    // the Keep it paired button, queues keep as true.
                    val invalid = composer.changedInstance(feedback) or composer.changedInstance(model) or
                        ((dirty and 0xe) == 4)
                    var onClick = composer.rememberedValue()
                    if (invalid || onClick === empty) {
                        onClick = SetupScreenKtExternalSyntheticLambda2(feedback, model, index, 0)
                        composer.updateRememberedValue(onClick)
                    }
                    CardKt.FilledTonalButton(
                        onClick as Function0<Unit>, modifier, enabled, null, null, null, null,
                        Expect_jvmKt.rememberComposableLambda(
                            553900504,
                            SetupScreenKtExternalSyntheticLambda3(index, 0), composer
                        ), composer,
                        (dirty and 0x70) or 0x30000000, 504
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            1 -> {
                var dirty: Int
                if ((changed and 6) == 0) {
                    // This sets the same flags as kind 0, with the test written the other way
                    // round.
                    dirty = changed or (if (!composer.changed(index)) 2 else 4)
                } else {
                    dirty = changed
                }
                if ((changed and 0x30) == 0) {
                    dirty = dirty or (if (composer.changed(modifier)) 32 else 16)
                }
                if (composer.shouldExecute(dirty and 1, (dirty and 0x93) != 146)) {
                    // Index 0 and every other index get different replace groups. Each keeps its
                    // own remembered handler, so index need not be part of the key.
                    if (index == 0) {
                        composer.startReplaceGroup(-672565624)
                        val enabled = !state.busy
                        val invalid = composer.changedInstance(feedback) or composer.changedInstance(model)
                        var onClick = composer.rememberedValue()
                        if (invalid || onClick === empty) {
                            // This handler is built from feedback and model with 13 as its last
                            // argument.
                            onClick = `HomeScreenKt$$ExternalSyntheticLambda3`(feedback, model, 13.toByte())
                            composer.updateRememberedValue(onClick)
                        }
                        CardKt.FilledTonalButton(
                            onClick as Function0<Unit>, modifier, enabled, null, null, null, null,
                            HapticsKt.`_lambda$_388640270`, composer, (dirty and 0x70) or 0x30000000, 504
                        )
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(-672058588)
                        // This button is also disabled while state.daemonRunning is true. The
                        // handler is built with 14 as its last argument.
                        val enabled = !state.busy && !state.daemonRunning
                        val invalid = composer.changedInstance(feedback) or composer.changedInstance(model)
                        var onClick = composer.rememberedValue()
                        if (invalid || onClick === empty) {
                            onClick = `HomeScreenKt$$ExternalSyntheticLambda3`(feedback, model, 14.toByte())
                            composer.updateRememberedValue(onClick)
                        }
                        CardKt.FilledTonalButton(
                            onClick as Function0<Unit>, modifier, enabled, null, null, null, null,
                            HapticsKt.`_lambda$_403388741`, composer, (dirty and 0x70) or 0x30000000, 504
                        )
                        composer.end(false)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                var dirty: Int
                if ((changed and 6) == 0) {
                    dirty = changed or (if (composer.changed(index)) 4 else 2)
                } else {
                    dirty = changed
                }
                // Kind 2 keeps the combined flags in a separate value but computes them the same
                // way as kind 0.
                val withModifier =
                    if ((changed and 0x30) == 0) dirty or (if (composer.changed(modifier)) 32 else 16) else dirty
                if (composer.shouldExecute(withModifier and 1, (withModifier and 0x93) != 146)) {
                    val enabled = !state.busy
                    val invalid = composer.changedInstance(feedback) or composer.changedInstance(model) or
                        ((withModifier and 0xe) == 4)
                    var onClick = composer.rememberedValue()
                    if (invalid || onClick === empty) {
                        // Kind 2 of SetupScreenKtExternalSyntheticLambda2. Index 1, the Hide it
                        // button, passes keep as true.
                        onClick = SetupScreenKtExternalSyntheticLambda2(feedback, model, index, 2)
                        composer.updateRememberedValue(onClick)
                    }
                    // The labels come from kind 1 of SetupScreenKtExternalSyntheticLambda3: Keep
                    // it for index 0, Hide it otherwise.
                    CardKt.FilledTonalButton(
                        onClick as Function0<Unit>, modifier, enabled, null, null, null, null,
                        Expect_jvmKt.rememberComposableLambda(
                            -657732945,
                            SetupScreenKtExternalSyntheticLambda3(index, 1), composer
                        ), composer,
                        (withModifier and 0x70) or 0x30000000, 504
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}

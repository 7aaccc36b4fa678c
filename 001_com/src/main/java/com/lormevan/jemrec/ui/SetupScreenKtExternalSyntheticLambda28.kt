/*
 * Builds one labelled button for an index in a row of buttons. It uses a kind-1
 * SetupScreenKtExternalSyntheticLambda2, so index 1 opens the auto-start screen and index 0 takes
 * the not-now path. The label is labels[index], drawn by a kind-0
 * SetupScreenKtExternalSyntheticLambda5, so labels must hold a String at each index used.
 */
package com.lormevan.jemrec.ui

import androidx.compose.material3.CardKt
import androidx.compose.runtime.`Composer$Companion`
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback

class SetupScreenKtExternalSyntheticLambda28(
    feedback: HapticFeedback,
    model: MainViewModel,
    state: UiState,
    labels: List<*>,
) : Function4<Int, Modifier, GapComposer, Int, Unit> {
    val state: UiState = state
    val feedback: HapticFeedback = feedback
    val model: MainViewModel = model
    val labels: List<*> = labels

    @Suppress("UNCHECKED_CAST")
    override fun invoke(index: Int, modifier: Modifier, composer: GapComposer, changed: Int) {
        var dirty: Int
        // When the caller gave no state for index (bits under 6 are zero), the composer is asked:
        // 4 marks index as changed and 2 as unchanged. The modifier is handled the same way with
        // 32 and 16.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(index)) 4 else 2) or changed
        } else {
            dirty = changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(modifier)) 32 else 16)
        }
        // The second argument is true unless the bits under 0x93 equal 146 exactly. When
        // shouldExecute declines, the earlier button is kept.
        if (composer.shouldExecute(dirty and 1, (dirty and 0x93) != 146)) {
            val enabled = !state.busy
            // (dirty and 0xe) == 4 means index changed, so the handler is rebuilt for the new
            // option. Example: index moving from 0 to 1 sets 4, and the new handler carries option
            // 1.
            val invalid = composer.changedInstance(feedback) or ((dirty and 0xe) == 4) or
                composer.changedInstance(model)
            var onClick = composer.rememberedValue()
            if (invalid || onClick === `Composer$Companion`.Empty) {
                onClick = SetupScreenKtExternalSyntheticLambda2(feedback, index, model)
                composer.updateRememberedValue(onClick)
            }
            // Only the modifier's bits (0x70) are passed to the button, combined with fixed flags.
            CardKt.FilledTonalButton(
                onClick as Function0<Unit>, modifier, enabled, null, null, null, null,
                Expect_jvmKt.rememberComposableLambda(
                    1031206440,
                    SetupScreenKtExternalSyntheticLambda5(labels, index, 0), composer
                ), composer,
                (dirty and 0x70) or 0x30000000, 504
            )
        } else {
            composer.skipToGroupEnd()
        }
    }
}

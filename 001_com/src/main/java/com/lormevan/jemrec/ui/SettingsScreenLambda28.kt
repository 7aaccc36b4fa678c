/*
 * Renders one of six small settings-screen pieces as a composable body, chosen by classId: a text
 * button, a dialog layout, an explanatory text, a second or third text button, or an "Answer again
 * now" settings row. Every branch first asks the composer whether it must run, and otherwise calls
 * skipToGroupEnd so the output already on screen is kept. Click handlers and semantics properties
 * are cached in the composer's remembered slot. Handlers are rebuilt only when the composer
 * reports that state changed or the slot is still empty. The same state field holds a different
 * kind of value in each branch.
 */
package com.lormevan.jemrec.ui

import androidx.compose.material3.CardKt
import androidx.compose.material3.TextKt
import androidx.compose.material3.`TooltipKt$$ExternalSyntheticLambda1`
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsModifierKt
import androidx.compose.ui.window.AndroidDialog_androidKt
import androidx.work.`Data$$ExternalSyntheticLambda0`
import androidx.work.OperationKt

/** Composable content lambdas used by the settings screen; [classId] picks which one runs. */
class SettingsScreenLambda28(
    @JvmField val state: MutableState<*>,
    @JvmField val classId: Byte,
) : Function2<Composer, Int, Unit> {
    override operator fun invoke(composer: Composer, changed: Int) {
        val empty = Composer.Empty
        when (classId.toInt()) {
            0 -> {
                // The second argument is true unless the low two bits of changed equal 2. The
                // composer uses both arguments to decide whether this body must emit again.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val stateChanged = composer.changed(state)
                    var onClick = composer.rememberedValue()
                    // On first composition rememberedValue returns Composer.Empty, so a handler is
                    // built and stored. Later recompositions with the same state reuse that
                    // instance, which keeps the button's onClick argument unchanged. A new state
                    // object forces a new handler bound to it.
                    if (stateChanged || onClick === empty) {
                        @Suppress("UNCHECKED_CAST")
                        onClick = SettingsScreenLambda23(state as MutableState<SettingsDialog?>, 6.toByte())
                        // Storing the handler here is what lets the next recomposition find it
                        // instead of building another one.
                        composer.updateRememberedValue(onClick)
                    }
                    CardKt.TextButton(
                        onClick as Function0<*>, null, false, null, null, null, HapticsKt.`lambda$1098404095`,
                        composer, 805306368, 510
                    )
                } else {
                    // Skipping leaves the previously emitted button in place rather than emitting
                    // nothing.
                    composer.skipToGroupEnd()
                }
            }
            1 -> {
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    var properties = composer.rememberedValue()
                    // The properties depend on no input, so only the empty-slot check applies and
                    // they are built once for this position in the composition.
                    if (properties === empty) {
                        properties = `Data$$ExternalSyntheticLambda0`(8.toByte())
                        composer.updateRememberedValue(properties)
                    }
                    // In this branch state must hold a composable (Composer, Int) lambda, which
                    // becomes the dialog's content. Any other value fails the cast.
                    AndroidDialog_androidKt.DialogLayout(
                        SemanticsModifierKt.semantics(Modifier, false, properties as Function1<*, *>),
                        state.value as Function2<*, *, *>, composer, 0
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            2 -> {
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // In this branch state must hold an AnswerUi. pausedUntil may be null.
                    val pausedUntil = (state.value as AnswerUi).pausedUntil
                    // The second sentence is appended only when pausedUntil is set, with the time
                    // formatted by pauseEnd. For example, a null pausedUntil shows only the first
                    // sentence.
                    TextKt.Text_Nvy7gAk(
                        "You called an emergency number. If they call you back while you cannot pick up, the answering machine would answer them with your greeting, instead of letting your phone ring until you can." +
                                if (pausedUntil != null)
                                    " The pause ends by itself on ${AnsweringMachineScreenKt.pauseEnd(pausedUntil.toLong())}."
                                else {
                                    ""
                                },
                        null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 262142
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            3 -> {
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val stateChanged = composer.changed(state)
                    var onClick = composer.rememberedValue()
                    if (stateChanged || onClick === empty) {
                        onClick = `TooltipKt$$ExternalSyntheticLambda1`(state, 13.toByte())
                        composer.updateRememberedValue(onClick)
                    }
                    CardKt.TextButton(
                        onClick as Function0<*>, null, false, null, null, null, AvatarsKt.`lambda$836793891`,
                        composer, 805306368, 510
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            4 -> {
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // The warning value is fetched on every run rather than remembered.
                    val warning = OperationKt.getWarning()
                    val stateChanged = composer.changed(state)
                    var onClick = composer.rememberedValue()
                    if (stateChanged || onClick === empty) {
                        onClick = `TooltipKt$$ExternalSyntheticLambda1`(state, 18.toByte())
                        composer.updateRememberedValue(onClick)
                    }
                    SettingsListKt.SettingsRow_rwpMyLU(
                        "Answer again now", null,
                        "It stands down for a day after you call an emergency number", warning, 0L, 0L, 0L,
                        onClick as Function0<*>, false, null, null, null, composer, 390, 0, 3954
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                // This branch handles classId 5 and any value outside 0 to 4.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val stateChanged = composer.changed(state)
                    var onClick = composer.rememberedValue()
                    if (stateChanged || onClick === empty) {
                        onClick = `TooltipKt$$ExternalSyntheticLambda1`(state, 14.toByte())
                        composer.updateRememberedValue(onClick)
                    }
                    CardKt.TextButton(
                        onClick as Function0<*>, null, false, null, null, null, AvatarsKt.`_lambda$_576399321`,
                        composer, 805306368, 510
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}

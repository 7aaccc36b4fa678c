/*
 * Draws one chosen caller in the settings list. Variant 0 is a row showing the caller's name,
 * which gets the avatar from SettingsScreenLambda5 and a new instance of this class as its two
 * content lambdas. Variant 1 is the remove button that this row uses. The two public constructors
 * take the same arguments in different orders, and the order alone picks the variant. The button's
 * click handler is built from feedback, model and chosen, and it stays in the composer until any
 * of those three instances changes.
 */
package com.lormevan.jemrec.ui

import androidx.compose.material3.CardKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.lormevan.jemrec.capture.CallRules


// Row for a chosen caller (variant 0) or its remove button (variant 1).
class SettingsScreenLambda71 private constructor(
    private val variant: Byte,
    private val chosen: CallRules.Chosen,
    private val feedback: HapticFeedback,
    private val model: MainViewModel,
) : Function2<Any?, Any?, Any?> {

    /**
     * Putting feedback first selects variant 1, the remove button. Swapping the first two
     * arguments of a call therefore switches silently to the row.
     */
    constructor(feedback: HapticFeedback, model: MainViewModel, chosen: CallRules.Chosen) :
        this(1, chosen, feedback, model)

    constructor(chosen: CallRules.Chosen, feedback: HapticFeedback, model: MainViewModel) :
        this(0, chosen, feedback, model)

    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        when (variant.toInt()) {
            0 -> {
                val composer = composerArg as GapComposer
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // Only chosen.name is shown as text. The subtitle and icon slots get null, and
                    // the avatar and remove button go in as remembered lambdas.
                    SettingsListKt.SettingsRow_rwpMyLU(
                        chosen.name, null, null, null, 0L, 0L, 0L, null, false, null,
                        Expect_jvmKt.rememberComposableLambda(-680925076, SettingsScreenLambda5(chosen, 1), composer),
                        Expect_jvmKt.rememberComposableLambda(
                            -662498323,
                            SettingsScreenLambda71(feedback, model, chosen), composer
                        ),
                        composer, 0, 54, 1022
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                val composer = composerArg as GapComposer
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // Kotlin's or evaluates all three checks on every pass, unlike ||. Each
                    // changedInstance call therefore always runs, and the composer's stored values
                    // stay in step with their positions.
                    val anyChanged = composer.changedInstance(feedback) or composer.changedInstance(model) or
                        composer.changedInstance(chosen)
                    var onClick = composer.rememberedValue()
                    // Otherwise the remembered HomeScreenLambda5 is reused, so the button keeps
                    // one click handler across recompositions that change none of the three
                    // inputs.
                    if (anyChanged || onClick === Composer.Companion.Empty) {
                        onClick = HomeScreenLambda5(feedback, model, chosen, 17)
                        composer.updateRememberedValue(onClick)
                    }
                    // The icon content is variant 0 of SettingsScreenLambda5, the close icon
                    // labelled with the caller's name.
                    CardKt.IconButton(
                        onClick as Function0<*>, null, false, null, null,
                        Expect_jvmKt.rememberComposableLambda(852909583, SettingsScreenLambda5(chosen, 0), composer),
                        composer, 1572864, 62
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}

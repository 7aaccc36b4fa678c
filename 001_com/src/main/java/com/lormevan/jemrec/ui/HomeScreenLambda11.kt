/*
 * Draws one of six controls that act on a MainViewModel with HapticFeedback: four TextButtons with
 * different content lambdas and two "Copy a report" settings rows with a share icon. Each branch
 * first asks the composer whether it must run, and otherwise calls skipToGroupEnd. When it runs,
 * it remembers a HomeScreenLambda3 built from the same feedback and model plus a number of its
 * own, and hands that lambda on as the click action.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.PaddingValuesImpl
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardKt
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ColorSchemeKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.room.util.TableInfoKt
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

/** Buttons and rows that act on the view model with haptic feedback; [classId] picks which. */
internal class HomeScreenLambda11(
    private val feedback: HapticFeedback,
    private val model: MainViewModel,
    private val classId: Byte
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (classId.toInt()) {
            0 -> {
                val composer = p1 as GapComposer
                // The body is skipped only when the composer allows it; p2 and 3 != 2 is false
                // when the low two bits equal 2, so p2 = 6 gives false and p2 = 7 gives true.
                if (composer.shouldExecute(p2 as Int and 1, p2 and 3 != 2)) {
                    // changedInstance is checked for both captured objects and combined with a
                    // non-short-circuit or. The cached click lambda is rebuilt when either
                    // instance differs from the last composition, or when the slot is still Empty;
                    // otherwise the stored HomeScreenLambda3 is reused.
                    val value = composer.changedInstance(feedback) or composer.changedInstance(model)
                    var value2 = composer.rememberedValue()
                    if (value || value2 == Composer.Companion.Empty) {
                        // Each branch passes a different third number to HomeScreenLambda3: 6, 4,
                        // 12, 11, 18 and 20 in branch order.
                        value2 = HomeScreenLambda3(feedback, model, 6)
                        composer.updateRememberedValue(value2)
                    }
                    CardKt.TextButton(value2 as Function0<*>, null, false, null, null, null,
                        HapticsKt.`lambda$1274228059`, composer, 805306368, 510)
                } else composer.skipToGroupEnd()
                return Unit
            }
            1 -> {
                val composer = p1 as GapComposer
                if (composer.shouldExecute(p2 as Int and 1, p2 and 3 != 2)) {
                    // The share icon is fetched before the remember step. The row's title,
                    // subtitle and icon are fixed, and only the click lambda depends on feedback
                    // and model.
                    val share = TableInfoKt.getShare()
                    val value = composer.changedInstance(feedback) or composer.changedInstance(model)
                    var value2 = composer.rememberedValue()
                    if (value || value2 == Composer.Companion.Empty) {
                        value2 = HomeScreenLambda3(feedback, model, 4)
                        composer.updateRememberedValue(value2)
                    }
                    val label = "Copy a report"
                    // The subtitle differs from the one in branch 3's row, which has the same
                    // title but describes how the last call was recorded.
                    SettingsListKt.SettingsRow_rwpMyLU(label, null,
                        "This phone and what the tests found, to paste into a report on GitHub", share, 0L, 0L,
                        0L, value2 as Function0<*>, false, null, null, null, composer, 390, 0, 3954)
                } else composer.skipToGroupEnd()
                return Unit
            }
            2 -> {
                val composer = p1 as GapComposer
                if (composer.shouldExecute(p2 as Int and 1, p2 and 3 != 2)) {
                    val value = composer.changedInstance(feedback) or composer.changedInstance(model)
                    var value2 = composer.rememberedValue()
                    if (value || value2 == Composer.Companion.Empty) {
                        value2 = HomeScreenLambda3(feedback, model, 12)
                        composer.updateRememberedValue(value2)
                    }
                    CardKt.TextButton(value2 as Function0<*>, null, false, null, null, null,
                        HapticsKt.`lambda$136718398`, composer, 805306368, 510)
                } else composer.skipToGroupEnd()
                return Unit
            }
            3 -> {
                val composer = p1 as GapComposer
                if (composer.shouldExecute(p2 as Int and 1, p2 and 3 != 2)) {
                    val share2 = TableInfoKt.getShare()
                    val value3 = composer.changedInstance(feedback) or composer.changedInstance(model)
                    var value4 = composer.rememberedValue()
                    if (value3 || value4 == Composer.Companion.Empty) {
                        value4 = HomeScreenLambda3(feedback, model, 11)
                        composer.updateRememberedValue(value4)
                    }
                    // Same title as branch 1, but the subtitle says the report has no numbers or
                    // names, and this branch uses HomeScreenLambda3 number 11 instead of 4.
                    SettingsListKt.SettingsRow_rwpMyLU("Copy a report", null,
                        "This phone and how its last call was recorded, to paste into a report on GitHub. No numbers or names in it",
                        share2, 0L, 0L, 0L, value4 as Function0<*>, false, null, null, null, composer, 6, 0, 3954)
                } else composer.skipToGroupEnd()
                return Unit
            }
            4 -> {
                val composer = p1 as GapComposer
                if (composer.shouldExecute(p2 as Int and 1, p2 and 3 != 2)) {
                    val value5 = composer.changedInstance(feedback) or composer.changedInstance(model)
                    var value6 = composer.rememberedValue()
                    if (value5 || value6 == Composer.Companion.Empty) {
                        value6 = HomeScreenLambda3(feedback, model, 18)
                        composer.updateRememberedValue(value6)
                    }
                    CardKt.TextButton(value6 as Function0<*>, null, false, null, null, null,
                        ReportsKt.`_lambda$_1069366898`, composer, 805306368, 510)
                } else composer.skipToGroupEnd()
                return Unit
            }
            else -> {
                val composer = p1 as GapComposer
                if (composer.shouldExecute(p2 as Int and 1, p2 and 3 != 2)) {
                    val value7 = composer.changedInstance(feedback) or composer.changedInstance(model)
                    var value8 = composer.rememberedValue()
                    if (value7 || value8 == Composer.Companion.Empty) {
                        value8 = HomeScreenLambda3(feedback, model, 20)
                        composer.updateRememberedValue(value8)
                    }
                    val function = value8 as Function0<*>
                    val contentPadding: PaddingValuesImpl = ButtonDefaults.ContentPadding
                    // Unlike the other buttons, this one sets its colours:
                    // textButtonColors_ro_MJ88 gets the error colour of the current ColorScheme,
                    // read from LocalColorScheme.
                    CardKt.TextButton(function, null, false, null,
                        ButtonDefaults.textButtonColors_ro_MJ88(
                            (composer.consume(ColorSchemeKt.LocalColorScheme) as ColorScheme).error,
                            composer),
                        null, AvatarsKt.`lambda$1992421690`, composer, 805306368, 494)
                } else composer.skipToGroupEnd()
                return Unit
            }
        }
    }
}

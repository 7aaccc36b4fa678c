/*
 * Draws one of six small Compose button bodies, picked by a byte fixed at construction: four text
 * buttons and two settings rows titled "Copy a report". Each call takes the composer and the
 * change flags and decides whether the body must run, or else skips the group. When the body runs,
 * it fetches a remembered click handler. That handler is rebuilt as a HeaderPartsLambda8 from the
 * same haptic feedback and view model only on first composition or when either instance changed.
 * It is then passed as onClick to the button or row.
 */
package com.lormevan.jemrec.ui

import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ColorSchemeKt
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlin.math.MathKt

/**
 * Implements a two-argument function so it can be handed to Compose as content; feedback and model
 * are the keys that decide when a stored click handler must be rebuilt.
 */
class `HomeScreenLambda37`(
  private val feedback: HapticFeedback,
  private val model: MainViewModel,
  // Selects which of the button bodies this lambda draws
  private val classId: Byte,
) : Function2<Any?, Any?, Any> {
  /**
   * p1 must be a GapComposer and p2 an Int, or the casts throw; every branch returns Unit.
   */
  public override fun invoke(p1: Any?, p2: Any?): Any {
    // Values 0 to 4 pick fixed branches; any other byte, negatives included, falls to the last
    // branch.
    when (classId.toInt()) {
      0 -> {
        val composer = p1 as GapComposer
        val changed = p2 as Int
        // The body may be skipped only when the low two bits of changed equal 2; for example
        // changed = 6 gives 2 and may skip, while changed = 7 gives 3, which passes true and
        // forces the body to run.
        if (composer.shouldExecute(changed and 1, changed and 3 != 2)) {
          // Uses or rather than || so both instances are always checked, keeping the composer's
          // slot reads in the same order on every pass.
          var result = composer.changedInstance(feedback) or composer.changedInstance(model)
          var it = composer.rememberedValue()
          // Composer.Empty means nothing was stored in this slot yet, as on first composition.
          if (result || it === Composer.Empty) {
            // The byte given to HeaderPartsLambda8 differs per branch (7, 4, 6, 15, 14, 22), so
            // each button is bound to a differently built handler.
            it = `HeaderPartsLambda8`(feedback, model, 7.toByte())
            composer.updateRememberedValue(it)
          }
          // Reusing the stored handler keeps onClick the same instance across recompositions while
          // feedback and model stay unchanged.
          TextButton(
            onClick = it as Function0<Unit>,
            content = HapticsKt.`lambda_1314312510`,
            composer = composer,
            changed = 805306368,
            changed1 = 510,
          )
        } else { 
          // Even when skipping, the composer must be moved past this group so the slots read after
          // it still line up.
          composer.skipToGroupEnd()
        }
        return Unit
      }
      1 -> {
        val composer = p1 as GapComposer
        val changed = p2 as Int
        if (composer.shouldExecute(changed and 1, changed and 3 != 2)) {
          var result = composer.changedInstance(feedback) or composer.changedInstance(model)
          var it = composer.rememberedValue()
          if (result || it === Composer.Empty) {
            it = `HeaderPartsLambda8`(feedback, model, 4.toByte())
            composer.updateRememberedValue(it)
          }
          // Shares its title and share icon with branch 4; the two rows differ only in subtitle
          // and in the first change mask.
          SettingsRow(
            title = "Copy a report",
            onClick = it as Function0<Unit>,
            subtitle = "This phone and what the tests found, to paste into a report on GitHub",
            icon = MathKt.getShare(),
            composer = composer,
            changed = 390,
            changed1 = 0,
            changed2 = 3954,
          )
        } else { 
          composer.skipToGroupEnd()
        }
        return Unit
      }
      2 -> {
        val composer = p1 as GapComposer
        val changed = p2 as Int
        if (composer.shouldExecute(changed and 1, changed and 3 != 2)) {
          var result = composer.changedInstance(feedback) or composer.changedInstance(model)
          var it = composer.rememberedValue()
          if (result || it === Composer.Empty) {
            it = `HeaderPartsLambda8`(feedback, model, 6.toByte())
            composer.updateRememberedValue(it)
          }
          TextButton(
            onClick = it as Function0<Unit>,
            content = HapticsKt.`lambda_972197257`,
            composer = composer,
            changed = 805306368,
            changed1 = 510,
          )
        } else { 
          composer.skipToGroupEnd()
        }
        return Unit
      }
      3 -> {
        val composer = p1 as GapComposer
        val changed = p2 as Int
        if (composer.shouldExecute(changed and 1, changed and 3 != 2)) {
          var result = composer.changedInstance(feedback) or composer.changedInstance(model)
          var it = composer.rememberedValue()
          if (result || it === Composer.Empty) {
            it = `HeaderPartsLambda8`(feedback, model, 15.toByte())
            composer.updateRememberedValue(it)
          }
          TextButton(
            onClick = it as Function0<Unit>,
            content = HapticsKt.`lambda_1596745883`,
            composer = composer,
            changed = 805306368,
            changed1 = 510,
          )
        } else { 
          composer.skipToGroupEnd()
        }
        return Unit
      }
      4 -> {
        val composer = p1 as GapComposer
        val changed = p2 as Int
        if (composer.shouldExecute(changed and 1, changed and 3 != 2)) {
          var result = composer.changedInstance(feedback) or composer.changedInstance(model)
          var it = composer.rememberedValue()
          if (result || it === Composer.Empty) {
            it = `HeaderPartsLambda8`(feedback, model, 14.toByte())
            composer.updateRememberedValue(it)
          }
          SettingsRow(
            title = "Copy a report",
            onClick = it as Function0<Unit>,
            subtitle = "This phone and how its last call was recorded, to paste into a report on GitHub. No numbers or names in it",
            icon = MathKt.getShare(),
            composer = composer,
            changed = 6,
            changed1 = 0,
            changed2 = 3954,
          )
        } else { 
          composer.skipToGroupEnd()
        }
        return Unit
      }
      else -> {
        // Unlike the other text buttons, this one sets its content color to the error color of the
        // current theme's scheme, read from LocalColorScheme, and passes 494 instead of 510 as the
        // second mask.
        val composer = p1 as GapComposer
        val changed = p2 as Int
        if (composer.shouldExecute(changed and 1, changed and 3 != 2)) {
          var result = composer.changedInstance(feedback) or composer.changedInstance(model)
          var it = composer.rememberedValue()
          if (result || it === Composer.Empty) {
            it = `HeaderPartsLambda8`(feedback, model, 22.toByte())
            composer.updateRememberedValue(it)
          }
          TextButton(
            onClick = it as Function0<Unit>,
            content = HapticsKt.`lambda_1992421690`,
            colors = ButtonDefaults.textButtonColors(
                contentColor = (composer.consume(ColorSchemeKt.LocalColorScheme) as ColorScheme).error,
                composer = composer,
              ),
            composer = composer,
            changed = 805306368,
            changed1 = 494,
          )
        } else { 
          composer.skipToGroupEnd()
        }
        return Unit
      }
    }
  }
}

/*
 * Holds one click handler and, on invoke, draws one of eight pieces of UI around it: a SelectTip,
 * six TextButtons with different content lambdas, or an "Add a contact" settings row. Ids 1 to 6
 * and the else branch first ask the composer whether to run. When it declines, skipToGroupEnd
 * keeps the earlier output instead of drawing again. Only the id 0 branch runs unconditionally,
 * and it passes flags built from the constant 1.
 */
package com.lormevan.jemrec.ui

import androidx.compose.material3.CardKt
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ColorSchemeKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.StaticProvidableCompositionLocal
import androidx.compose.runtime.Updater
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.room.util.TableInfoKt
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

/** Shared composable lambda around one click handler; [classId] picks what is drawn. */
internal class HomeScreenLambda1(
    private val onClick: Function0<*>,
    private val classId: Byte
) : Function2<Any?, Any?, Any?> {
    /**
     * This secondary constructor always yields class id 0, the SelectTip variant, and does not
     * store its Int argument.
     */
    constructor(onClick: Function0<*>, unused: Int) : this(onClick, 0.toByte())
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (classId.toInt()) {
            0 -> {
                val composer = p1 as GapComposer
                // p2 is cast here but its value is not used, because SelectTip always gets
                // updateChangedFlags(1).
                p2 as Int
                SelectTip(
                    onClick,
                    composer,
                    Updater.updateChangedFlags(1)
                )
                return Unit
            }
            1 -> {
                val composer = p1 as GapComposer
                // Both arguments come from the incoming flags. p2 and 1 gives the low bit, and p2
                // and 3 != 2 is false only when the two low bits are exactly 2. For example, p2 =
                // 2 gives 0 and false, while p2 = 3 gives 1 and true.
                if (composer.shouldExecute(p2 as Int and 1, p2 and 3 != 2)) {
                    CardKt.TextButton(onClick, null, false, null, null, null, AvatarsKt.`lambda$343937459`,
                        composer, 805306368, 510)
                } else composer.skipToGroupEnd()
                return Unit
            }
            2 -> {
                val composer = p1 as GapComposer
                if (composer.shouldExecute(p2 as Int and 1, p2 and 3 != 2)) {
                    CardKt.TextButton(onClick, null, false, null, null, null, HapticsKt.`lambda$204938552`,
                        composer, 805306368, 510)
                } else composer.skipToGroupEnd()
                return Unit
            }
            3 -> {
                val composer = p1 as GapComposer
                if (composer.shouldExecute(p2 as Int and 1, p2 and 3 != 2)) {
                    CardKt.TextButton(onClick, null, false, null, null, null, HapticsKt.`_lambda$_1251318737`,
                        composer, 805306368, 510)
                } else composer.skipToGroupEnd()
                return Unit
            }
            4 -> {
                val composer = p1 as GapComposer
                if (composer.shouldExecute(p2 as Int and 1, p2 and 3 != 2)) {
                    val local: StaticProvidableCompositionLocal<ColorScheme> = ColorSchemeKt.LocalColorScheme
                    // Two colour arguments of SettingsRow_rwpMyLU both get the current
                    // ColorScheme's primary colour, and each comes from a separate read of
                    // LocalColorScheme.
                    val primary = (composer.consume(local) as ColorScheme).primary
                    val primary2 = (composer.consume(local) as ColorScheme).primary
                    val person: ImageVector = TableInfoKt.getPerson()
                    // The click lambda is cached in the composer and rebuilt only when onClick has
                    // changed or nothing has been stored yet (Empty). Recompositions with the same
                    // handler therefore reuse the same SettingsScreenLambda103 instance.
                    val value = composer.changed(onClick)
                    var value2 = composer.rememberedValue()
                    if (value || value2 == Composer.Companion.Empty) {
                        value2 = SettingsScreenLambda103(onClick, 0)
                        composer.updateRememberedValue(value2)
                    }
                    SettingsListKt.SettingsRow_rwpMyLU("Add a contact", null, null, person, 0L, primary, primary2,
                        value2 as Function0<*>, false, null, null, null, composer, 6, 0, 3862)
                } else composer.skipToGroupEnd()
                return Unit
            }
            5 -> {
                val composer = p1 as GapComposer
                if (composer.shouldExecute(p2 as Int and 1, p2 and 3 != 2)) {
                    CardKt.TextButton(onClick, null, false, null, null, null, HapticsKt.`_lambda$_1596668373`,
                        composer, 805306368, 510)
                } else composer.skipToGroupEnd()
                return Unit
            }
            6 -> {
                val composer = p1 as GapComposer
                if (composer.shouldExecute(p2 as Int and 1, p2 and 3 != 2)) {
                    CardKt.TextButton(onClick, null, false, null, null, null, ReportsKt.`_lambda$_1976605238`,
                        composer, 805306368, 510)
                } else composer.skipToGroupEnd()
                return Unit
            }
            else -> {
                val composer = p1 as GapComposer
                if (composer.shouldExecute(p2 as Int and 1, p2 and 3 != 2)) {
                    CardKt.TextButton(onClick, null, false, null, null, null, ReportsKt.`lambda$267953160`,
                        composer, 805306368, 510)
                } else composer.skipToGroupEnd()
                return Unit
            }
        }
    }
}

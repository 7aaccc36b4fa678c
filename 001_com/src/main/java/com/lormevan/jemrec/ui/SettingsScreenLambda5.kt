/*
 * Draws one of two small pieces for a CallRules.Chosen caller: a close icon whose content
 * description names the caller, or the caller's avatar built from name and photo. Both branches
 * skip drawing when the composer reports no change.
 */
package com.lormevan.jemrec.ui

import androidx.compose.material3.IconKt
import androidx.compose.runtime.GapComposer
import androidx.room.util.TableInfoKt
import com.lormevan.jemrec.capture.CallRules


// Remove icon (variant 0) or avatar (otherwise) for a chosen caller.
class SettingsScreenLambda5(private val chosen: CallRules.Chosen, private val variant: Byte) :
    Function2<Any?, Any?, Any?> {

    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        when (variant.toInt()) {
            0 -> {
                val composer = composerArg as GapComposer
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // The description joins "Remove " with chosen.name, so a screen reader
                    // announces which caller this button removes.
                    IconKt.Icon_ww6aTOc_2(TableInfoKt.getClose(), "Remove " + chosen.name, null, 0L, composer, 0, 12)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                val composer = composerArg as GapComposer
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // Only name and photo come from chosen. The other avatar arguments are passed
                    // as zero or null.
                    AvatarsKt.CallerAvatar_eRoqXDI(chosen.name, chosen.photo, 0.0f, 0L, 0L, null, composer, 0, 60)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }

}

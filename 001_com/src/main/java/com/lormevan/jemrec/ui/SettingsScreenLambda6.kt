/*
 * Works as a one-argument callback over a UiState: variant 0 adds the recorder status row to a
 * SettingsGroupScope, and any other variant turns a PlayThrough into its display text.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.internal.ComposableLambdaImpl

import com.lormevan.jemrec.playback.PlayThrough

// Adds the recorder status row (variant 0) or labels a play-through choice (otherwise).
class SettingsScreenLambda6(private val uiState: UiState, private val variant: Byte) : Function1<Any?, Any?> {

    override fun invoke(arg: Any?): Any? {
        when (variant.toInt()) {
            0 -> {
                val scope = arg as SettingsGroupScope
                // Wraps variant 0 of SettingsScreenLambda48 in a ComposableLambdaImpl so that the
                // row draws from this same uiState. This branch returns Unit.
                scope.row(null, ComposableLambdaImpl(-1936745355, true, SettingsScreenLambda48(uiState, 0)))
                return Unit
            }
            else -> {
                val through = arg as PlayThrough
                // This branch returns the label itself, which depends on raiseAvailable as well as
                // on the choice.
                return HapticsKt.playThroughLabel(through, uiState.raiseAvailable)
            }
        }
    }

}

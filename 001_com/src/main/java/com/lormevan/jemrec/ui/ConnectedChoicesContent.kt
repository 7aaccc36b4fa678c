/*
 * Holds the arguments for ConnectedChoices and replays them on invoke. It passes the stored
 * choices, selection, callbacks, modifier and enabled flag.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

import kotlin.jvm.functions.Function2

class ConnectedChoicesContent<T>(
    val choices: List<T>,
    private val selected: T,
    private val onSelected: (T) -> Unit,
    private val labelOf: (T) -> String,
    private val modifier: Modifier,
    private val enabled: Boolean,
    changed: Int,
    private val default: Int,
) : Function2<GapComposer, Int, Unit> {
    override fun invoke(composer: GapComposer, flags: Int) {
        // The incoming flags are not used. The changed flags come from updateChangedFlags with a
        // fixed value, and default is passed through as stored.
        ConnectedChoices(choices, selected, onSelected, labelOf, modifier, enabled, composer, Updater.updateChangedFlags(385), default)
        return
    }
}

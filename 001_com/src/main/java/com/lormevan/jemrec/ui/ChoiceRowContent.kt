/*
 * Stores ChoiceRow arguments as a function of composer and flags. Each invoke calls ChoiceRow
 * again with the same title, selection, click handler and choices.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater

import kotlin.jvm.functions.Function2

class ChoiceRowContent<T>(
    private val title: String,
    private val selected: Boolean,
    private val onClick: () -> Unit,
    private val choices: List<T>,
    changed: Int,
) : Function2<GapComposer, Int, Unit> {
    override fun invoke(composer: GapComposer, flags: Int) {
        ChoiceRow(title, selected, onClick, choices, composer, Updater.updateChangedFlags(1))
        return
    }
}

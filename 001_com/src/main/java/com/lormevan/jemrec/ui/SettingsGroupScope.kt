package com.lormevan.jemrec.ui

import androidx.compose.runtime.Composable

/**
 * Rows keep insertion order; a duplicate key is added again, not replaced.
 */
class SettingsGroupScope {
    val rows = ArrayList<Pair<Any?, @Composable () -> Unit>>()

    fun row(key: Any?, content: @Composable () -> Unit) {
        this.rows.add(Pair(key, content))
    }
}

/** A radio row in the group, keyed by its [title]: marked when [selected]; a tap calls [onSelect]. */
fun SettingsGroupScope.choice(title: String, selected: Boolean, onSelect: () -> Unit) {
    row(title) { ChoiceRow(label = title, selected = selected, onClick = onSelect, details = emptyList()) }
}

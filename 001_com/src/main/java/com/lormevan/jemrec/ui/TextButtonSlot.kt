package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** A slot holding a text button that shows [label] and runs [onClick]. */
internal fun textButtonSlot(
    onClick: () -> Unit,
    label: @Composable RowScope.() -> Unit,
): @Composable () -> Unit = {
    TextButton(onClick = onClick, content = label)
}

/*
 * Recomposes a ChoiceDialog from twelve captured values each time it is invoked.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.Composable

class SettingsListLambda20(
    private val title: String,
    private val options: List<Any?>,
    private val selected: Any?,
    private val onSelect: (Any?) -> Unit,
    private val label: (Any?) -> String,
    private val onDismiss: () -> Unit,
    private val subtitleText: String,
    private val subtitle: (Any?) -> String?,
    private val enabled: Boolean,
    private val keepOpen: Boolean,
    private val leading: (@Composable () -> Unit)?,
    private val trailing: (@Composable () -> Unit)?,
) {
    /**
     * All arguments are passed positionally, so their order must match ChoiceDialog's parameters;
     * swapping same-typed values such as enabled and keepOpen would still compile but change
     * behaviour.
     */
    @Composable
    operator fun invoke() = ChoiceDialog(
        title,
        options,
        selected,
        onSelect,
        label,
        onDismiss,
        subtitleText,
        subtitle,
        enabled,
        keepOpen,
        leading,
        trailing,
    )
}

/*
 * Draws one of two settings rows, chosen by classId. Case 0 is the switch between recording every
 * call and asking per call, and any other value is the messenger calls row that opens the
 * messenger settings. Both rows read UiState, and both get their header mark from headerMark with
 * the shared marks and recorder status.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** The recording mode switch and the messenger calls row. */
internal class SettingsScreenRows(
    private val state: UiState,
    private val marks: Marks,
    private val status: RecorderStatus,
    private val model: MainViewModel,
    private val classId: Byte
) {
    @Composable
    operator fun invoke() {
        when (classId.toInt()) {
            // remember(model) keeps the same callback object across recompositions for as long as
            // model stays the same.
            0 ->
            SwitchRow(
                headline = "Record every call",
                checked = state.automatic,
                onCheckedChange = remember(model) { model::setAutomatic },
                description =
                    if (state.automatic) "Every call, without asking"
                    else "Asks with a notification when a call starts. The opening seconds are not saved.",
                mark = headerMark(Marked.AUTO, marks, status)
            )
            else ->
            SettingsRow(
                headline = "Messenger calls",
                description =
                    when {
                        // The first matching case wins: no platform support, then no supported app
                        // installed, then the labels of the installed apps whose package is
                        // enabled. If two apps are installed and only one is enabled, just that
                        // label shows; if none is enabled, the joined string is empty and becomes
                        // "Off".
                        !state.voipSupported -> "Needs Android 14 or later"
                        state.voipInstalled.isEmpty() -> "None of the supported apps is installed"
                        else ->
                            state.voipInstalled
                                .filter { it.pkg in state.voipEnabled }
                                .joinToString(", ", transform = { it.label })
                                .ifEmpty { "Off" }
                    },
                onClick = remember(model) { { model.openMessengers() } },
                mark = headerMark(Marked.MESSENGERS, marks, status)
            )
        }
    }
}

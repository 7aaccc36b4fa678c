/*
 * Holds a click callback and a flag and, when invoked inside a composition, emits one of three
 * pieces of UI chosen by classId: a text button, a back handler, or another text button whose
 * content differs only in the first argument passed to SettingsListLambda28.
 */
package com.lormevan.jemrec.ui

import androidx.activity.compose.BackHandler
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

class SettingsListLambda16 {
    // Picks which of the merged lambda bodies runs.
    private val classId: Byte
    private val onClick: () -> Unit
    private val flag: Boolean

    /**
     * marker is never read; this constructor always selects the back-handler branch.
     */
    constructor(
        flag: Boolean,
        onClick: () -> Unit,
        marker: Int,
    ) {
        classId = 1
        this.flag = flag
        this.onClick = onClick
    }

    constructor(
        onClick: () -> Unit,
        flag: Boolean,
        classId: Byte,
    ) {
        this.classId = classId
        this.onClick = onClick
        this.flag = flag
    }

    @Composable
    operator fun invoke() {
        when (classId.toInt()) {
            0 -> {
                TextButton(
                    onClick = onClick,
                    content = SettingsListLambda28(1, flag),
                )
            }
            1 -> {
                // Back presses reach onClick only while flag is true.
                BackHandler(
                    enabled = flag,
                    onBack = onClick,
                )
            }
            else -> {
                TextButton(
                    onClick = onClick,
                    content = SettingsListLambda28(0, flag),
                )
            }
        }
    }
}

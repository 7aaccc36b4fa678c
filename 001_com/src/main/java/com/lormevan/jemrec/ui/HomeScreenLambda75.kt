package com.lormevan.jemrec.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Icon of the keep toggle. It offers to stop keeping when the selection is already [kept]. */
fun keepSelectedIcon(kept: Boolean): @Composable () -> Unit = {
    Icon(
        imageVector = if (kept) KeepIcons.NotKept else KeepIcons.Kept,
        contentDescription = if (kept) "Stop keeping selected" else "Keep selected",
        tint = MaterialTheme.colorScheme.primary,
    )
}

/** Explains the carrier's voicemail timer. [canLengthen] adds the part about making it wait the longest. */
fun carrierTimerText(canLengthen: Boolean): @Composable () -> Unit = {
    Text(
        "Your carrier's own voicemail takes calls nobody answers, after its own timer. JemRec has to answer first. JemRec can ask your carrier for the timer" +
            (if (canLengthen)
                ", and make it wait the longest it allows, 30 seconds - your carrier's voicemail then still takes calls JemRec does not. It is your carrier's setting, so it stays if JemRec goes."
            else
                ".")
    )
}

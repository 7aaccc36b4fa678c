package com.lormevan.jemrec.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading

/** Marks a heading; with a [detail], it is read out as "label, detail". */
fun headingSemantics(
    detail: String?,
    label: String,
): SemanticsPropertyReceiver.() -> Unit = {
    heading()
    if (detail != null) {
        // Without a detail no description is set, so the heading keeps its default read-out
        // instead of a label followed by an empty part.
        contentDescription = "$label, $detail"
    }
}

/** Reads out the two parts joined without a separator. */
fun joinedDescription(
    first: String,
    second: String,
): SemanticsPropertyReceiver.() -> Unit = {
    contentDescription = first + second
}

package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.updateChangedFlags

/** Restarts a button label with the text it was first composed with. */
class ButtonLabelContent(
    val text: String,
    changed: Int,
) : Function2<GapComposer, Int, Unit> {
    /**
     * Only the low 8 bits of the flags are kept; they are widened back before use.
     */
    val changed: Byte = changed.toByte()

    override fun invoke(composer: GapComposer, changedFlags: Int) {
        // OR-ing 1 forces the label to recompose.
        ButtonLabel(this.text, composer, updateChangedFlags(this.changed.toInt() or 1))
    }
}

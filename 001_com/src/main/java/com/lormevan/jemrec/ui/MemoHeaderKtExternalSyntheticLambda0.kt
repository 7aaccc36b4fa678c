/*
 * Turns a header mark into accessibility or test semantics each time Compose applies it to a
 * semantics receiver; the mark and the kind are fixed at construction and read on every call.
 */
package com.lormevan.jemrec.ui

import androidx.compose.ui.semantics.SemanticsPropertiesKt
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.media3.session.`MediaSessionStub$$ExternalSyntheticLambda8`

// Semantics of a header mark: kind 0 sets the content description, any other kind the test tag.
class MemoHeaderKtExternalSyntheticLambda0(@JvmField val mark: HeaderMark, @JvmField val kind: Byte) :
    Function1<Any?, Any?> {

    override fun invoke(o: Any?): Any? {
        val receiver = o as SemanticsPropertyReceiver
        when (kind.toInt()) {
            0 -> {
                // The setting's ordinal picks the text: ordinal 0 gives an empty description, and
                // ordinals 1 to 3 give fixed words or words built from the day count.
                val description = when (mark.setting.ordinal) {
                    0 -> ""
                    1 -> "Answering machine on"
                    2 -> "Messenger calls on"
                    3 -> "Auto-delete after " + HapticsKt.ageWords(mark.days)
                    else -> {
                        // Any other ordinal calls the shared helper and returns null without
                        // setting a description.
                        `MediaSessionStub$$ExternalSyntheticLambda8`.`m$2`()
                        return null
                    }
                }
                SemanticsPropertiesKt.setContentDescription(receiver, description)
                return Unit
            }
            else -> {
                // For example, a lit mark labelled "rec" gets the tag "mark-rec-lit", and a dark
                // one gets "mark-rec-dark".
                SemanticsPropertiesKt.setTestTag(receiver, "mark-" + mark.label + "-" + (if (mark.lit) "lit" else "dark"))
                return Unit
            }
        }
    }
}

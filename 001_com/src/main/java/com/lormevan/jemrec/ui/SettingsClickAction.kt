/*
 * Keeps the inputs of two click handlers in shared untyped fields and dispatches on variant when
 * invoked. The casts in invoke are valid only because each constructor fills the fields with the
 * types its variant expects.
 */
package com.lormevan.jemrec.ui

import android.content.Context

import androidx.compose.ui.hapticfeedback.HapticFeedback

import com.lormevan.jemrec.calls.AfterCall
import com.lormevan.jemrec.recordings.LostMessages

import java.util.Date

/** Click handler shared by two actions, chosen by [variant]. */
class SettingsClickAction : Function0<Unit> {
    val variant: Byte
    /**
     * HapticFeedback for variant 0, or LostMessages.Lost for variant 1.
     */
    val subject: Any?
    val flag: Boolean
    /**
     * The change function for variant 0, or the Context for variant 1.
     */
    val target: Any?
    val argument: Any?

    /** Taps, then passes [value] to [change] unless [selected] is already set. */
    constructor(
        feedback: HapticFeedback,
        selected: Boolean,
        change: Function1<*, *>,
        value: Any?,
    ) : super() {
        this.variant = 0
        this.subject = feedback
        this.flag = selected
        this.target = change
        this.argument = value
    }

    /** Adds a `t:` entry to [AfterCall] for a counted [lost] item at [date]. */
    constructor(lost: LostMessages.Lost, context: Context, date: Date, incoming: Boolean) : super() {
        this.variant = 1
        this.subject = lost
        this.target = context
        this.argument = date
        this.flag = incoming
    }

    override fun invoke() {
        when (this.variant.toInt()) {
            0 -> {
                tap(this.subject as HapticFeedback)
                // An option that is already selected only taps, so clicking it again sends no
                // change.
                if (!this.flag) {
                    @Suppress("UNCHECKED_CAST")
                    (this.target as Function1<Any?, Any?>).invoke(this.argument)
                }
            }

            else -> {
                val lost = this.subject as LostMessages.Lost
                val context = this.target as Context
                val date = this.argument as Date
                if (lost.counted)
                    // For a date 1000 ms after the epoch with incoming set, the entry is
                    // "t:1000:in:0"; an item that is not counted adds nothing.
                    AfterCall.add(context,
                        "t:" + date.time + ":" + ((if (this.flag)
                            "in"
                        else
                            "out")) + ":0")
            }
        }
    }
}

/*
 * Shows one of four dialog texts about deleting recordings, each worded either for exactly one
 * recording or for count of them. The number is captured at construction, so a different count
 * needs a new instance. Every branch skips drawing when the composer says nothing has to run.
 */
package com.lormevan.jemrec.ui

import androidx.compose.material3.TextKt
import androidx.compose.runtime.GapComposer
import kotlin.Unit
import kotlin.jvm.functions.Function2

/** Texts of the delete dialogs, worded for one or [count] recordings; [classId] picks which. */
internal class HomeScreenLambda13(
    private val count: Int,
    private val classId: Byte
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (classId.toInt()) {
            0 -> {
                val composer = p1 as GapComposer
                if (composer.shouldExecute(p2 as Int and 1, p2 and 3 != 2)) {
                    // Only count == 1 gets the singular wording, and any other value, including 0
                    // or a negative, uses the plural. So count = 3 shows "Delete 3 recordings?"
                    // and count = 0 shows "Delete 0 recordings?".
                    TextKt.Text_Nvy7gAk(
                        if (count == 1) "Delete this recording?" else "Delete " + count + " recordings?",
                        null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 262142)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            1 -> {
                val gapComposer = p1 as GapComposer
                if (gapComposer.shouldExecute(p2 as Int and 1, p2 and 3 != 2)) {
                    // Both wordings say the items can be restored from Recently deleted for 30
                    // days; count = 2 gives "All 2 of them go to Recently deleted, ...".
                    val textString = if (count == 1) "It goes to Recently deleted, in Settings, where it can be restored for 30 days." else "All " + count + " of them go to Recently deleted, in Settings, where they can be restored for 30 days."
                    TextKt.Text_Nvy7gAk(textString, null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, gapComposer, 0, 0, 262142)
                } else {
                    gapComposer.skipToGroupEnd()
                }
                return Unit
            }
            2 -> {
                val composer = p1 as GapComposer
                if (composer.shouldExecute(p2 as Int and 1, p2 and 3 != 2)) {
                    TextKt.Text_Nvy7gAk(if (count == 1) "Delete it for good?" else "Delete all " + count + " for good?", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 262142)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                val value = p1 as GapComposer
                if (value.shouldExecute(p2 as Int and 1, p2 and 3 != 2)) {
                    TextKt.Text_Nvy7gAk(if (count == 1) 
                        "The recording in Recently deleted is deleted now, and cannot be restored." 
                        else "All " + count + " recordings in Recently deleted are deleted now, and cannot be restored.", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, value, 0, 0, 262142)
                } else {
                    value.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}

/*
 * Replays a TransportBar call for a recording, given its position and duration values, plus
 * skeleton and live content lambdas. The captured events object is forwarded unchanged.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.updateChangedFlags
import com.lormevan.jemrec.recordings.Recording

class RecordingRowsLambda38(
    val recording: Recording,
    val events: RowEvents,
    val pos: Long,
    val dur: Long,
    val skeletonContent: ComposableLambdaImpl,
    val liveContent: ComposableLambdaImpl,
    val changed: Int
) : Function2<GapComposer, Int, Unit> {
    override fun invoke(
        composer: GapComposer,
        force: Int
    ) {
        // Only bit 0 is added to the captured flags before updateChangedFlags; for example, 6
        // becomes 7, and a value that already has bit 0 set stays the same.
        val flags = updateChangedFlags(changed or 1)
        TransportBar(
            recording = recording,
            events = events,
            pos = pos,
            dur = dur,
            skeletonContent = skeletonContent,
            liveContent = liveContent,
            composer = composer,
            changed = (flags)
        )
    }
}

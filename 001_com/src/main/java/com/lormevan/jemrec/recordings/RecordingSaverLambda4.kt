/*
 * Maps a part to its tags, with the two flags fixed when the lambda is made.
 */
package com.lormevan.jemrec.recordings

import com.lormevan.jemrec.recordings.RecordingSaver.Part

/** The tags for a part, taken from the part itself; a negative call time is left out. */
class RecordingSaverLambda4(
    private val first: Boolean,
    private val second: Boolean,
) : (Part) -> RecordingTags.Facts {

    override fun invoke(part: Part): RecordingTags.Facts {
        // The name is always null; a callAt of -1 gives null, and 5000 stays 5000.
        return RecordingTags.Facts(
            first,
            part.incoming,
            null,
            startedAt = part.startMillis,
            part = second,
            callAt = part.callAt.takeIf { it >= 0 },
        )
    }
}

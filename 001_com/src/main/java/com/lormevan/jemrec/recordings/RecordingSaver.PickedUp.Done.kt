package com.lormevan.jemrec.recordings

/** Picked up; [saved] is the recording, when one was saved. */
data class Done(val saved: Saved?) : RecordingSaver.PickedUp

package com.lormevan.jemrec.recordings

/**
 * An outcome with no data, usable as a constant case in when.
 */
data object NotAnswered : Outcome

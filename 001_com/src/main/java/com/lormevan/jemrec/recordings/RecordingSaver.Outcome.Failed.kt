package com.lormevan.jemrec.recordings

/**
 * An outcome of saving a part that carries a reason string.
 */
data class Failed(val reason: String) : Outcome

package com.lormevan.jemrec.recordings

/**
 * An outcome of saving a part that carries no data at all.
 */
data object Empty : Outcome

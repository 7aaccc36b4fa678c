package com.lormevan.jemrec.recordings

/**
 * A single, stateless outcome of saving a part that carries no data.
 */
data object Busy : Outcome

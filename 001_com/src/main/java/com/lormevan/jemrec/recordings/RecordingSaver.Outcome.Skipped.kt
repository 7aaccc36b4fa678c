package com.lormevan.jemrec.recordings

/**
 * A stateless outcome of saving a part; only one instance exists.
 */
data object Skipped : Outcome

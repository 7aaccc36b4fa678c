package com.lormevan.jemrec.recordings

/** What saving a part came to. */
sealed interface Outcome

package com.lormevan.jemrec.recordings

/**
 * A memberless outcome; as a data object, its toString is its name.
 */
data object GreetingFailed : Outcome

package com.lormevan.jemrec.recordings

/**
 * A single shared outcome with no fields, equal only to itself.
 */
data object GreetingHangUp : Outcome

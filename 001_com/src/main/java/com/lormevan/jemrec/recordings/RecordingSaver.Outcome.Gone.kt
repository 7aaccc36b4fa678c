package com.lormevan.jemrec.recordings

/**
 * One of the memberless outcomes; a when over Outcome must handle it.
 */
data object Gone : Outcome

/*
 * Holds the call list's filter flags and search query as an immutable value, each defaulting to
 * off or empty.
 */
package com.lormevan.jemrec.ui

data class CallsNarrowing(
    val favorites: Boolean = false,
    val kept: Boolean = false,
    val messages: Boolean = false,
    val notRecorded: Boolean = false,
    val query: String = "",
    val searchOpen: Boolean = false,
)

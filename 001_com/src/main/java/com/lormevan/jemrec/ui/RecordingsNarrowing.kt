package com.lormevan.jemrec.ui

/**
 * Filters applied to the recordings list, together with the search text and whether
 * the search field is open.
 */
data class RecordingsNarrowing(
  val favorites: Boolean = false,
  val sources: Set<Source> = emptySet(),
  val kept: Boolean = false,
  val messages: Boolean = false,
  val query: String = "",
  val searchOpen: Boolean = false,
)

/** A recording's source chip: the messenger app's tag, or the phone's own. */
typealias Source = String

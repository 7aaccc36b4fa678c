package com.lormevan.jemrec.ui

/**
 * One filter chip on a list. [source] is only set for [ChipKind.SOURCE]; the
 * other kinds are flags.
 */
data class ListChip(val kind: ChipKind, val source: String? = null)

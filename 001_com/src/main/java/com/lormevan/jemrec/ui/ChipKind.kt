package com.lormevan.jemrec.ui

/** The kinds of chip a list offers, in the order the chip row shows them. */
enum class ChipKind { SEARCH, FAVORITES, SOURCE, KEPT, MESSAGES, NOT_RECORDED }

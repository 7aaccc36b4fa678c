package com.lormevan.jemrec.ui

/** Matches when [i] equals the item count of [at]. */
private class HomeScreen9_1_1_2(private val at: Place) {
    /**
     * Only exact equality matches, so an index past the count is false.
     */
    private suspend fun invoke(i: Int): Boolean = i == at.items
}

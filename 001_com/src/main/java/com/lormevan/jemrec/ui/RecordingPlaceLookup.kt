/*
 * Maps a recording name to a Place built from the first matching row, the row after all groups,
 * and start; an unmatched name gives null.
 */
package com.lormevan.jemrec.ui

import com.lormevan.jemrec.recordings.Recording

private class RecordingPlaceLookup(
    private val start: Int,
    private val hasHeader: Boolean,
    private val groups: List<Pair<*, List<Recording>>>,
) : (String) -> Place? {
    override fun invoke(name: String): Place? {
        var at = start + 1 + if (hasHeader) 1 else 0
        var first: Int? = null
        for ((_, items) in groups) {
            val i = items.indexOfFirst { it.name == name }
            // Index 0 yields the group's heading row.
            if (i >= 0 && first == null) first = if (i == 0) at else at + 1 + i
            at += items.size + 1
        }
        return first?.let { Place(it, at, start) }
    }
}

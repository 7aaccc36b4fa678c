package com.lormevan.jemrec.capture

import com.lormevan.jemrec.recordings.Recording
import java.util.Comparator

/** Orders recordings by when they expire, through [order]. */
internal class TrashListComparator(private val order: Comparator<in Long>) : Comparator<Recording> {
    override fun compare(a: Recording, b: Recording): Int {
        // The direction comes only from order; pass a reversed comparator to flip it.
        return order.compare(a.expiresAtMillis, b.expiresAtMillis)
    }
}

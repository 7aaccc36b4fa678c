/*
 * Wraps a source object and uses classId to choose one of eight comparison rules for untyped
 * operands. Each rule casts the source and both operands to the types it expects, so a source that
 * does not match its classId can throw ClassCastException. Most rules delegate to the source and
 * settle only its ties with a second key.
 */
package com.lormevan.jemrec.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.semantics.SemanticsNode
import com.lormevan.jemrec.calls.CallLogLookup
import com.lormevan.jemrec.recordings.FilesSortedByDescendingComparator
import com.lormevan.jemrec.recordings.LoggedDuringCompareByDescendingComparator
import com.lormevan.jemrec.recordings.Recording

// One comparator class serving several sort orders, picked by classId.
class RankedComparator(
    private val source: Any?,
    private val classId: Byte,
) : Comparator<Any?> {

    override fun compare(o1: Any?, o2: Any?): Int {
        return when (this.classId) {
            0 -> {
                var primary = (source as ChipsForSortedByComparator).compare(o1, o2)
                // Maxima of 200 for o1 and 100 for o2 give compareValues(100, 200) = -1, so o1
                // sorts first; an empty value list makes maxOf throw.
                if (primary == 0) {
                    // Ties go to the group with the latest call first.
                    val latestB = ((o2 as Map.Entry<*, *>).value as Iterable<*>)
                        .maxOf { ((it as Pair<*, *>).second as Number).toLong() }
                    val latestA = ((o1 as Map.Entry<*, *>).value as Iterable<*>)
                        .maxOf { ((it as Pair<*, *>).second as Number).toLong() }
                    primary = compareValues(latestB, latestA)
                }
                primary
            }
            1 -> {
                var primary = (source as Comparator<Any?>).compare(o1, o2)
                // Ties put the lower zIndex first, and then the lower placeOrder when zIndex
                // values are equal.
                if (primary == 0) {
                    val nodeA = (o1 as SemanticsNode).layoutNode
                    val nodeB = (o2 as SemanticsNode).layoutNode
                    primary = if (nodeA.zIndex == nodeB.zIndex) {
                        nodeA.placeOrder.compareTo(nodeB.placeOrder)
                    } else {
                        nodeA.zIndex.compareTo(nodeB.zIndex)
                    }
                }
                primary
            }
            2 -> {
                // Ties fall back to ascending semantics id.
                val primary = (source as RankedComparator).compare(o1, o2)
                if (primary == 0) (o1 as SemanticsNode).id.compareTo((o2 as SemanticsNode).id) else primary
            }
            // Because false sorts before true, operands whose first component equals the source
            // sort last: with source "a", the firsts "a" and "b" give 1.
            3 -> (source as String).let { ((o1 as Triple<*, *, *>).first == it).compareTo((o2 as Triple<*, *, *>).first == it) }
            4 -> {
                var primary = (source as FilesSortedByDescendingComparator).compare(o1, o2)
                // Ties sort by descending name, since o2's name is compared to o1's.
                if (primary == 0) {
                    primary = (o2 as Recording).name.compareTo((o1 as Recording).name)
                }
                primary
            }
            // Only the expiresAtMillis values reach the source comparator.
            5 -> (source as Comparator<Any?>).compare((o1 as Recording).expiresAtMillis, (o2 as Recording).expiresAtMillis)
            6 -> {
                var primary = (source as LoggedDuringCompareByDescendingComparator).compare(o1, o2)
                // Ties put the later at value first.
                if (primary == 0) {
                    primary = ((o2 as CallLogLookup.Entry).at.compareTo((o1 as CallLogLookup.Entry).at))
                }
                primary
            }
            else -> {
                // Operands are indexes into the source list, and higher GivesWay orders sort
                // first: orders 1 and 3 at indexes 0 and 1 give 1.
                val zi = (source as List<Measurable>)[(o2 as Number).toInt()]
                val winner = (source as List<Measurable>)[(o1 as Number).toInt()]
                (zi.layoutId as GivesWay).order.toInt().compareTo((winner.layoutId as GivesWay).order.toInt())
            }
        }
    }
}

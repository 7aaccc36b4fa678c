package com.lormevan.jemrec.ui

import com.lormevan.jemrec.calls.VoipApps
import kotlin.comparisons.compareValues

/**
 * With [classId] 0, orders source tags with the phone and unknown apps first and
 * then the known VoIP apps in their listed order. With any other [classId],
 * orders map entries by the size of their lists, largest first.
 */
public class ListChipsSortedByComparator(
    private val classId: Int,
) : Comparator<Any?> {
    public override fun compare(a: Any?, b: Any?): Int {
        when (classId) {
            0 -> {
                val first = a as String
                // Phone and unknown tags both get -1, so they compare as equal.
                val firstIndex = if (first == PHONE_SOURCE) -1 else {
                    VoipApps.KNOWN.indexOfFirst { app -> app.tag == first }
                }
                val second = b as String
                val secondIndex = if (second == PHONE_SOURCE) -1 else {
                    VoipApps.KNOWN.indexOfFirst { app -> app.tag == second }
                }

                return compareValues<Int>(firstIndex, secondIndex)
            }
            else -> {
                // Reading b before a reverses the order. For lists of sizes 3 and 1, the entry
                // with 3 comes first.
                val i1 = ((b as Map.Entry<*, *>).value as List<*>).size
                val i2 = ((a as Map.Entry<*, *>).value as List<*>).size
                return compareValues<Int>(i1, i2)
            }
        }
    }
}

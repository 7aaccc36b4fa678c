/*
 * Gives one Comparator over Any whose ordering is picked by a byte id. Each case casts both
 * arguments to one expected type and compares a single key with compareValues, which puts nulls
 * before values. Cases that pass o2 before o1 sort in descending order, newest first. The id must
 * match the element type being sorted, or the cast throws ClassCastException.
 */
package com.lormevan.jemrec.capture

import com.lormevan.jemrec.calls.CallHistory
import com.lormevan.jemrec.calls.CallLogLookup
import com.lormevan.jemrec.calls.VoipCallNotes
import com.lormevan.jemrec.recordings.FileNames
import com.lormevan.jemrec.recordings.Recording
import java.io.File
import java.util.Locale

/** The orderings used by the capture code's sorts, selected by [classId]. */
class SortedByComparator(private val classId: Byte) : Comparator<Any> {
    override fun compare(o1: Any?, o2: Any?): Int = when (classId) {
        0.toByte() -> compareValues(
            (o1 as CallRules.Chosen).name.lowercase(Locale.ROOT),
            (o2 as CallRules.Chosen).name.lowercase(Locale.ROOT),
        )
        1.toByte() -> compareValues(
            (o1 as Map.Entry<*, *>).key as String,
            (o2 as Map.Entry<*, *>).key as String,
        )
        2.toByte() -> compareValues(
            (o1 as Map.Entry<*, *>).key as String,
            (o2 as Map.Entry<*, *>).key as String,
        )
        // Descending by at, so the latest logged call comes first.
        3.toByte() -> compareValues(
            (o2 as CallHistory.Logged).at,
            (o1 as CallHistory.Logged).at,
        )
        4.toByte() -> compareValues(
            (o1 as CallTracking.Tracked).id,
            (o2 as CallTracking.Tracked).id,
        )
        5.toByte() -> compareValues(
            (o1 as Pair<*, *>).first as Long?,
            (o2 as Pair<*, *>).first as Long?,
        )
        6.toByte() -> compareValues(
            (o1 as CallTracking.Tracked).id,
            (o2 as CallTracking.Tracked).id,
        )
        7.toByte() -> compareValues(
            (o1 as Pair<*, *>).first as Long?,
            (o2 as Pair<*, *>).first as Long?,
        )
        8.toByte() -> compareValues(
            (o1 as Pair<*, *>).first as Long?,
            (o2 as Pair<*, *>).first as Long?,
        )
        9.toByte() -> {
            val s1 = o2 as String
            val name1 = s1.substringBefore('\u0000', s1)
            val i1 = FileNames.parse(name1)?.startedAt ?: 0L
            val s2 = o1 as String
            val name2 = s2.substringBefore('\u0000', s2)
            val i2 = FileNames.parse(name2)?.startedAt ?: 0L
            compareValues(i1, i2)
        }
        // The first two characters are dropped before parsing; the ordering is latest start time
        // first.
        10.toByte() -> compareValues(
            FileNames.parse((o2 as String).drop(2))?.startedAt ?: 0L,
            FileNames.parse((o1 as String).drop(2))?.startedAt ?: 0L,
        )
        // Descending by map value, so null values sort last.
        11.toByte() -> compareValues(
            (o2 as Map.Entry<*, *>).value as Long?,
            (o1 as Map.Entry<*, *>).value as Long?,
        )
        12.toByte() -> compareValues(
            (o2 as CallLogLookup.LoggedCall).at,
            (o1 as CallLogLookup.LoggedCall).at,
        )
        // File.lastModified returns 0 for a missing file, which puts it last.
        13.toByte() -> compareValues(
            (o2 as File).lastModified(),
            (o1 as File).lastModified(),
        )
        // Recordings with no start time count as 0 and sort last.
        14.toByte() -> compareValues(
            (o2 as Recording).startedAtMillis ?: 0L,
            (o1 as Recording).startedAtMillis ?: 0L,
        )
        else -> compareValues(
            (o1 as VoipCallNotes.Note).at,
            (o2 as VoipCallNotes.Note).at,
        )
    }
}

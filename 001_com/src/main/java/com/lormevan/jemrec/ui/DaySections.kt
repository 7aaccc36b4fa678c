package com.lormevan.jemrec.ui

import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/** Reused DateFormat instances for one thread, swapped if the time zone changes. */
private class Formats(val zone: TimeZone) {
    val date: DateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM).also { it.timeZone = zone }
    val time: DateFormat = DateFormat.getTimeInstance(DateFormat.SHORT).also { it.timeZone = zone }
}

/**
 * java.text.DateFormat is not thread-safe, so each thread keeps its own pair rather than sharing
 * one.
 */
private val formatsHere = ThreadLocal<Formats>()

/**
 * Groups consecutive records by day; a record without a time goes to OTHER.
 * Assumes input is newest-first, so each day lands in one contiguous run.
 */
internal fun <T> List<T>.byDay(clock: Long, at: (T) -> Long?): ArrayList<Pair<Day, MutableList<T>>> {
    val out = ArrayList<Pair<Day, MutableList<T>>>()
    for (item in this) {
        val d = dayOf(clock, at(item))
        val last = out.lastOrNull()
        // Only an item adjacent to the previous run joins it. Input that isn't newest-first
        // produces repeated day sections, such as TODAY, EARLIER, TODAY.
        if (last?.first == d) out.last().second.add(item) else out.add(d to mutableListOf(item))
    }
    return out
}

/** Times later than [clock] count as today. */
internal fun dayOf(clock: Long, ms: Long?): Day {
    if (ms == null) return Day.OTHER
    val then = Calendar.getInstance().apply { timeInMillis = ms }
    val now = Calendar.getInstance().apply { timeInMillis = clock }
    // A future time (ms > clock) skips this branch and falls through to TODAY.
    if (ms <= clock && (
            then.get(Calendar.YEAR) != now.get(Calendar.YEAR) ||
                then.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)
            )
    ) {
        // Stepping the Calendar back one day crosses year boundaries. Example: with clock Jan 1
        // 00:30 and ms Dec 31 23:00 of the prior year, the result is YESTERDAY.
        now.add(Calendar.DAY_OF_YEAR, -1)
        return if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
            then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
        ) {
            Day.YESTERDAY
        } else Day.EARLIER
    }
    return Day.TODAY
}

/** A time within a day context; a bare time for today/yesterday, else the date. */
internal fun timeUnder(day: Day, ms: Long): String {
    val here = TimeZone.getDefault()
    // The cached formats are reused only while the default zone id is unchanged; otherwise new
    // ones are built and stored for this thread.
    val f = formatsHere.get()
        ?.takeIf { it.zone.id == here.id }
        ?: Formats(here).also(formatsHere::set)
    return if (day == Day.TODAY || day == Day.YESTERDAY) {
        f.time.format(Date(ms))
    } else {
        f.date.format(Date(ms))
    }
}

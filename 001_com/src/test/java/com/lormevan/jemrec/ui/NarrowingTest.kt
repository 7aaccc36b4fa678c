/*
 * Runs the list's pure helpers on three hand-made recordings: filterRecordings against a
 * RecordingsNarrowing, chipsFor against each recording's chipFacts and the chips already on, and
 * dayOf and byDay against a fixed clock. Robolectric runs it because rec builds each file link
 * with Uri.parse.
 */
package com.lormevan.jemrec.ui

import android.net.Uri
import com.lormevan.jemrec.recordings.Recording
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class NarrowingTest {
    private fun rec(name: String, caller: String? = null, number: String? = null, favorite: Boolean = false,
                    kept: Boolean = false, message: Boolean = false) =
        Recording(name, Uri.parse("file:///r/$name"), "2 Jan 2024", true, "", "", caller = caller,
            number = number, callerFavorite = favorite, kept = kept, message = message)

    /**
     * ann's name carries no app, bob's carries whatsapp and cy's carries signal; the first test
     * shows ann counted under PHONE_SOURCE.
     */
    private val ann = rec("20240102_030405_in_Ann.ogg", caller = "Ann Lee", number = "+15550100", favorite = true)
    private val bob = rec("20240102_040405_out_whatsapp_Bob.ogg", caller = "Bob", kept = true)
    private val cy = rec("20240102_050405_in_signal_Cy.ogg", caller = "Cy", message = true, kept = true)
    private val all = listOf(ann, bob, cy)

    @Test
    fun chipsOfOneKindAreAlternativesAndKindsMustAllHold() {
        // Sources in one set are alternatives: ann passes as a phone call and bob as a whatsapp
        // call, but cy, from signal, does not.
        val sources = RecordingsNarrowing(sources = setOf("whatsapp", PHONE_SOURCE))
        assertEquals(listOf(ann, bob), filterRecordings(all, sources))
        // Kept must hold too: ann is not kept and cy is from signal, which leaves bob.
        assertEquals(listOf(bob), filterRecordings(all, sources.copy(kept = true)))
        // cy is the only message, and its source is not in the set.
        assertEquals(emptyList<Recording>(), filterRecordings(all, sources.copy(messages = true)))
        assertEquals(listOf(ann), filterRecordings(all, RecordingsNarrowing(favorites = true)))
    }

    @Test
    fun searchMatchesCallerAnyCaseAndNumberExactlyAndBlankIsNoQuery() {
        assertEquals(listOf(ann), filterRecordings(all, RecordingsNarrowing(query = "ann l")))
        // The spaces round the query do not stop it finding ann by her number, +15550100.
        assertEquals(listOf(ann), filterRecordings(all, RecordingsNarrowing(query = " 5550100 ")))
        assertEquals(all, filterRecordings(all, RecordingsNarrowing(query = "   ", searchOpen = true)))
        assertEquals(emptyList<Recording>(), filterRecordings(all, RecordingsNarrowing(query = "zed")))
    }

    @Test
    fun chipsShowOnlyWhenTheyWouldNarrowAndOnesThatAreOnAlwaysShow() {
        val facts = all.map { it.chipFacts() }
        // Kept holds for two of three, messages for one, favourites for one; every source is distinct.
        assertEquals(
            listOf(ListChip(ChipKind.SEARCH), ListChip(ChipKind.FAVORITES),
                ListChip(ChipKind.SOURCE, PHONE_SOURCE), ListChip(ChipKind.SOURCE, "whatsapp"),
                ListChip(ChipKind.SOURCE, "signal"), ListChip(ChipKind.KEPT), ListChip(ChipKind.MESSAGES)),
            chipsFor(facts, emptySet()),
        )
        // Kept for all leaves it out unless it is on; a source that is on stays though none has it.
        val allKept = all.map { it.copy(kept = true).chipFacts() }
        // viber is on though no recording has it, and kept is on though all of them have it.
        val on = RecordingsNarrowing(kept = true, sources = setOf("viber")).chipsOn()
        assertEquals(false, ListChip(ChipKind.KEPT) in chipsFor(allKept, emptySet()))
        val shown = chipsFor(allKept, on)
        assertEquals(true, ListChip(ChipKind.KEPT) in shown && ListChip(ChipKind.SOURCE, "viber") in shown)
        // With no recordings, only the chips that are on come back, in chipsOn order, and there is
        // no search chip.
        assertEquals(on.toList(), chipsFor(emptyList(), on))
    }

    @Test
    fun daysSplitAtMidnightAndAcrossTheYear() {
        val clock = Calendar.getInstance().apply { set(2025, Calendar.JANUARY, 1, 0, 30, 0) }.timeInMillis
        // Calendar is lenient, so day 0 rolls back to 31 December 2024 and day -1 to the 30th,
        // across the year.
        val at = { d: Int, h: Int, m: Int -> Calendar.getInstance().apply { set(2025, Calendar.JANUARY, d, h, m, 0) }.timeInMillis }
        assertEquals(Day.TODAY, dayOf(clock, at(1, 0, 0)))
        assertEquals(Day.TODAY, dayOf(clock, at(1, 9, 0)))
        assertEquals(Day.YESTERDAY, dayOf(clock, at(0, 23, 0)))
        assertEquals(Day.EARLIER, dayOf(clock, at(-1, 23, 59)))
        assertEquals(Day.OTHER, dayOf(clock, null))
        // Grouped by day: 00:10 on the first is today, 23:00 and 01:00 on 31 December are
        // yesterday, 26 December is earlier, and null is other.
        val times = listOf(at(1, 0, 10), at(0, 23, 0), at(0, 1, 0), at(-5, 1, 0), null)
        assertEquals(
            listOf(Day.TODAY to 1, Day.YESTERDAY to 2, Day.EARLIER to 1, Day.OTHER to 1),
            times.byDay(clock) { it }.map { it.first to it.second.size },
        )
    }
}

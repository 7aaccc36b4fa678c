package com.lormevan.jemrec.ui

import com.lormevan.jemrec.calls.CallHistory
import com.lormevan.jemrec.calls.VoipApps
import com.lormevan.jemrec.recordings.Recording

/**
 * The facts the chips test a recording or a call against. A recording without
 * an app tag in its name counts as a phone recording.
 */
fun Recording.chipFacts() = ChipFacts(
    favorite = callerFavorite,
    kept = kept,
    message = message,
    source = parsedName?.app ?: PHONE_SOURCE,
    notRecorded = false,
)

/** Calls carry no source. */
fun CallHistory.Call.chipFacts() = ChipFacts(
    favorite = favorite,
    kept = recording?.kept == true,
    message = recording?.message == true,
    source = null,
    notRecorded = status in NOT_RECORDED,
)

/** True when every question has at least one chip that leaves these facts in. */
fun ChipFacts.answers(questions: Collection<List<ListChip>>) =
    questions.all { chips -> chips.any { leftBy(it) } }

/**
 * Search never narrows by facts; typed text is matched separately in filterRecordings.
 */
fun ChipFacts.leftBy(chip: ListChip) = when (chip.kind) {
    ChipKind.SEARCH -> true
    ChipKind.FAVORITES -> favorite
    // Calls carry a null source, so a source chip leaves no call in.
    ChipKind.SOURCE -> source == chip.source
    ChipKind.KEPT -> kept
    ChipKind.MESSAGES -> message
    ChipKind.NOT_RECORDED -> notRecorded
}

/** Call statuses under which no recording was made. */
val NOT_RECORDED = setOf(
    CallHistory.Status.SKIPPED,
    CallHistory.Status.TOO_SHORT,
    CallHistory.Status.RECORDING_OFF,
    CallHistory.Status.ASK_FIRST,
    CallHistory.Status.NOT_RECORDED,
    CallHistory.Status.NO_RECORDING,
    CallHistory.Status.GREETING_HANGUP,
    CallHistory.Status.GREETING_FAILED,
)

/**
 * The chips that are on, grouped by kind, leaving out search. Chips of one kind
 * are alternatives; the groups must all be answered.
 */
fun Set<ListChip>.questions(): Collection<List<ListChip>> =
    filter { it.kind != ChipKind.SEARCH }.groupBy { it.kind }.values

/** The label shown on [chip]. */
fun chipName(chip: ListChip): String = when (chip.kind) {
    ChipKind.SEARCH -> "Search"
    ChipKind.FAVORITES -> "Favourites"
    ChipKind.SOURCE -> if (chip.source == PHONE_SOURCE) {
        "Phone"
    } else {
        // Falls back to the raw tag when the tag has no known label, and to an empty label when
        // the chip has no source.
        chip.source?.let(VoipApps::labelForTag) ?: chip.source ?: ""
    }
    ChipKind.KEPT -> "Kept"
    ChipKind.MESSAGES -> "Messages"
    ChipKind.NOT_RECORDED -> "Not recorded"
}

/** The chips that are on for a recordings list. */
fun RecordingsNarrowing.chipsOn(): Set<ListChip> = buildSet {
    if (favorites) add(ListChip(ChipKind.FAVORITES))
    for (source in sources) add(ListChip(ChipKind.SOURCE, source))
    if (kept) add(ListChip(ChipKind.KEPT))
    if (messages) add(ListChip(ChipKind.MESSAGES))
    if (searchOpen) add(ListChip(ChipKind.SEARCH))
}

/** The chips that are on for a calls list. */
fun CallsNarrowing.chipsOn(): Set<ListChip> = buildSet {
    if (favorites) add(ListChip(ChipKind.FAVORITES))
    if (kept) add(ListChip(ChipKind.KEPT))
    if (messages) add(ListChip(ChipKind.MESSAGES))
    if (notRecorded) add(ListChip(ChipKind.NOT_RECORDED))
    if (searchOpen) add(ListChip(ChipKind.SEARCH))
}

/**
 * The recordings left by the chips that are on and, when a query is typed, whose
 * caller, number or date label contains it.
 */
fun filterRecordings(recordings: List<Recording>, narrowing: RecordingsNarrowing): List<Recording> {
    // With no chips on, there are no questions and every recording passes the chip test.
    val asked = narrowing.chipsOn().questions()
    // A query of only spaces counts as no query. Caller and date match ignore case; the number
    // must match exactly.
    val query = narrowing.query.trim()
    return recordings.filter { recording ->
        recording.chipFacts().answers(asked) && (
            query.isEmpty() ||
                recording.caller?.contains(query, ignoreCase = true) == true ||
                recording.number?.contains(query) == true ||
                recording.whenLabel.contains(query, ignoreCase = true)
            )
    }
}

/**
 * The chips to show, in display order: search first, then favourites, then
 * source chips, then kept, messages and not recorded.
 *
 * A chip that is on ([isolated]) always shows. Any other chip shows only when it
 * leaves some, but not all, of [facts]. For an empty list only the chips that
 * are on come back.
 */
fun chipsFor(
    facts: List<ChipFacts>,
    isolated: Set<ListChip>,
): List<ListChip> {
    // Search is not added here, and these chips are not put into display order.
    if (facts.isEmpty()) return isolated.toList()
    val chips = mutableListOf(ListChip(ChipKind.SEARCH))

    fun offer(chip: ListChip) {
        if (chip !in isolated) {
            val narrows = facts.count { it.leftBy(chip) }
            // A chip leaving none or all of the facts would not change the list. For 5 facts, only
            // counts 1 to 4 show it.
            if (narrows !in 1 until facts.size) return
        }
        chips += chip
    }

    offer(ListChip(ChipKind.FAVORITES))
    // Null sources are dropped, so a calls list offers no source chips.
    val sources = facts.mapNotNull(ChipFacts::source).distinct().sortedWith(
        // Phone and unknown apps first, then the known VoIP apps in their listed order.
        compareBy { if (it == PHONE_SOURCE) -1 else VoipApps.KNOWN.indexOfFirst { app -> app.tag == it } },
    )
    sources.forEach { offer(ListChip(ChipKind.SOURCE, it)) }
    // Source chips that are on stay even when no listed item has that source.
    isolated.filter { it.kind == ChipKind.SOURCE && it.source !in sources }
        .forEach(chips::add)
    offer(ListChip(ChipKind.KEPT))
    offer(ListChip(ChipKind.MESSAGES))
    offer(ListChip(ChipKind.NOT_RECORDED))
    return chips
}

/**
 * Recordings without an app tag in their name get this source.
 */
internal const val PHONE_SOURCE = "phone"

/**
 * The narrowing named out loud, for the line under the chips: the chips that are on, in the chip
 * row's order, then the typed query in quotes. Empty when nothing narrows.
 */
fun Set<ListChip>.narrowedBy(query: String): List<String> =
    filter { it.kind != ChipKind.SEARCH }.sortedBy { it.kind }.map(::chipName) +
        listOfNotNull(query.trim().takeIf { it.isNotEmpty() }?.let { "\"$it\"" })

/** [chip] tapped on the recordings list: it goes on, or off again. */
fun RecordingsNarrowing.tapped(chip: ListChip): RecordingsNarrowing = when (chip.kind) {
    // Closing the search drops what was typed.
    ChipKind.SEARCH -> if (searchOpen) copy(searchOpen = false, query = "") else copy(searchOpen = true)
    ChipKind.FAVORITES -> copy(favorites = !favorites)
    ChipKind.SOURCE -> chip.source?.let { if (it in sources) copy(sources = sources - it) else copy(sources = sources + it) } ?: this
    ChipKind.KEPT -> copy(kept = !kept)
    ChipKind.MESSAGES -> copy(messages = !messages)
    ChipKind.NOT_RECORDED -> this
}

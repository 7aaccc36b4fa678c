package com.lormevan.jemrec.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lormevan.jemrec.DeepLink
import com.lormevan.jemrec.calls.CallHistory
import com.lormevan.jemrec.calls.NotificationHealth
import com.lormevan.jemrec.capture.AudioAccess
import com.lormevan.jemrec.recordings.Recording
import com.lormevan.jemrec.recordings.Waveforms
import com.lormevan.jemrec.ui.theme.LocalLook
import com.lormevan.jemrec.ui.theme.Look
import com.lormevan.jemrec.ui.theme.memoColors
import com.lormevan.jemrec.ui.theme.multitrackColors
import kotlin.jvm.internal.Ref

/**
 * What narrows the recordings list, or the calls list when [calls]: the chips worth showing, the
 * ones that are on, the search, and where a chip's tap and the typed text go.
 */
internal fun narrowingOf(state: UiState, model: MainViewModel, calls: Boolean): ListNarrowing =
    if (calls) {
        val narrowing = state.callsNarrowing
        val on = narrowing.chipsOn()
        ListNarrowing(
            true,
            chipsFor(state.calls.map(CallHistory.Call::chipFacts), on),
            on,
            narrowing.searchOpen,
            narrowing.query,
            { chip: ListChip -> model.tapCallsChip(chip) },
            { query: String -> model.setCallsQuery(query) },
        )
    } else {
        val narrowing = state.recordingsNarrowing
        val on = narrowing.chipsOn()
        ListNarrowing(
            false,
            chipsFor(state.recordings.map(Recording::chipFacts), on),
            on,
            narrowing.searchOpen,
            narrowing.query,
            { chip: ListChip -> model.tapRecordingsChip(chip) },
            { query: String -> model.setQuery(query) },
        )
    }

/**
 * The list index of the row of the recording named [name]: past the [notices] cards, the header,
 * the select tip when shown, and each earlier day's heading and rows. The header's when the
 * recording is not shown.
 */
internal fun rowIndexOf(name: String, notices: Int, selectTip: Boolean, days: List<Pair<Day, List<Recording>>>): Int {
    var index = notices + 1 + if (selectTip) 1 else 0
    for ((_, recordings) in days) {
        // The day's heading.
        index++
        val at = recordings.indexOfFirst { it.name == name }
        if (at >= 0) return index + at
        index += recordings.size
    }
    return notices
}

/**
 * The home list's items, in screen order: the notice cards, the header (selection bar, chips,
 * search and what narrows), then the empty states, or the select tip and the recordings by day.
 */
internal fun LazyListScope.homeItems(
    notificationsOff: NotificationHealth.Off?,
    batteryNotice: Boolean,
    state: UiState,
    offerCallLog: Boolean,
    shown: List<Recording>,
    selectTip: Boolean,
    days: List<Pair<Day, List<Recording>>>,
    turnOnNotifications: () -> Unit,
    model: MainViewModel,
    onOpen: (Recording) -> Unit,
    onGrant: () -> Unit,
    filtered: List<Recording>,
    narrowing: ListNarrowing,
    contentSide: Boolean,
    searchFocus: FocusRequester,
    scrolled: State<Boolean>,
    haptics: HapticFeedback,
    permission: PermissionRequest,
    recordingsNarrowing: RecordingsNarrowing,
    dayCounts: Map<Day, Int>,
) {
    if (notificationsOff != null) {
        item { NotificationsOffCard(notificationsOff, !state.automatic, turnOnNotifications, model::putOffNotificationsNotice) }
    }
    if (batteryNotice) {
        item {
            BatteryRestrictedCard(
                filesAllowed = state.canReadAudio,
                known = state.batteryRestricted == true,
                onDetails = model::openBatterySettings,
                onNotNow = model::putOffBatteryNotice,
            )
        }
    }
    if (state.folderLost) {
        item {
            FolderLostCard(
                state,
                onChooseAgain = { model.open(DeepLink.Link(DeepLink.Kind.CHOOSE_FOLDER, null)) },
                onUseStandard = { UseDefaultFolder().folder(model.settings) },
            )
        }
    }
    if (offerCallLog) item { OfferCallLogCard(onGrant, model::putOffCallLogOffer) }
    // Shown whether the list is empty, matches nothing or has rows.
    stickyHeader(contentType = "header") {
        homeListHeader(
            state = state,
            filtering = state.listUnread,
            narrowing = recordingsNarrowing,
            feedback = haptics,
            model = model,
            allRecordings = filtered,
            selectable = shown,
            focusRequester = searchFocus,
            showDivider = scrolled,
        )(this, 0)
    }
    // While the list is still being read, neither empty state shows.
    if (state.recordings.isEmpty() && !state.listUnread) {
        item { EmptyListContent(state, haptics, permission) }
    } else if (shown.isEmpty() && !state.listUnread) {
        item { NarrowedEmptyContent(recordingsNarrowing) }
    } else {
        if (selectTip) item(key = "tip", contentType = "tip") { SelectTip(model::selectHintSeen) }
        days.forEachIndexed { index, (day, recordings) ->
            item(key = "day-$index", contentType = "day") { DayHeading(day, dayCounts[day] ?: recordings.size) }
            items(recordings, key = { it.name }, contentType = { "recording" }) { recording ->
                RecordingRow(recording, day, state, model, onOpen)
            }
        }
    }
}

/** Offers the call log above the list, so rows can show who each call was with. */
@Composable
internal fun OfferCallLogCard(onGrant: () -> Unit, onNotNow: () -> Unit) {
    Card(Modifier.padding(horizontal = 16.dp).padding(top = 16.dp, bottom = 16.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Let JemRec read your call log", style = MaterialTheme.typography.titleMedium)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onNotNow) { Text("Not now") }
                TextButton(onClick = onGrant) { Text("Allow") }
            }
        }
    }
}

/** No recordings at all. While audio can't be read, it offers to ask for access to earlier ones. */
@Composable
internal fun EmptyListContent(state: UiState, feedback: HapticFeedback, request: PermissionRequest) {
    // The wide vertical padding keeps the empty state clear of the header above it.
    Column(
        Modifier
            .fillMaxWidth()
            .testTag("no-recordings")
            .padding(horizontal = 32.dp, vertical = 56.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Box(
            Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Phone, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Text("No recordings yet", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
        // The hint and the button appear only while audio can't be read.
        if (!state.canReadAudio) {
            Text(
                "If JemRec was installed on this phone before, the calls it recorded then are still here.",
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            FilledTonalButton({
                feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                request.start(AudioAccess.PERMISSIONS.first())
            }) { Text("Allow access to recordings") }
        }
    }
}

/** Recordings there are, but the narrowing leaves none. */
@Composable
internal fun NarrowedEmptyContent(narrowing: RecordingsNarrowing) {
    // A messages filter overrides kept and favourites.
    val message =
        when {
            narrowing.messages -> "No messages match."
            narrowing.kept -> "No kept recordings match."
            narrowing.favorites -> "No starred recordings match."
            else -> "No recordings match your search or filter."
        }
    NoMatches(message)
}

/** A recording's photo: tapped, it selects, where rows can be selected. */
@Composable
internal fun RowAvatar(
    recording: Recording,
    state: UiState,
    events: RowEvents,
    fill: Color = Color.Unspecified,
    border: Color = Color.Unspecified,
    tint: Color? = null,
) {
    val name = recording.caller ?: recording.number
    val fillColor = if (fill != Color.Unspecified) fill else MaterialTheme.colorScheme.secondary
    val onFill = tint ?: MaterialTheme.colorScheme.onSecondary
    val ring = if (border != Color.Unspecified) border else null
    if (LocalRowsSelectable.current) {
        SelectableAvatar(
            name,
            recording.callerPhoto,
            recording.name in state.selected,
            RowPhoto,
            fillColor,
            onFill,
            ring,
        ) {
            if (state.selecting) events.toggleSelected(recording) else events.startSelecting(recording)
        }
    } else {
        CallerAvatar(name, recording.callerPhoto, RowPhoto, fillColor, onFill, ring)
    }
}

/** A recording in the list, as the look draws it. */
@Composable
internal fun RecordingRow(recording: Recording, day: Day, state: UiState, events: MainViewModel) {
    RecordingRow(recording, day, state, events) { events.play(it) }
}

/** A recorded call in the calls list: the recording's row under the call's name. */
@Composable
internal fun RecordingRow(recording: Recording, call: CallHistory.Call, day: Day, state: UiState, events: MainViewModel) {
    val named = recording.copy(caller = call.label, callerFavorite = call.favorite)
    RecordingRow(named, day, state, events) { events.play(recording) }
}

/**
 * A recording's row: photo, name, meta line and, while it is in the player here, its waveform
 * with the earpiece button; keep and share at its end. A tap plays it (or, while selecting,
 * selects it); a long press starts selecting.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun RecordingRow(recording: Recording, day: Day, state: UiState, events: MainViewModel, onOpen: (Recording) -> Unit) {
    val selectable = LocalRowsSelectable.current
    val inPlayer = state.playerHolds(recording) && LocalPlayerHere.current
    val scheme = MaterialTheme.colorScheme
    val look = LocalLook.current
    val haptics = LocalHapticFeedback.current
    // Where rows can be selected, a tap and a long press run the row's tap action (kinds 1 and 0), which
    // gives the feedback itself, so the clickable's own long-press feedback is off.
    val tap = Modifier.combinedClickable(
        hapticFeedbackEnabled = false,
        onClick = if (selectable) RecordingRowTapAction(state, haptics, recording, events, 1) else ({ onOpen(recording) }),
        onLongClick = if (selectable) RecordingRowTapAction(state, haptics, recording, events, 0) else null,
    )
    val body: @Composable (Color, Color, Color) -> Unit = { wave, dim, muted ->
        RowHead(
            leading = { RowAvatar(recording, state, events) },
            modifier = Modifier.testTag("row-${recording.name}"),
            end = if (state.selecting) null else ({ RowActions(recording, events, scheme.primary, muted) }),
        ) {
            RowName(recording, MaterialTheme.typography.bodyLarge)
            RowMeta(recording, day, MaterialTheme.typography.bodySmall, muted)
            if (inPlayer) {
                WaveLine(recording, state, events, wave, dim, scheme.primary) {
                    PlayLength(recording, state, MaterialTheme.typography.labelSmall, scheme.primary, muted)
                    if (state.earpieceOffered) EarpieceButton(state.earpiece, events, scheme.primary, muted)
                }
            }
        }
    }
    when (look) {
        Look.MEMO -> {
            val memo = memoColors()
            Box(memoCard(if (inPlayer) memo.cardPlaying else memo.card, if (inPlayer) memo.cardPlayingEdge else memo.cardEdge).then(tap).padding(start = 12.dp, top = 8.dp, end = 6.dp, bottom = 8.dp)) {
                body(scheme.primary, memo.strip, scheme.onSurfaceVariant)
            }
        }
        Look.DECK -> Box(deckTrack(Color.Transparent, tap)) { body(scheme.primary, scheme.outlineVariant, scheme.onSurfaceVariant) }
        Look.MULTITRACK -> {
            val mt = multitrackColors()
            val hue = hueFor(recording.caller ?: recording.number, mt)
            Box(multitrackRow(mt, if (inPlayer) mt.lanePlaying else Color.Transparent, tap)) {
                body(hue.copy(alpha = 0.85f), mt.control.copy(alpha = 0.3f), mt.muted)
            }
        }
    }
}

/** The home screen in miniature, drawn from [home]'s invented recordings. */
@Composable
internal fun PreviewedHome(screenWidth: Dp, screenHeight: Dp, home: InventedHome, model: MainViewModel) {
    ThemePreviewContent(screenWidth, screenHeight, home, model)()
}

/** Stand-in levels for an invented recording, the same every time for the same name. */
internal fun inventedLevels(recording: Recording): List<Float> {
    val seed = recording.name.hashCode().toLong()
    val rng = seed.let { Ref.LongRef().also { v -> v.element = it } }
    val heights = ArrayList<Float>()
    // Each pass adds a burst of 4 + next*12 louder bars, then 1 + next*5 near-silent ones,
    // until there are at least 800. The last pass can overshoot, which is why only the
    // first 800 are kept.
    while (heights.size < 800) {
        // One loudness per burst scales every bar in it, so each burst has its own level.
        val loudness = 0.5 + Waveforms.inventedNext(rng) * 0.45
        repeat(4 + (Waveforms.inventedNext(rng) * 12).toInt()) {
            heights.add(((0.35 + Waveforms.inventedNext(rng) * 0.65) * loudness).toFloat())
        }
        repeat(1 + (Waveforms.inventedNext(rng) * 5).toInt()) {
            heights.add((0.01 + Waveforms.inventedNext(rng) * 0.06).toFloat())
        }
    }
    // Overwrites 70 bars at indices 470 to 539 with near-silent heights. The loop already
    // guarantees at least 800 entries, so these indices exist.
    repeat(70) {
        heights[470 + it] = (0.01 + Waveforms.inventedNext(rng) * 0.04).toFloat()
    }
    return heights.take(800)
}

/** The share sheet's choices for [recording]: its own file, or a converted copy. */
@Composable
internal fun ShareChoices(recording: Recording, haptic: HapticFeedback, model: MainViewModel) {
    Column(Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
        Text(
            recording.shownName(),
            Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
            style = MaterialTheme.typography.titleMedium,
        )
        TextButton(
            onClick = shareOriginalAction(haptic, model, recording),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        ) { Text("Share the original", Modifier.fillMaxWidth()) }
        TextButton(
            onClick = shareConvertedAction(haptic, model, recording),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        ) { Text("Share as M4A", Modifier.fillMaxWidth()) }
    }
}

/** A light tap under the finger. */
internal fun HapticFeedback.tippy() = performHapticFeedback(HapticFeedbackType.TextHandleMove)

/** The height of the selection bar. */
internal val HeaderRowHeight = 56.dp

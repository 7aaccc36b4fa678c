/*
 * Fills a lazy list in a fixed order: an optional call-log banner, a sticky header, then exactly
 * one of three bodies. With no recordings in state it shows the empty state. When state has
 * recordings but the recordings argument is empty, it shows the narrowed-empty message. Otherwise
 * it shows the select tip while that tip is unseen, then a header item for each day group followed
 * by that day's recordings. State, haptic feedback and the view model are handed down to the
 * children that use them.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.lormevan.jemrec.recordings.Recording

/**
 * The home list's content: the header, the empty states, the select tip and the
 * recordings grouped by day.
 */
private class HomeListContent(
    private val state: UiState,
    private val recordings: List<Recording>,
    private val dayGroups: List<Pair<Day, List<Recording>>>,
    private val feedback: HapticFeedback,
    private val onPermission: PermissionRequest,
    private val model: MainViewModel,
    private val selecting: Boolean,
    private val narrowing: RecordingsNarrowing,
    private val filtered: List<Recording>,
    private val requester: FocusRequester,
    private val headerState: State<*>,
    private val emptyPermission: PermissionRequest,
    private val dayHeaders: Map<Day, DayHeader>,
) : LazyListScope.() -> Unit {

    override fun invoke(scope: LazyListScope) {
        with(scope) {
            // Offer call-log access above the list once there are recordings
            if (state.offerCallLog && state.recordings.isNotEmpty()) {
                // Added ahead of the sticky header, so the banner scrolls out of view while the
                // header stays pinned.
                item {
                    OfferCallLogBanner(
                        feedback = feedback,
                        onGrantMicrophone = onPermission,
                        model = model,
                    )
                }
            }

            // The header stays pinned at the top while the list scrolls.
            stickyHeader {
                HomeScreenHeader(
                    state = state
                    ,selecting = selecting
                    ,narrowing = narrowing
                    ,feedback = feedback
                    ,model = model
                    ,filtered = filtered
                    ,recordings = recordings
                    ,requester = requester
                    ,headerState = headerState
                )
            }

            // This checks state.recordings and not the recordings argument, so when nothing is
            // recorded the general empty state wins over the narrowed one.
            if (state.recordings.isEmpty()) {
                item {
                    EmptyListContent(
                        state = state,
                        feedback = feedback,
                        emptyPermission = emptyPermission,
                    )
                }
            } else if (recordings.isEmpty()) {
                item {
                    NarrowedEmptyContent(narrowing)
                }
            } else {
                // The select tip, until it has been seen, above the day sections.
                if (!state.selectHintSeen && !state.selecting) {
                    item(key = "tip", contentType = "tip") { DeckHeaderTip(feedback, model) }
                }
                // One header item per day, followed by that day's recordings.
                dayGroups.forEachIndexed { index, (day, recordings) ->
                    item(key = "day-$index", contentType = "day") {
                        // Inside this loop, recordings is the day's own list from the pair and
                        // shadows the class argument, so the header and each item see only that
                        // day's recordings.
                        DayHeader(day = day, dayHeaders = dayHeaders, recordings = recordings)
                    }
                    // Recording ids are the keys and must be unique across all day groups, because
                    // one lazy list rejects duplicate keys. The content types keep example and
                    // real recordings in separate reuse pools.
                    items(
                        items = recordings,
                        key = { it.id },
                        contentType = { if (it.example) "example" else "recording" },
                    ) { recording ->
                        HomeScreenItems(
                            recordings = recordings
                            ,day = day
                            ,recording = recording
                            ,state = state
                            ,model = model
                        )
                    }
                }
            }
        }
    }
}

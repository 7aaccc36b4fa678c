/*
 * Builds the lazy list's content in a fixed order on each run: optional status cards, then the
 * sticky header, then one of three bodies. Each item wraps a small content object in a
 * ComposableLambdaImpl with its own key. The body is an empty-state item when there are no
 * recordings, or a nothing-matches item when visibleRecordings is empty. Otherwise it is an
 * optional tip followed by one header item and one row interval per day. While listUnread is set,
 * neither empty item is shown, so the days branch runs even when the lists are empty.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.`Latch$await$2$2`
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.media3.decoder.CryptoInfo
import com.lormevan.jemrec.calls.NotificationHealth

/**
 * Fills the home screen's lazy list: status cards, the sticky header,
 * and then the recordings grouped by day.
 */
class HomeScreenLambda9(
    @JvmField val notificationsOff: NotificationHealth.Off?,
    @JvmField val showStateCard: Boolean,
    @JvmField val uiState: UiState,
    @JvmField val showActionCard: Boolean,
    @JvmField val visibleRecordings: List<Any?>,
    @JvmField val showTip: Boolean,
    @JvmField val days: List<Pair<Day, List<Any?>>>,
    @JvmField val onNotificationAction: () -> Unit,
    @JvmField val viewModel: MainViewModel,
    @JvmField val onFolderLost: Function1<*, *>,
    @JvmField val onActionCard: () -> Unit,
    @JvmField val headerItems: List<Any?>,
    @JvmField val narrowing: ListNarrowing,
    @JvmField val headerExpanded: Boolean,
    @JvmField val focusRequester: FocusRequester,
    @JvmField val headerState: State<*>,
    @JvmField val feedback: HapticFeedback,
    @JvmField val permissionRequest: PermissionRequest,
    @JvmField val recordingsNarrowing: RecordingsNarrowing,
    @JvmField val dayInfo: Map<*, *>,
) : Function1<LazyListIntervalContent, Unit> {
    override fun invoke(lazyContent: LazyListIntervalContent) {
        val off = notificationsOff
        val state = uiState
        val model = viewModel
        // The notifications card appears only when a NotificationHealth.Off value is present; null
        // adds no card.
        if (off != null) {
            val card = `CallRowsKt$$ExternalSyntheticLambda8`(off, state, onNotificationAction, model, 3.toByte())
            lazyContent.item(content = ComposableLambdaImpl(-913975519, true, card))
        }
        if (showStateCard) {
            val card = `DeckHeaderKt$$ExternalSyntheticLambda0`(state, model, 7.toByte())
            lazyContent.item(content = ComposableLambdaImpl(1509418826, true, card))
        }
        val folderLost = state.folderLost
        val listUnread = state.listUnread
        if (folderLost) {
            val card = `CallRowsKt$$ExternalSyntheticLambda5`(state, onFolderLost, model, 1.toByte())
            lazyContent.item(content = ComposableLambdaImpl(-1635716183, true, card))
        }
        if (showActionCard) {
            val card = `DeckHeaderKt$$ExternalSyntheticLambda0`(onActionCard, model, 8.toByte())
            lazyContent.item(content = ComposableLambdaImpl(-485883896, true, card))
        }
        val header = `HomeScreenKt$$ExternalSyntheticLambda25`(headerItems, state, model, narrowing, headerExpanded,
            focusRequester, headerState, feedback, visibleRecordings)
        // The sticky header is added before every body item, so it stays pinned above the days and
        // the empty states.
        lazyContent.stickyHeader(content = ComposableLambdaImpl(-375378224, true, header))
        // Zero recordings with listUnread false gives the empty-state item. Zero recordings with
        // listUnread true falls through to the days loop.
        if (state.recordings.isEmpty() && !listUnread) {
            val empty = `HomeScreenKt$$ExternalSyntheticLambda26`(state, feedback, permissionRequest)
            lazyContent.item(content = ComposableLambdaImpl(663948391, true, empty))
        } else {
            if (visibleRecordings.isEmpty() && !listUnread) {
                val nothingMatches = `HomeScreenKt$$ExternalSyntheticLambda27`(recordingsNarrowing, 0.toByte())
                lazyContent.item(content = ComposableLambdaImpl(1614811230, true, nothingMatches))
            } else {
                if (showTip) {
                    val tip = `DeckHeaderKt$$ExternalSyntheticLambda0`(feedback, model, 9.toByte())
                    // The key and content type "tip" let the lazy list keep the tip's state across
                    // updates and reuse it only for a matching item.
                    lazyContent.item("tip", "tip", ComposableLambdaImpl(1952847683, true, tip))
                }
                days.forEachIndexed { index, pair ->
                    val day = pair.first
                    val dayRecordings = pair.second
                    val dayHeader = `CallRowsKt$$ExternalSyntheticLambda5`(day, dayInfo, dayRecordings)
                    // Day keys come from each day's position in days, so the first day is always
                    // "day-0". All day headers share the content type "day".
                    lazyContent.item("day-$index", "day", ComposableLambdaImpl(870647777, true, dayHeader))
                    // The day's recordings as one interval, with their own keys and content types.
                    val keyOf = `Playback$$ExternalSyntheticLambda1`(6.toByte())
                    val typeOf = `Playback$$ExternalSyntheticLambda1`(5.toByte())
                    val size = dayRecordings.size
                    val keyAt = `Latch$await$2$2`(keyOf, dayRecordings, 11.toByte())
                    val typeAt = `Latch$await$2$2`(typeOf, dayRecordings, 12.toByte())
                    val row = `HomeScreenKt$HomeScreen$lambda$22$0$8$$inlined$items$3`(dayRecordings, day, state, model)
                    val rowContent = ComposableLambdaImpl(802480018, true, row)
                    // Adds the day's rows as one interval of dayRecordings.size items, with keys
                    // and content types taken per index from keyAt and typeAt. Three recordings,
                    // for example, add three rows after that day's header.
                    lazyContent.intervals.addInterval(size, CryptoInfo(keyAt, typeAt, rowContent, 1.toByte()))
                }
            }
        }
    }
}

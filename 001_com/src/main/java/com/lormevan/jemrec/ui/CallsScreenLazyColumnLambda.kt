/*
 * Builds the calls list as a lazy column and describes its items. CallsScreenLazyColumnLambda
 * remembers a CallsListContentLambda and hands it, with the list state, to Ascii.LazyColumn. That
 * content lambda adds, in order, a sticky header from CallsStickyHeaderLambda, a placeholder item
 * when there are no calls or no kept calls, and, for each day, a header item followed by an
 * interval of rows drawn by CallItemsLambda. Every lambda holds its inputs in vals, so new inputs
 * reach the list only through a newly built lambda.
 */
package com.lormevan.jemrec.ui

import androidx.compose.animation.AnimatedVisibilityKt
import androidx.compose.animation.EnterExitTransitionKt
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CardKt
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ColorSchemeKt
import androidx.compose.material3.`ListItemKt$ListItem$2`
import androidx.compose.runtime.`Composer$Companion`
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.`Latch$await$2$2`
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.`Alignment$Companion`
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.node.`ComposeUiNode$Companion`
import androidx.compose.ui.node.LayoutNode
import androidx.emoji2.text.EmojiProcessor

import com.google.common.base.Ascii
import com.lormevan.jemrec.calls.CallHistory
import com.lormevan.jemrec.capture.TrashLambda

class CallsScreenLazyColumnLambda(
    val modifier: Modifier,
    val listState: LazyListState,
    val state: UiState,
    val compact: Boolean,
    val narrowing: CallsNarrowing,
    val feedback: HapticFeedback,
    val model: MainViewModel,
    val keyedCalls: List<KeyedCall>,
    val days: List<Pair<Day, List<KeyedCall>>>,
    val playerRow: Map<String, String?>,
    val requester: FocusRequester,
    val searchOpen: State<Boolean>,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(p0: Any?, p1: Any?): Any? {
        val composer = p0 as GapComposer
        val flags = p1 as Int
        // The body runs only when shouldExecute, given bit 0 of flags and whether the low two bits
        // differ from 2, says so; otherwise the whole group is skipped.
        if (composer.shouldExecute(flags and 1, (flags and 3) != 2)) {
            val fillModifier = modifier.then(SizeKt.FillWholeMaxSize)
            val padding = OffsetKt.`PaddingValues_a9UjIt4$default`(16.0f, 7)
            // Only these eight inputs are compared; requester and searchOpen go into the content
            // lambda but come from whichever composition last rebuilt it.
            val changed = composer.changedInstance(state) or
                composer.changed(compact) or
                composer.changed(narrowing) or
                composer.changedInstance(feedback) or
                composer.changedInstance(model) or
                composer.changedInstance(keyedCalls) or
                composer.changedInstance(days) or
                composer.changedInstance(playerRow)
            var content = composer.rememberedValue()
            // The slot holds Composer.Empty on first composition, so the lambda is built then and
            // again after any change; otherwise LazyColumn is given the same remembered object.
            if (changed || content === `Composer$Companion`.Empty) {
                content = CallsListContentLambda(
                    state, keyedCalls, days, compact, narrowing, feedback, model, requester, searchOpen, playerRow
                )
                composer.updateRememberedValue(content)
            }
            Ascii.LazyColumn(
                384, 504, null, null, null, padding, listState, composer, null, fillModifier,
                content as Function1<*, *>, false
            )
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }
}

class CallsListContentLambda(
    val state: UiState,
    val keyedCalls: List<KeyedCall>,
    val days: List<Pair<Day, List<KeyedCall>>>,
    val compact: Boolean,
    val narrowing: CallsNarrowing,
    val feedback: HapticFeedback,
    val model: MainViewModel,
    val requester: FocusRequester,
    val searchOpen: State<Boolean>,
    val playerRow: Map<String, String?>,
) : Function1<Any?, Any?> {

    override fun invoke(p0: Any?): Any? {
        val content = p0 as LazyListIntervalContent
        val calls = state.calls
        // The sticky header appears only when there is at least one call; with none, the single
        // noCallsItem takes its place.
        if (!calls.isEmpty()) {
            val header = CallsStickyHeaderLambda(
                compact, narrowing, state, feedback, model, keyedCalls, requester, searchOpen
            )
            content.stickyHeader(null, null, ComposableLambdaImpl(1538032173, true, header))
        }
        if (calls.isEmpty()) {
            content.item(null, null, HapticsKt.noCallsItem)
        }
        // Calls exist but keyedCalls is empty, so an item built from HomeScreenNarrowingLambda is
        // added; the days are still walked below.
        if (!calls.isEmpty() && keyedCalls.isEmpty()) {
            val emptyState = HomeScreenNarrowingLambda(narrowing, 6.toByte())
            content.item(null, null, ComposableLambdaImpl(1626330689, true, emptyState))
        }
        // Example: two days with 3 and 2 calls add day-0, three rows, day-1 and two rows, in that
        // order, after the sticky header.
        days.forEachIndexed { index, (day, dayCalls) ->
            val dayHeader = DeckHeaderDayLambda(day, dayCalls, 5.toByte())
            content.item("day-$index", "day", ComposableLambdaImpl(-616249257, true, dayHeader))
            val keyOf = TrashLambda(25.toByte())
            val typeOf = TrashLambda(26.toByte())
            val size = dayCalls.size
            // Unlike the header items, which pass null, rows get key and content type functions
            // built by `Latch$await$2$2` from a TrashLambda and this day's calls.
            val key = `Latch$await$2$2`(keyOf, dayCalls, 8.toByte())
            val contentType = `Latch$await$2$2`(typeOf, dayCalls, 9.toByte())
            val rows = CallItemsLambda(dayCalls, playerRow, day, state, model)
            val itemContent = ComposableLambdaImpl(802480018, true, rows)
            // The interval spans size rows, so CallItemsLambda receives indexes 0 to size - 1 into
            // dayCalls.
            content.intervals.addInterval(size, EmojiProcessor(key, contentType, itemContent, 2.toByte()))
        }
        return Unit
    }
}

class CallsStickyHeaderLambda(
    val compact: Boolean,
    val narrowing: CallsNarrowing,
    val state: UiState,
    val feedback: HapticFeedback,
    val model: MainViewModel,
    val keyedCalls: List<KeyedCall>,
    val requester: FocusRequester,
    val searchOpen: State<Boolean>,
) : Function4<Any?, Any?, Any?, Any?, Any?> {

    override fun invoke(p0: Any?, p1: Any?, p2: Any?, p3: Any?): Any? {
        val composer = p2 as GapComposer
        val flags = p3 as Int
        // p2 is the composer and p3 the flags; the header runs unless bit 0 and the 0x81 mask
        // allow a skip.
        if (composer.shouldExecute(flags and 1, (flags and 0x81) != 128)) {
            val surface = (composer.consume(ColorSchemeKt.LocalColorScheme) as ColorScheme).surface
            val modifier = ImageKt.background_bw27NRU(KeepsItsPlace.INSTANCE, surface, ColorKt.RectangleShape)
            val policy = ColumnKt.columnMeasurePolicy(OffsetKt.Top, `Alignment$Companion`.Start, composer, 0)
            val hashCode = composer.compositeKeyHashCode.hashCode()
            val locals = composer.currentCompositionLocalScope()
            val materialized = AbsoluteAlignment.materializeModifier(composer, modifier)
            // The column layout node is created on first insertion and reused afterwards. Its
            // measure policy, composition locals and key hash are set before reconcile and the
            // modifier after it. The node stays open until end(true) at the close of this block.
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(LayoutNode.Constructor)
            } else {
                composer.useNode()
            }
            Updater.set_impl(composer, policy, `ComposeUiNode$Companion`.SetMeasurePolicy)
            Updater.set_impl(composer, locals, `ComposeUiNode$Companion`.SetResolvedCompositionLocals)
            Updater.set_impl(composer, hashCode, `ComposeUiNode$Companion`.SetCompositeKeyHash)
            Updater.reconcile_impl(composer)
            Updater.set_impl(composer, materialized, `ComposeUiNode$Companion`.SetModifier)
            val empty = `Composer$Companion`.Empty
            // Each branch opens its own replace group, so the two values remembered inside it
            // exist only when not compact, and the showAll slot read later keeps a stable
            // position.
            if (!compact) {
                composer.startReplaceGroup(774193513)
                val chips = ListChipsKt.chipsOn(narrowing)
                // Chips are recomputed when the call list or the active chips change: each call
                // becomes chipFacts, then chipsFor combines those facts with the chips. Every
                // element of state.calls must be a CallHistory.Call, or the cast throws.
                val chipsChanged = composer.changed(state.calls) or composer.changed(chips)
                var chipList = composer.rememberedValue()
                if (chipsChanged || chipList === empty) {
                    val facts = state.calls.map { ListChipsKt.chipFacts(it as CallHistory.Call) }
                    chipList = ListChipsKt.chipsFor(facts, chips)
                    composer.updateRememberedValue(chipList)
                }
                // The chip callback is rebuilt only when feedback or model is a different
                // instance.
                val callbackChanged = composer.changedInstance(feedback) or composer.changedInstance(model)
                var onChip = composer.rememberedValue()
                if (callbackChanged || onChip === empty) {
                    onChip = DeckHeaderModelLambda(feedback, model, 1.toByte())
                    composer.updateRememberedValue(onChip)
                }
                HomeScreenKt.ListChipRow(chipList as List<*>, chips, true, onChip as Function1<*, *>, composer, 384)
                // The search area from CallRowsNarrowingLambda expands and fades in while
                // narrowing.searchOpen is true, then shrinks and fades out.
                AnimatedVisibilityKt.`AnimatedVisibility$1`(
                    narrowing.searchOpen,
                    null,
                    EnterExitTransitionKt.`expandVertically$default`()
                        .plus(EnterExitTransitionKt.`fadeIn$default`(null, 3)),
                    EnterExitTransitionKt.`shrinkVertically$default`()
                        .plus(EnterExitTransitionKt.`fadeOut$default`(null, 3)),
                    null,
                    Expect_jvmKt.rememberComposableLambda(
                        1091760214,
                        CallRowsNarrowingLambda(narrowing, model, requester, 1.toByte()),
                        composer
                    ),
                    composer,
                    1600518
                )
                composer.end(false)
            } else {
                composer.startReplaceGroup(774921951)
                composer.end(false)
            }
            // Example: 40 calls with 12 kept pass shown 12 and total 40, since shown is
            // keyedCalls.size and total is state.calls.size.
            val narrowedBy = ListChipsKt.narrowedBy(ListChipsKt.chipsOn(narrowing), narrowing.query)
            val shown = keyedCalls.size
            val total = state.calls.size
            val modelChanged = composer.changedInstance(model)
            var showAll = composer.rememberedValue()
            // The reference to model.showAllCalls is replaced only when the model instance
            // changes, so NarrowingLine keeps getting the same callback.
            if (modelChanged || showAll === empty) {
                showAll = model::showAllCalls
                composer.updateRememberedValue(showAll)
            }
            HomeScreenKt.NarrowingLine(narrowedBy, shown, total, showAll as Function0<*>, composer, 0)
            // The divider follows searchOpen.value, not narrowing.searchOpen; either branch's
            // group is closed by the end(false) below, then end(true) closes the layout node.
            if (searchOpen.value) {
                composer.startReplaceGroup(856292342)
                CardKt.HorizontalDivider_9IZ8Weo(null, 0.0f, 0L, composer, 0, 7)
            } else {
                composer.startReplaceGroup(775277087)
            }
            composer.end(false)
            composer.end(true)
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }
}

/**
 * Draws one row of a day's interval; items is that day's call list, and index points into it.
 */
class CallItemsLambda(
    val items: List<*>,
    val playerRow: Map<String, String?>,
    val day: Day,
    val state: UiState,
    val model: MainViewModel,
) : Function4<Any?, Any?, Any?, Any?, Any?> {

    override fun invoke(p0: Any?, p1: Any?, p2: Any?, p3: Any?): Any? {
        val index = (p1 as Number).toInt()
        val composer = p2 as GapComposer
        val flags = (p3 as Number).toInt()
        // When the caller passed no change bits for p0, it is compared here and gives 4 if changed
        // or 2 if the same; index gets 32 or 16 the same way in bits 0x30.
        var dirty = if ((flags and 0x6) == 0) {
            (if (composer.changed(p0)) 4 else 2) or flags
        } else {
            flags
        }
        if ((flags and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Example: unchanged p0 and index add 2 and 16; the row is skipped only when dirty masked
        // by 0x93 equals 146 and the composer permits it.
        if (composer.shouldExecute(dirty and 1, (dirty and 0x93) != 146)) {
            val item = items[index] as KeyedCall
            composer.startReplaceGroup(-1044573923)
            val key = item.key
            val call = item.call
            val recording = call.recording
            // A row with a recording is drawn through `ListItemKt$ListItem$2` inside a
            // LocalPlayerHere provider; a row without one goes straight to CallRow.
            if (recording != null) {
                composer.startReplaceGroup(-1044505042)
                // The player shows under this row when it is the one bound to the recording
                val value = RecordingRowsKt.LocalPlayerHere.`defaultProvidedValue$runtime`(
                    playerRow[recording.name] == key
                )
                Updater.CompositionLocalProvider(
                    value,
                    Expect_jvmKt.rememberComposableLambda(
                        180225670,
                        `ListItemKt$ListItem$2`(recording, call, day, state, model),
                        composer
                    ),
                    composer,
                    56
                )
                composer.end(false)
            } else {
                composer.startReplaceGroup(-1044263521)
                CallRowsKt.CallRow(call, day, composer, 0)
                composer.end(false)
            }
            composer.end(false)
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }
}

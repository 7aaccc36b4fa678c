package com.lormevan.jemrec.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** The chip row: search first, then each chip that would narrow the list, or is on. */
@Composable
internal fun ListChipRow(
    chips: List<ListChip>,
    on: Set<ListChip>,
    calls: Boolean,
    onTap: (ListChip) -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (chip in chips) {
            val selected = chip in on
            if (chip.kind == ChipKind.SEARCH) {
                FilterChip(
                    selected = selected,
                    onClick = { onTap(chip) },
                    label = {
                        Icon(
                            Icons.Filled.Search,
                            if (calls) "Search calls" else "Search recordings",
                            Modifier.size(18.dp),
                            tint = if (selected) MaterialTheme.colorScheme.onSecondary else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    },
                    colors = FilterChipDefaults.filterChipColors(selectedContainerColor = MaterialTheme.colorScheme.secondary),
                )
            } else {
                FilterChip(selected = selected, onClick = { onTap(chip) }, label = { Text(chipName(chip)) })
            }
        }
    }
}

/** The search field under the chips. */
@Composable
internal fun ListSearchField(query: String, onQueryChange: (String) -> Unit, focusRequester: FocusRequester) {
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .focusRequester(focusRequester),
        singleLine = true,
        leadingIcon = { Icon(Icons.Filled.Search, null) },
        trailingIcon = if (query.isEmpty()) null else {
            { IconButton(onClick = { onQueryChange("") }) { Icon(Icons.Filled.Clear, "Clear") } }
        },
        placeholder = { Text(chipName(ListChip(ChipKind.SEARCH))) },
    )
}

/**
 * What narrows the list, named out loud, with how many it shows of all; "Show all" clears it.
 * Nothing while nothing narrows.
 */
@Composable
internal fun NarrowingLine(narrowing: List<String>, shown: Int, total: Int, onShowAll: () -> Unit) {
    if (narrowing.isEmpty()) return
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "$shown of $total \u00B7 " + narrowing.joinToString(", "),
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.bodySmall,
        )
        TextButton(onClick = onShowAll) { Text("Show all") }
    }
}

/**
 * A list's header: [actions] (the selection bar), the chip row unless selecting, the search field
 * while it is open, the narrowing line, and a divider once the list has scrolled under it.
 * [searching] is false while there is nothing to narrow.
 */
@Composable
internal fun NarrowingHeader(
    narrowing: ListNarrowing,
    shown: Int,
    total: Int,
    onShowAll: () -> Unit,
    contentSide: Boolean,
    searching: Boolean,
    notSelecting: Boolean,
    scrolled: Boolean,
    focusRequester: FocusRequester,
    actions: (@Composable () -> Unit)? = null,
) {
    @Suppress("UNCHECKED_CAST")
    val chips = narrowing.chips as List<ListChip>
    @Suppress("UNCHECKED_CAST")
    val on = narrowing.on as Set<ListChip>
    @Suppress("UNCHECKED_CAST")
    val tap = narrowing.tap as (ListChip) -> Unit
    @Suppress("UNCHECKED_CAST")
    val search = narrowing.search as (String) -> Unit
    Column(
        Modifier
            .background(MaterialTheme.colorScheme.surface, RectangleShape)
            // Beside the header, the list has less height to spare.
            .padding(vertical = if (contentSide) 2.dp else 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        actions?.invoke()
        if (searching && notSelecting) ListChipRow(chips, on, narrowing.calls, tap)
        if (searching) {
            AnimatedVisibility(
                visible = narrowing.searchOpen,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut(),
            ) { ListSearchField(narrowing.query, search, focusRequester) }
        }
        NarrowingLine(on.narrowedBy(narrowing.query), shown, total, onShowAll)
        if (searching && scrolled) HorizontalDivider()
    }
}

/**
 * The search field's focus: it takes it as the search opens, except beside the header, where the
 * keyboard would cover the list.
 */
@Composable
internal fun rememberSearchFocus(searchOpen: Boolean, contentSide: Boolean): FocusRequester {
    val requester = remember { FocusRequester() }
    LaunchedEffect(searchOpen) {
        if (searchOpen && !contentSide) runCatching { requester.requestFocus() }
    }
    return requester
}

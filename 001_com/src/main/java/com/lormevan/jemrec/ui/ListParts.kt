/*
 * Shared building blocks for the recording and call lists. The day headings pick a style from
 * LocalLook and pass title, count and spoken summary to LookHeading, which draws the MEMO, DECK or
 * MULTITRACK variant. The other pieces are a direction arrow, an empty-search message and a pause
 * icon. YieldingRow is a custom layout: fixed children are measured first, and GivesWay children
 * share whatever width is left. clock turns a millisecond count into text through Prefs.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.lormevan.jemrec.Prefs
import com.lormevan.jemrec.ui.theme.LocalLook
import com.lormevan.jemrec.ui.theme.Look
import com.lormevan.jemrec.ui.theme.LookFonts
import com.lormevan.jemrec.ui.theme.multitrackColors

/**
 * Time source for composables; it defaults to the wall clock, and a provider can swap in another.
 * Because it is a static local, changing the provided value recomposes the whole subtree beneath
 * it.
 */
val LocalNow = staticCompositionLocalOf<() -> Long> { System::currentTimeMillis }

@Composable
fun DayHeading(day: Day, n: Int, incoming: Boolean = false) {
    // Spoken summary, for example n = 1 with incoming gives "1 call", and n = 3 otherwise gives "3
    // recordings"; zero is plural.
    val sub = "$n ${if (incoming) "call" else "recording"}${if (n == 1) "" else "s"}"
    when (LocalLook.current) {
        Look.MEMO -> LookHeading(day.title, Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
            count = "$n", filled = false, sub = sub)
        Look.DECK -> LookHeading(day.title, Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 6.dp),
            count = "$n", filled = false, sub = sub)
        // MULTITRACK shows its own upper-case count word, such as "3 CLIPS", and is the only look
        // that passes filled = true. The spoken sub stays the same in every look.
        Look.MULTITRACK -> LookHeading(day.title, Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 6.dp),
            count = "$n ${if (incoming) if (n == 1) "CALL" else "CALLS" else if (n == 1) "CLIP" else "CLIPS"}",
            filled = true, sub = sub)
    }
}

/** Section heading styled per look; `sub`, when given, becomes the merged heading's content description. */
@Composable
fun LookHeading(
    title: String, modifier: Modifier, count: String? = null, filled: Boolean = false, sub: String? = null,
) {
    val scheme = MaterialTheme.colorScheme
    // fillMaxWidth comes before the caller's modifier, so the caller's padding sits inside the
    // full width. Merging descendants makes title, rule and count one heading node; without sub,
    // no description is set here.
    val rowModifier = Modifier
        .fillMaxWidth()
        .then(modifier)
        .semantics(mergeDescendants = true) {
            heading()
            sub?.let { contentDescription = "$title, $it" }
        }
    when (LocalLook.current) {
        Look.MEMO -> Row(rowModifier, verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleSmall)
            count?.let {
                Text(it, color = scheme.onSurfaceVariant, style = MaterialTheme.typography.titleSmall)
            }
        }
        Look.DECK -> Row(rowModifier, horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            val style = TextStyle(color = scheme.onSurfaceVariant, fontSize = 12.sp,
                letterSpacing = 0.14.em, fontFamily = LookFonts.engraved)
            Text(title.uppercase(), style = style)
            // The weighted one-pixel-high box stretches as a rule between the title and the
            // trailing count.
            Box(Modifier.weight(1f).height(1.dp).background(scheme.outlineVariant))
            count?.let { Text(it, style = style) }
        }
        Look.MULTITRACK -> {
            val mt = multitrackColors()
            Row(rowModifier, horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                val style = TextStyle(fontSize = 11.sp, letterSpacing = 0.14.em, fontFamily = LookFonts.mono)
                if (filled) {
                    // The marker dot appears only when filled is true.
                    Box(Modifier.size(10.dp).drawBehind {
                        drawCircle(mt.marker)
                    })
                }
                Text(title.uppercase(), color = mt.marker, style = style.copy(fontWeight = FontWeight.SemiBold))
                Box(Modifier.weight(1f).height(1.dp).background(mt.line))
                count?.let { Text(it, color = mt.faint, style = style) }
            }
        }
    }
}

@Composable
fun DirectionArrow(incoming: Boolean, source: Color, description: String? = if (incoming) "Incoming" else "Outgoing") {
    Icon(
        Icons.Filled.ArrowForward,
        contentDescription = description,
        modifier = Modifier.size(14.dp).rotate(if (incoming) 135f else -45f),
        tint = source,
    )
}

@Composable
fun NoMatches(query: String) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 56.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Text("No matches", color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium)
        // Echoes the search text centred under the heading, so the user can see what found
        // nothing.
        Text(query, color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
    }
}

/** Pause glyph: two rounded bars. */
@Composable
fun PauseGlyph(color: Color, modifier: Modifier = Modifier, size: Dp) {
    // For size 24.dp this gives bars 6.dp wide and 18.dp tall, a 4.dp gap and 2.dp corners.
    Row(modifier.size(size), horizontalArrangement = Arrangement.spacedBy(size / 6),
        verticalAlignment = Alignment.CenterVertically) {
        repeat(2) {
            Box(Modifier.width(size / 4).height(size * 0.75f)
                .background(color, RoundedCornerShape(size / 12)))
        }
    }
}

/** Lays its children out in a row. Children tagged with a [GivesWay] layout id share the width the
 *  others leave over, and get no width when less than their `atLeast` remains. */
@Composable
fun YieldingRow(content: @Composable () -> Unit) {
    // Remembered so the same policy instance is reused across recompositions.
    val measurePolicy = remember {
        MeasurePolicy { measurables, constraints ->
            val gap = 4.dp.roundToPx()
            // A zero minimum width lets children come out narrower than any minimum the parent
            // imposes.
            val loose = constraints.copy(minWidth = 0)
            val placeables = arrayOfNulls<Placeable>(measurables.size)
            var budget = constraints.maxWidth
            var shown = 0
            measurables.forEachIndexed { index, measurable ->
                if (measurable.layoutId !is GivesWay) {
                    // Fixed children get unbounded width and keep their natural size. Their total
                    // can exceed maxWidth, which drives budget negative and leaves no room for the
                    // yielding children.
                    val placeable = measurable.measure(loose.copy(maxWidth = Constraints.Infinity))
                    budget -= placeable.width + if (shown > 0) gap else 0
                    placeables[index] = placeable
                    shown++
                }
            }
            // A higher order claims the leftover width first. Example at density 1 with maxWidth
            // 300: fixed children of 100 and 80 leave 300 - 100 - 84 = 116. A yielder with atLeast
            // 50 gets room 112; if it fills that, the next yielder sees room -4 and is measured at
            // width 0.
            measurables.indices
                .filter { measurables[it].layoutId is GivesWay }
                .sortedByDescending { (measurables[it].layoutId as GivesWay).order }
                .forEach { index ->
                    val measurable = measurables[index]
                    val way = measurable.layoutId as GivesWay
                    // The gap is charged only when something is already shown before this child.
                    val room = budget - if (shown > 0) gap else 0
                    val fits = room > 0 && room >= way.atLeast.dp.roundToPx()
                    val placeable = measurable.measure(loose.copy(maxWidth = if (fits) room else 0))
                    // Only a child that measured wider than zero counts as shown and spends
                    // budget. A zero-width one is still stored, then dropped at the visible
                    // filter.
                    if (placeable.width > 0) {
                        shown++
                        budget = room - placeable.width
                    }
                    placeables[index] = placeable
                }
            // Visible children keep their declaration order, not the order in which they were
            // measured.
            val visible = placeables.filterNotNull().filter { it.width > 0 }
            // Capped at maxWidth because the fixed children alone may be wider than allowed.
            val width = minOf(
                maxOf(0, visible.size - 1) * gap + visible.sumOf { it.width },
                constraints.maxWidth,
            )
            val height = visible.maxOfOrNull { it.height } ?: 0
            layout(width, height) {
                var x = 0
                visible.forEach {
                    // Each child is centred vertically in the tallest one's height; placeRelative
                    // mirrors the x positions in right-to-left layouts.
                    it.placeRelative(x, (height - it.height) / 2)
                    x += it.width + gap
                }
            }
        }
    }
    Layout(content = content, measurePolicy = measurePolicy)
}

/**
 * The argument is divided by 1000 and clamped at zero before formatting, so 65432 becomes 65 and
 * any negative value becomes 0.
 */
fun clock(sec: Int) = Prefs.minutesSeconds(maxOf(0, sec / 1000))

package com.lormevan.jemrec.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.lormevan.jemrec.Prefs
import com.lormevan.jemrec.ui.theme.DeckColors
import com.lormevan.jemrec.ui.theme.LookFonts
import com.lormevan.jemrec.ui.theme.deckColors
import java.util.Locale

/**
 * The home header in the deck look: a REC key, the LCD with the recorder's state and the settings
 * it marks (or what to do next), the settings gear, and the tab keys. With [trailing], the header
 * is docked at the side and [trailing] fills its middle.
 */
@Composable
fun DeckHeader(
    state: UiState,
    model: MainViewModel,
    answering: Boolean,
    trailing: (@Composable () -> Unit)?,
) {
    val colors = deckColors()
    val glow = deckGlow(colors)
    val haptic = LocalHapticFeedback.current
    // Worked out once and shared by the word, the marks, the note and the spoken summary.
    val status = recorderStatus(state)
    val lights = marks(state, answering)
    val need = instruction(state)
    val word = when (status) {
        RecorderStatus.OFF -> "OFF"
        RecorderStatus.STARTING -> "STARTING"
        RecorderStatus.CHECKING -> "CHECKING"
        RecorderStatus.READY -> "READY"
        RecorderStatus.CANNOT -> if (need != null && need.cannotAsk) "CAN'T ASK" else "NO LINK"
    }
    val wordStyle = TextStyle(
        color = colors.ink,
        fontFamily = LookFonts.lcd,
        fontWeight = FontWeight.Black,
        fontSize = 21.sp,
        shadow = glow,
    )
    Column(
        Modifier
            .fillMaxWidth()
            .then(if (trailing != null) Modifier.fillMaxHeight() else Modifier)
            .deckFace(colors, trailing != null)
            .windowInsetsPadding(barInsets)
            .padding(start = 16.dp, top = 10.dp, end = 6.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The REC key: lit and red while on, its LED off with it.
            Column(
                Modifier
                    .size(56.dp)
                    .deckKey(colors, state.enabled, RoundedCornerShape(10.dp))
                    .recordToggle(state, model),
                verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Led(colors.keyLed, Modifier, 7.dp, state.enabled)
                Text(
                    "REC",
                    color = if (state.enabled) colors.keyOnInk else colors.keyOffInk,
                    fontSize = 13.sp,
                    fontFamily = LookFonts.engraved,
                    maxLines = 1,
                )
            }
            // The LCD. One sentence from headerSpeech stands for all it shows.
            val lcdShape = RoundedCornerShape(8.dp)
            Column(
                Modifier
                    .weight(1f)
                    .heightIn(min = 56.dp)
                    .clip(lcdShape)
                    .background(colors.lcd)
                    .border(2.dp, colors.bezel, lcdShape)
                    .then(instructionTap(model, need))
                    .clearAndSetSemantics { contentDescription = headerSpeech(state, lights) }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SteadyLine(
                        { Text(word, maxLines = 1, style = wordStyle) },
                        Modifier.weight(1f),
                        { Text(word, maxLines = 1, softWrap = false, style = wordStyle) },
                    )
                    // While a recording plays, the LCD counts its seconds.
                    if (state.playingName != null) {
                        DeckClock(state.position / 1000, deckSmall(colors, colors.ink), colors.ink)
                    }
                }
                // The ghost holds every mark and every note, so the line keeps one height whatever
                // it shows.
                SteadyLine(
                    {
                        DeckMarks(colors, headerMarks(lights, RecorderStatus.READY))
                        for (each in Instruction.entries) {
                            Text(multiWords(each), maxLines = 2, style = deckSmall(colors, colors.ink))
                        }
                    },
                    Modifier,
                    {
                        // Starting runs the segment chase; a note wins over the marks.
                        if (status == RecorderStatus.STARTING) {
                            SegmentChase(colors.ink, count = 12)
                        } else if (need != null) {
                            Text(multiWords(need), maxLines = 2, style = deckSmall(colors, colors.ink))
                        } else {
                            DeckMarks(colors, headerMarks(lights, status))
                        }
                    },
                )
            }
            SettingsGear(model, colors.keyOffInk)
        }
        if (trailing != null) {
            PanelMiddle(trailing)
        }
        DeckTabs(state, colors) { tab ->
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            model.showTab(tab)
        }
    }
}

/** The glow of lit LCD ink, in a look that glows; none otherwise. */
fun deckGlow(colors: DeckColors): Shadow? =
    if (colors.glow) Shadow(colors.ink.copy(alpha = 0.6f), Offset.Zero, 10f) else null

/** The LCD's small lettering in [color]; only lit ink glows. */
fun deckSmall(colors: DeckColors, color: Color): TextStyle =
    TextStyle(
        color = color,
        fontFamily = LookFonts.lcd,
        fontWeight = FontWeight.Bold,
        fontSize = 11.sp,
        letterSpacing = 0.06.em,
        shadow = if (color == colors.ink) deckGlow(colors) else null,
    )

/** A header mark on the LCD: its label, lit or dark as [style] draws it. */
@Composable
fun DeckMark(mark: HeaderMark, style: TextStyle) {
    Text(mark.label, Modifier.testTag(markFaceTag(mark)), maxLines = 1, softWrap = false, style = style)
}

/** The marks along the LCD, lit ones in ink and dark ones faint. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DeckMarks(colors: DeckColors, marks: List<HeaderMark>) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        for (mark in marks) {
            DeckMark(mark, deckSmall(colors, if (mark.lit) colors.ink else colors.inkOff))
        }
    }
}

/** An LCD counter: [seconds] as minutes and seconds, spoken as [contentDescription] if given. */
@Composable
fun DeckClock(
    seconds: Int,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    Text(
        Prefs.minutesSeconds(maxOf(0, seconds)),
        modifier.then(
            if (contentDescription != null) Modifier.semantics { this.contentDescription = contentDescription } else Modifier,
        ),
        color = color,
        maxLines = 1,
        style = style,
    )
}

/** The home tabs as deck keys; the key of the tab showing is down and lit. */
@Composable
fun DeckTabs(state: UiState, colors: DeckColors, onSelect: (HomeTab) -> Unit) {
    HomeTabRow(
        state,
        Modifier.padding(end = 10.dp),
        onSelect,
        gap = 8.dp,
        face = { on -> deckKey(colors, on, RoundedCornerShape(8.dp)) },
    ) { tab, on ->
        val ink = if (on) colors.keyOnInk else colors.keyOffInk
        Text(
            tabLabel(tab).uppercase(Locale.ROOT),
            Modifier.weight(1f, fill = false),
            color = ink,
            fontSize = 13.sp,
            fontFamily = LookFonts.engraved,
            letterSpacing = 0.1.em,
            maxLines = 1,
        )
        // A tab with a null count shows no number; its description is the bare number.
        tabCount(state, tab)?.let { count ->
            Text(
                "$count",
                Modifier.semantics { contentDescription = "$count" },
                color = ink,
                fontSize = 12.sp,
                fontFamily = LookFonts.engraved,
                maxLines = 1,
            )
        }
    }
}

package com.lormevan.jemrec.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lormevan.jemrec.ui.theme.MemoColors
import com.lormevan.jemrec.ui.theme.memoColors

/**
 * The home header in the memo look: one big record button, the recorder's state in words, the
 * settings it marks (or what to do next), the settings gear, and the tabs. With [trailing], the
 * header is docked at the side and [trailing] fills its middle.
 */
@Composable
fun MemoHeader(
    state: UiState,
    model: MainViewModel,
    answering: Boolean,
    trailing: (@Composable () -> Unit)?,
) {
    val colors = memoColors()
    val haptic = LocalHapticFeedback.current
    // Worked out once and shared by the title, the note, the marks and the spoken summary.
    val status = recorderStatus(state)
    val marks = marks(state, answering)
    val need = instruction(state)
    val title = memoTitle(status)
    val tone = when (status) {
        RecorderStatus.OFF, RecorderStatus.STARTING, RecorderStatus.CHECKING -> colors.idle
        RecorderStatus.READY -> colors.ready
        RecorderStatus.CANNOT -> colors.alarm
    }
    Column(
        Modifier
            .fillMaxWidth()
            .then(if (trailing != null) Modifier.fillMaxHeight() else Modifier)
            .memoBand(colors, trailing != null)
            .windowInsetsPadding(barInsets)
            .padding(start = 16.dp, top = 12.dp, end = 6.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            MemoButton(state, model, colors)
            // One sentence from headerSpeech stands for the title, the marks and the note.
            Column(
                Modifier
                    .weight(1f)
                    .clearAndSetSemantics { contentDescription = headerSpeech(state, marks) },
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                SteadyLine({ MemoTitle(title, tone, fit = false) }, Modifier, { MemoTitle(title, tone) })
                // The ghost holds the marks and every note, so the line keeps one height whatever
                // it shows.
                SteadyLine(
                    {
                        MemoMarks(colors, marks)
                        for (each in Instruction.entries) {
                            MemoSmall(memoWords(each), colors.idle)
                        }
                    },
                    Modifier,
                    {
                        // While checking the line stays empty. A note with a tap takes the theme's
                        // primary colour and the tap; one without stays idle.
                        if (status != RecorderStatus.CHECKING) {
                            if (need != null) {
                                if (need.tap != null) {
                                    MemoSmall(memoWords(need), MaterialTheme.colorScheme.primary, instructionTap(model, need))
                                } else {
                                    MemoSmall(memoWords(need), colors.idle)
                                }
                            } else {
                                MemoMarks(colors, marks, Modifier.clearAndSetSemantics {})
                            }
                        }
                    },
                )
            }
            SettingsGear(model, colors.idle)
        }
        if (trailing != null) {
            PanelMiddle(trailing)
        }
        MemoTabs(state, colors) { tab ->
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            model.showTab(tab)
        }
    }
}

/** The memo look's one big record button: a red disc while on, an empty ring while off. */
@Composable
fun MemoButton(state: UiState, model: MainViewModel, colors: MemoColors) {
    val on = state.enabled
    Box(
        Modifier
            .size(56.dp)
            .recordToggle(state, model)
            .background(if (on) colors.disc else Color.Transparent, CircleShape)
            .border(if (on) 2.dp else 3.dp, if (on) colors.discEdge else colors.offRing, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (state.starting) {
            CircularProgressIndicator(Modifier.size(24.dp), color = if (on) colors.badgeInk else colors.idle, strokeWidth = 2.5.dp)
        } else {
            Box(Modifier.size(18.dp).background(if (on) colors.badgeInk else colors.idle, CircleShape))
        }
    }
}

/** The recorder's state in a word or two, as the memo header's title says it. */
fun memoTitle(status: RecorderStatus): String =
    when (status) {
        RecorderStatus.OFF -> "Off"
        RecorderStatus.STARTING -> "Starting"
        RecorderStatus.CHECKING -> "Checking"
        RecorderStatus.READY -> "Ready to record"
        RecorderStatus.CANNOT -> "Cannot record"
    }

/** The memo header's title; [fit] shrinks it to one line. */
@Composable
fun MemoTitle(text: String, color: Color, fit: Boolean = true) {
    Text(
        text,
        color = color,
        autoSize = if (fit) TextAutoSize.StepBased(minFontSize = 15.sp, maxFontSize = 22.sp, stepSize = 0.25.sp) else null,
        fontSize = 22.sp,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
        softWrap = false,
        style = MaterialTheme.typography.titleLarge,
    )
}

/** A small line under the memo header's title: a note on what to do next. */
@Composable
fun MemoSmall(text: String, color: Color, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier,
        color = color,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** Notes for the memo header, one for every [Instruction]. */
fun memoWords(instruction: Instruction): String =
    when (instruction) {
        Instruction.SWITCH_ON -> "Tap the button to record calls"
        Instruction.SWITCH_ON_OVER_WIFI -> "Debugging off \u00b7 on needs Wi-Fi"
        Instruction.ALLOW_WIFI -> "Tap to allow this Wi-Fi"
        Instruction.JOIN_WIFI -> "Join any Wi-Fi \u00b7 resumes itself"
        Instruction.PAIR_AGAIN -> "Tap to pair again"
        Instruction.START_AGAIN -> "Tap to start it again"
        Instruction.TURN_ON_NOTIFICATIONS -> "Tap to turn on notifications"
        Instruction.ALLOW_BACKGROUND -> "Tap to allow background use"
    }

/** Every mark as READY lights it; an unlit one is dimmed to 0.38. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MemoMarks(colors: MemoColors, marks: Marks, modifier: Modifier = Modifier) {
    FlowRow(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        for (mark in headerMarks(marks, RecorderStatus.READY)) {
            MemoMark(mark, colors, Modifier.alpha(if (mark.lit) 1f else 0.38f))
        }
    }
}

/** One mark as a pill: filled while lit, outlined with an [edge] wide line while dark. */
@Composable
fun MemoMark(mark: HeaderMark, colors: MemoColors, modifier: Modifier = Modifier, edge: Dp = 1.dp) {
    val shape = RoundedCornerShape(50)
    Box(
        modifier
            .semantics(properties = MemoHeaderSemantics(mark))
            .background(if (mark.lit) colors.badge else Color.Transparent, shape)
            .border(edge, if (mark.lit) colors.badge else colors.offRing, shape)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            mark.label,
            color = if (mark.lit) colors.badgeInk else colors.idle,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** A header mark's semantics: what the setting is, and a test tag naming its label and face. */
class MemoHeaderSemantics(private val mark: HeaderMark) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.contentDescription =
            when (mark.setting) {
                Marked.AUTO -> ""
                Marked.ANSWERING -> "Answering machine on"
                Marked.MESSENGERS -> "Messenger calls on"
                Marked.AUTO_DELETE -> "Auto-delete after " + ageWords(mark.days)
            }
        // "mark-AUTO-lit" for a lit AUTO mark, "mark-DEL-dark" for a dark one.
        receiver.testTag = "mark-" + mark.label + "-" + (if (mark.lit) "lit" else "dark")
    }
}

/** The home tabs in the memo look, each with its count in a badge. */
@Composable
fun MemoTabs(state: UiState, colors: MemoColors, onSelect: (HomeTab) -> Unit) {
    val scheme = MaterialTheme.colorScheme
    HomeTabRow(
        state,
        Modifier.padding(end = 10.dp),
        onSelect,
        inner = 6.dp,
        face = { on ->
            drawBehind {
                // A rounded bar under the tab that is showing.
                if (on) {
                    val at = size.height - 1.5.dp.toPx()
                    drawLine(colors.segment, Offset(12.dp.toPx(), at), Offset(size.width - 12.dp.toPx(), at), 3.dp.toPx())
                }
            }
        },
    ) { tab, on ->
        Text(
            tabLabel(tab),
            Modifier.weight(1f, fill = false),
            color = if (on) scheme.onSurface else colors.idle,
            fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium,
            maxLines = 1,
            style = MaterialTheme.typography.titleSmall,
        )
        // A tab with a null count shows no badge. The badge's description is the bare
        // number.
        tabCount(state, tab)?.let { count ->
            Box(
                Modifier
                    .heightIn(min = 18.dp)
                    .background(colors.badge, RoundedCornerShape(50))
                    .padding(horizontal = 6.dp)
                    .semantics { contentDescription = "$count" },
                contentAlignment = Alignment.Center,
            ) {
                Text("$count", color = colors.badgeInk, maxLines = 1, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

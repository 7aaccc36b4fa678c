/*
 * Renders one call-history entry as a list row in whichever of three looks is current, plus the
 * meta and outcome lines that every look shares. CallRow reads the look from LocalLook and hands
 * the call and day to the matching row composable. Each row puts the caller's avatar before a name
 * line, a CallMeta line with the kind and time, and an Outcome line with an icon, the call's
 * length and the recording status. The looks differ only in their framing, fonts and colours.
 * CallMeta and Outcome both use the UNANSWERED set to decide when to switch to the error colour.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.twotone.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lormevan.jemrec.calls.CallHistory
import com.lormevan.jemrec.ui.theme.LocalLook
import com.lormevan.jemrec.ui.theme.Look
import com.lormevan.jemrec.ui.theme.memoColors
import com.lormevan.jemrec.ui.theme.multitrackColors
import java.util.Locale

/** The call kinds where the call was not picked up. */
private val UNANSWERED =
    setOf(
        CallHistory.Kind.MISSED,
        CallHistory.Kind.DECLINED,
        CallHistory.Kind.BLOCKED,
        CallHistory.Kind.VOICEMAIL,
    )

/**
 * The kind + time line shared by every row look. Takes [style]/[color] because the fonts belong to the look;
 * an unanswered call shows its time in the error colour.
 */
@Composable
fun CallMeta(
    call: CallHistory.Call,
    day: Day,
    style: TextStyle,
    color: Color,
) {
    // happened is false only for OUTGOING calls, so every incoming-side kind, including OTHER,
    // counts as happened for DetailsLine.
    val kind = call.kind
    val happened = kind != CallHistory.Kind.OUTGOING
    // quiet comes from timeUnder over the row's day and the call's time, and is passed through
    // unchanged.
    val quiet = timeUnder(day, call.at)
    // Missed, declined, blocked and voicemail calls get the error colour on their time. Incoming,
    // outgoing and OTHER calls keep the colour passed in.
    val timeColor = if (kind in UNANSWERED) MaterialTheme.colorScheme.error else color
    // The kind word comes from kindWord rather than the raw kind, so an outgoing call with status
    // NOT_CONNECTED reads "No answer" here.
    DetailsLine(
        style = style,
        color = color,
        happened = happened,
        shown = true,
        quiet = quiet,
        timeColor = timeColor,
        kind = kindWord(call),
    )
}

@Composable
fun CallRow(
    call: CallHistory.Call,
    day: Day,
) {
    // Picks the row composable from the look provided through LocalLook. All three rows show the
    // same content, so changing what a call row says means changing it in each branch's
    // composable.
    when (LocalLook.current) {
        Look.MEMO -> MemoCallRow(call, day)
        Look.DECK -> DeckCallRow(call, day)
        Look.MULTITRACK -> MultitrackCallRow(call, day)
    }
}

/* One row - how a call reads (deck) */

@Composable
fun DeckCallRow(
    call: CallHistory.Call,
    day: Day,
) {
    // The deck look sets its meta and outcome lines in deckMono, while the name keeps the theme's
    // bodyLarge style.
    val c = MaterialTheme.colorScheme
    val f = deckMono
    RowHead(
        modifier = deckTrack(Color.Transparent, Modifier),
        leading = {
            CallerAvatar(call.label, call.photo, RowPhoto)
        },
        trailing = {
            NameLine(call.label, call.favorite, MaterialTheme.typography.bodyLarge)
            CallMeta(call, day, f, c.onSurfaceVariant)
            Outcome(call, f, c.onSurfaceVariant)
        },
    )
}

/* One row - how a call reads (memo) */

/** A call in the memo look: the row head on a memo card. */
@Composable
fun MemoCallRow(
    call: CallHistory.Call,
    day: Day,
) {
    // memoColors supplies the card fill and edge that memoCard frames the row with.
    val memo = memoColors()
    val c = MaterialTheme.colorScheme
    Column(
        modifier = memoCard(card = memo.card, edge = memo.cardEdge),
        horizontalAlignment = Alignment.Start,
    ) {
        // The padding sits inside the memo card, so the avatar and text stay clear of the card's
        // edge.
        RowHead(
            modifier = Modifier.padding(start = 12.dp, top = 8.dp, end = 6.dp, bottom = 4.dp),
            leading = {
                CallerAvatar(call.label, call.photo, RowPhoto)
            },
            trailing = {
                NameLine(call.label, call.favorite, MaterialTheme.typography.bodyLarge)
                CallMeta(
                    call = call,
                    day = day,
                    style = MaterialTheme.typography.bodySmall,
                    color = c.onSurfaceVariant,
                )
                Outcome(call, MaterialTheme.typography.bodySmall, c.onSurfaceVariant)
            },
        )
    }
}

/* One row - how a call reads (multitrack) */

/** A call in the multitrack look, tinted with the caller's hue. */
@Composable
fun MultitrackCallRow(
    call: CallHistory.Call,
    day: Day,
) {
    // hueFor derives the tint from the caller's label and the multitrack palette. The avatar
    // receives the hue three ways: at mt.tint alpha, in full, and at mt.edge alpha.
    val mt = multitrackColors()
    val multitrack = hueFor(call.label, mt)
    RowHead(
        modifier = multitrackRow(mt, Color.Transparent, Modifier),
        leading = {
            CallerAvatar(
                call.label,
                call.photo,
                RowPhoto,
                multitrack.copy(alpha = mt.tint),
                multitrack,
                multitrack.copy(alpha = mt.edge),
            )
        },
        spacing = 10.dp,
        trailing = {
            // The hue rides on a dashed outline drawn around the name and meta lines.
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .drawBehind {
                            // The stroke is centred on its path, so the rectangle is inset by half
                            // a stroke and shrunk by a whole one to keep the outline inside the
                            // column. The dash pattern is 4dp on and 3dp off, which at density 2
                            // is an 8px dash and a 6px gap with a 2px line.
                            val stroke = 1.dp.toPx()
                            val dash = 4.dp
                            drawRoundRect(
                                color = multitrack.copy(alpha = mt.edge),
                                topLeft = Offset(stroke / 2, stroke / 2),
                                size = Size(size.width - stroke, size.height - stroke),
                                cornerRadius = CornerRadius(8.dp.toPx()),
                                style =
                                    Stroke(
                                        width = stroke,
                                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash.toPx(), dash.toPx() * 0.75f), 0f),
                                    ),
                            )
                        }
                        .padding(MultitrackClipPadding),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The name keeps the multitrackName font but takes mt.text as its colour. The meta
                // and outcome lines below it share multitrackMono and mt.muted.
                NameLine(call.label, call.favorite, multitrackName.copy(color = mt.text))
                val mono = multitrackMono
                CallMeta(call, day, mono, mt.muted)
                Outcome(call, mono, mt.muted)
            }
        },
    )
}

/** How a call ended: an icon, the call's length and what became of its recording. */
@Composable
fun Outcome(
    call: CallHistory.Call,
    style: TextStyle,
    color: Color,
) {
    val c = MaterialTheme.colorScheme
    // Outcome takes the error colour for NOT_RECORDED and GREETING_FAILED. It also does so for
    // NOT_CONNECTED when the kind is unanswered, so an outgoing NOT_CONNECTED call, shown as "No
    // answer", keeps the normal colour.
    val outcome =
        when {
            call.status == CallHistory.Status.NOT_RECORDED ||
                call.status == CallHistory.Status.GREETING_FAILED ||
                (call.status == CallHistory.Status.NOT_CONNECTED && call.kind in UNANSWERED) -> c.error
            else -> color
        }
    // The glyph is null for RECORDED, PENDING and NOT_CONNECTED, so those rows show no icon and
    // the text starts at the row's start.
    val glyph =
        when (call.status) {
            CallHistory.Status.GREETING_FAILED -> Icons.TwoTone.Warning
            CallHistory.Status.RECORDED -> null
            CallHistory.Status.TEST_CALL -> messageIcon
            CallHistory.Status.GREETING_HANGUP -> messageIcon
            CallHistory.Status.IN_TRASH -> Icons.Outlined.Delete
            CallHistory.Status.DELETED -> Icons.Outlined.Delete
            CallHistory.Status.PENDING -> null
            CallHistory.Status.SKIPPED -> CallIcons.NotRecorded
            CallHistory.Status.TOO_SHORT -> CallIcons.NotRecorded
            CallHistory.Status.RECORDING_OFF -> CallIcons.NotRecorded
            CallHistory.Status.ASK_FIRST -> CallIcons.NotRecorded
            CallHistory.Status.NO_RECORDING -> CallIcons.NotRecorded
            CallHistory.Status.NOT_RECORDED -> Icons.TwoTone.Warning
            CallHistory.Status.NOT_CONNECTED -> null
        }
    // The minimum height of ThirdLineHeight keeps this line the same height whether or not an icon
    // is shown.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = ThirdLineHeight),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (glyph != null) {
            Icon(
                imageVector = glyph,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = outcome,
            )
        }
        // Minutes are not wrapped into hours. 125 seconds gives "2:05", and 3725 seconds gives
        // "62:05". Locale.US keeps the digits Western whatever the device locale is.
        val m = call.seconds / 60
        val s = call.seconds % 60
        val length = "%d:%02d".format(Locale.US, m, s)
        // Every status except RECORDED adds words after the length. NOT_CONNECTED reuses the kind
        // word, so a missed call that never connected reads "Missed".
        val said =
            when (call.status) {
                CallHistory.Status.RECORDED -> null
                CallHistory.Status.IN_TRASH -> "In Recently deleted"
                CallHistory.Status.DELETED -> "Recording deleted"
                CallHistory.Status.SKIPPED -> "Left out by your rules"
                CallHistory.Status.TOO_SHORT -> "Too short"
                CallHistory.Status.RECORDING_OFF -> "Recording was off"
                CallHistory.Status.ASK_FIRST -> "Ask first, not recorded"
                CallHistory.Status.NOT_RECORDED -> "Not recorded"
                CallHistory.Status.NO_RECORDING -> "No recording"
                CallHistory.Status.PENDING -> "Recorded, not saved yet"
                CallHistory.Status.NOT_CONNECTED -> kindWord(call)
                CallHistory.Status.GREETING_HANGUP -> "Hung up during the greeting"
                CallHistory.Status.GREETING_FAILED -> "Greeting could not play"
                CallHistory.Status.TEST_CALL -> "Answering machine test"
            }
        // The length is left out only for NOT_CONNECTED, so such a call shows just its kind word.
        // RECORDED shows just the length. Any other status joins both parts with a middle dot, e.g.
        // 125 seconds and TOO_SHORT give "2:05 · Too short".
        Text(
            text = listOfNotNull(length.takeIf { call.status != CallHistory.Status.NOT_CONNECTED }, said).joinToString(" \u00b7 "),
            color = outcome,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = style,
        )
    }
}

/**
 * Gives each call kind its display word. OUTGOING is the only kind whose word depends on the
 * status: "No answer" when it never connected, otherwise "Outgoing".
 */
private fun kindWord(call: CallHistory.Call): String =
    when (call.kind) {
        CallHistory.Kind.OUTGOING -> if (call.status == CallHistory.Status.NOT_CONNECTED) "No answer" else "Outgoing"
        CallHistory.Kind.MISSED -> "Missed"
        CallHistory.Kind.DECLINED -> "Declined"
        CallHistory.Kind.BLOCKED -> "Blocked"
        CallHistory.Kind.VOICEMAIL -> "Voicemail"
        CallHistory.Kind.OTHER -> "Answered elsewhere"
        CallHistory.Kind.INCOMING -> "Incoming"
    }

/** The call rows' own glyphs. */
object CallIcons {
    /** A struck-out microphone: no recording was made of the call. */
    val NotRecorded: ImageVector = pathIcon("NotRecorded", "M19,11h-1.7c0,0.74 -0.16,1.43 -0.43,2.05l1.23,1.23c0.56,-0.98 0.9,-2.09 0.9,-3.28zM14.98,11.17c0,-0.06 0.02,-0.11 0.02,-0.17V5c0,-1.66 -1.34,-3 -3,-3S9,3.34 9,5v0.18l5.98,5.99zM4.27,3L3,4.27l6.01,6.01V11c0,1.66 1.33,3 2.99,3 0.22,0 0.44,-0.03 0.65,-0.08l1.66,1.66c-0.71,0.33 -1.5,0.52 -2.31,0.52 -2.76,0 -5.3,-2.1 -5.3,-5.1H5c0,3.41 2.72,6.23 6,6.72V21h2v-3.28c0.91,-0.13 1.77,-0.45 2.54,-0.9L19.73,21 21,19.73 4.27,3z")
}

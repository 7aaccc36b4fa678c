package com.lormevan.jemrec.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lormevan.jemrec.ui.theme.DeckColors
import com.lormevan.jemrec.ui.theme.MemoColors
import com.lormevan.jemrec.ui.theme.MultitrackColors
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** The window-inset sides the header bars pad against. */
val LocalBarSides = staticCompositionLocalOf { WindowInsetsSides.Horizontal + WindowInsetsSides.Top }

/** The lit-red gradient stops, bright to deep. */
val LitRed = listOf(Color(0xFFFF9184), Color(0xFFE8564B), Color(0xFFA8322A))

/** A single round LED; a lit LED also casts a soft radial glow around its dot.
 *
 * @param on Whether the LED is lit.
 */
@Composable
fun Led(
    color: Color,
    modifier: Modifier = Modifier,
    size: Dp,
    on: Boolean = true,
) {
    Box(
        modifier
            .size(size)
            .drawBehind { drawLed(color, on) },
    )
}

/** A row of LEDs with one lit dot sweeping back and forth across it. */
@Composable
fun LedScan(
    color: Color,
    dimColor: Color,
    modifier: Modifier = Modifier,
    count: Int = 22,
) {
    val transition = rememberInfiniteTransition(label = "scan")
    // Runs from the first index to the last and back, so the head sweeps rather than wraps.
    val at = transition.animateFloat(
        initialValue = 0f,
        targetValue = (count - 1).toFloat(),
        animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Reverse),
        label = "scan-at",
    )
    Row(
        modifier.clearAndSetSemantics {},
        horizontalArrangement = Arrangement.spacedBy(3.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (i in 0 until count) {
            Box(
                Modifier
                    .size(6.dp)
                    .drawBehind {
                        // The LED under the scan head lights; the rest stay dim.
                        val lit = abs(at.value - i) < 0.5f
                        drawLed(if (lit) color else dimColor, lit)
                    },
            )
        }
    }
}

/** The scrollable middle of a panel, taking all the height the column leaves over. */
@Composable
fun ColumnScope.PanelMiddle(content: @Composable () -> Unit) {
    Column(
        Modifier
            .weight(1f)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
    ) {
        content()
    }
}

/** A row of square segments with a bright head chasing round it, the segments behind it fading out. */
@Composable
fun SegmentChase(
    color: Color,
    modifier: Modifier = Modifier,
    count: Int = 18,
) {
    val transition = rememberInfiniteTransition(label = "chase")
    // Restarts at 0 after reaching count, and the head wraps from the last segment to the first.
    val at = transition.animateFloat(
        initialValue = 0f,
        targetValue = count.toFloat(),
        animationSpec = infiniteRepeatable(tween(1300, easing = LinearEasing), RepeatMode.Restart),
        label = "chase-at",
    )
    Row(
        modifier.clearAndSetSemantics {},
        horizontalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (i in 0 until count) {
            Box(
                Modifier
                    .width(7.dp)
                    .height(7.dp)
                    .graphicsLayer {
                        // Segments fade with their distance behind the chase head.
                        val behind = (at.value - i + count) % count
                        alpha = 1f - behind / count
                    }
                    .drawBehind { drawRect(color) },
            )
        }
    }
}

/** A gear in the header — opens settings. */
@Composable
fun SettingsGear(
    model: MainViewModel,
    inkDim: Color,
) {
    val haptics = LocalHapticFeedback.current
    // Remembered on model and haptics so recompositions hand IconButton the same click lambda.
    val openSettings = remember(model, haptics) {
        {
            haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
            model.openSettings()
        }
    }
    IconButton(onClick = openSettings) {
        Canvas(Modifier.size(20.dp)) {
            val s = size.minDimension
            val r = s * 0.22f
            val cx = size.width / 2
            val cy = size.height / 2
            val ring = s * 0.36f
            // Eight teeth at 45° steps, each running outward from the ring radius to 1.5 times it.
            repeat(8) { i ->
                val a = i * (PI.toFloat() / 4f)
                drawLine(
                    inkDim,
                    androidx.compose.ui.geometry.Offset(cx + cos(a) * ring, cy + sin(a) * ring),
                    androidx.compose.ui.geometry.Offset(cx + cos(a) * (ring * 1.5f), cy + sin(a) * (ring * 1.5f)),
                    strokeWidth = s * 0.13f,
                    cap = StrokeCap.Round,
                )
            }
            drawCircle(inkDim, r, center = androidx.compose.ui.geometry.Offset(cx, cy))
        }
    }
}

/** SteadyLine stacks the shown line on a hidden ghost block: the ghost sets the size, so swapping the shown
 * content never relayouts the stack. The shown content is centred vertically and starts at the left.
 */
@Composable
fun SteadyLine(
    ghost: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    shown: @Composable () -> Unit,
) {
    Box(modifier.testTag("steady-line")) {
        // Invisible and hidden from accessibility, yet still measured, so it alone fixes the
        // stack's size.
        Box(Modifier.alpha(0f).clearAndSetSemantics {}) { ghost() }
        // matchParentSize lets the shown content take the ghost's size without adding to it.
        Box(
            Modifier.matchParentSize().wrapContentHeight().testTag("steady-shown"),
            contentAlignment = Alignment.CenterStart,
        ) { shown() }
    }
}

/** The deck's face: the face colour laid over its edge colour, the edge showing where the face is inset. */
fun Modifier.deckFace(colors: DeckColors, docked: Boolean): Modifier {
    val shape = if (docked) {
        RoundedCornerShape(topEnd = 22.dp, bottomEnd = 22.dp)
    } else {
        RoundedCornerShape(bottomEnd = 22.dp, bottomStart = 22.dp)
    }
    // The padding sits between the two backgrounds, so the edge colour shows only in the padded
    // strip. Docked, the padding is zero and the face covers the edge; otherwise a 1dp edge shows
    // along the bottom.
    return background(colors.faceEdge, shape)
        .padding(if (docked) PaddingValues(end = 0.dp) else PaddingValues(bottom = 1.dp))
        .background(colors.face, shape)
}

/** A deck key in its on or off colours, outlined in the given shape. */
fun Modifier.deckKey(colors: DeckColors, on: Boolean, shape: RoundedCornerShape): Modifier {
    val keyOff = colors.keyOff
    val glow = colors.glow
    // Clipping first cuts the rectangular fill to the key's shape.
    return clip(shape)
        .background(if (on) colors.keyOn else keyOff, RectangleShape)
        .border(1.dp, if (on) colors.keyOnEdge else keyOff, shape)
        .drawBehind {
            // A glowing theme lays a soft top highlight on the key.
            if (glow) {
                drawRect(Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.08f), Color.Transparent)))
            }
        }
}

/** Draws an LED dot filling the scope; a lit one also gets a radial glow reaching past its bounds. */
fun DrawScope.drawLed(color: Color, on: Boolean) {
    if (on) {
        // The glow is drawn before the dot so the solid dot sits on top. Its radius is 1.3 times
        // the smaller side, so a 6dp LED glows out to 7.8dp, well past its own box and onto its
        // neighbours.
        drawCircle(
            brush = Brush.radialGradient(
                listOf(color.copy(alpha = 0.55f), Color.Transparent),
                center = center,
                radius = size.minDimension * 1.3f,
            ),
            radius = size.minDimension * 1.3f,
        )
    }
    // Default radius is half the smaller side, so the dot fills the scope centred.
    drawCircle(color)
}

/** System bars plus the display cutout, limited to the sides in [LocalBarSides]. */
val barInsets: WindowInsets
    /**
     * Cutout is unioned before only(), so both it and the bars are limited to the same sides.
     */
    @Composable get() = WindowInsets.systemBars
        .union(WindowInsets.displayCutout)
        .only(LocalBarSides.current)

/** A modifier that is clickable when the instruction has a tap action; otherwise a plain one. */
@Composable
fun instructionTap(model: MainViewModel, instruction: Instruction?): Modifier {
    // A null instruction or a null tap gives a plain Modifier; the tap text doubles as the
    // click label.
    val tap = instruction?.tap ?: return Modifier
    val haptics = LocalHapticFeedback.current
    return Modifier.clickable(onClickLabel = tap) {
        haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
        model.onInstruction(instruction)
    }
}

/** The memo header band, rounded on the side away from its neighbour. */
fun Modifier.memoBand(colors: MemoColors, docked: Boolean): Modifier =
    background(
        colors.head,
        if (docked) {
            RoundedCornerShape(topEnd = 24.dp, bottomEnd = 24.dp)
        } else {
            RoundedCornerShape(bottomEnd = 24.dp, bottomStart = 24.dp)
        },
    )

/** The multitrack panel background with a hairline on its bottom (top panel) or top edge. */
fun Modifier.multitrackPanel(colors: MultitrackColors, top: Boolean): Modifier {
    val line = colors.line
    return background(colors.panel, RectangleShape).then(
        if (top) {
            // The top panel's hairline lies along its bottom edge, and any other panel's lies
            // along its top.
            Modifier.drawBehind {
                drawLine(line, Offset(0f, size.height), Offset(size.width, size.height), strokeWidth = 1.dp.toPx())
            }
        } else {
            Modifier.drawBehind {
                drawLine(line, Offset(0f, 0f), Offset(size.width, 0f), strokeWidth = 1.dp.toPx())
            }
        },
    )
}

/** A round switch that turns recording on and off. */
@Composable
fun Modifier.recordToggle(state: UiState, model: MainViewModel): Modifier {
    val haptics = LocalHapticFeedback.current
    // Clipping before toggleable keeps the press ripple and touch area round.
    return clip(CircleShape)
        .toggleable(
            value = state.enabled,
            role = Role.Switch,
            onValueChange = { on ->
                haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                model.setEnabled(on)
            },
        )
        .semantics { contentDescription = "Record" }
}

/** The badge count for a tab: the number of recordings on the recordings tab, or null when there is none. */
fun tabCount(state: UiState, tab: HomeTab): Int? {
    // An empty list gives null rather than 0, so no badge shows. Tabs other than recordings always
    // get null.
    val size = state.recordings.size
    return if (tab == HomeTab.RECORDINGS && size > 0) size else null
}

fun tabLabel(tab: HomeTab): String = when (tab) {
    HomeTab.RECORDINGS -> "Recordings"
    HomeTab.CALLS -> "Calls"
}

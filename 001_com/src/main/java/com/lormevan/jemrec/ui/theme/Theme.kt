package com.lormevan.jemrec.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.isUnspecified
import androidx.compose.ui.unit.sp
import com.lormevan.jemrec.R

/** The three looks; all work the same, only the look changes. */
enum class Look { MEMO, DECK, MULTITRACK }

/** Light, dark, or whatever the phone is set to. */
enum class LightDark { LIGHT, DARK, PHONE }

/** The look being drawn. */
val LocalLook = staticCompositionLocalOf { Look.MEMO }

/** The look and light/dark being drawn. */
val LocalLookChoice = staticCompositionLocalOf { LookChoice(Look.MEMO, LightDark.PHONE) }

/** The looks' type faces, from the app's fonts. */
object LookFonts {
    /** Share Tech Mono: the deck's engraved lettering. */
    val engraved: FontFamily = FontFamily(Font(R.font.share_tech_mono), Font(R.font.share_tech_mono, FontWeight.Bold))
    /** The deck's LCD digits. */
    val lcd: FontFamily = FontFamily(Font(R.font.share_tech_mono), Font(R.font.share_tech_mono, FontWeight.Black))
    /** JetBrains Mono: the multitrack's small text. Its file is a variable font, so each weight names its 'wght'. */
    @OptIn(ExperimentalTextApi::class)
    val mono: FontFamily = FontFamily(
        Font(R.font.jetbrains_mono, FontWeight.Normal, variationSettings = FontVariation.Settings(FontVariation.weight(400))),
        Font(R.font.jetbrains_mono, FontWeight.Bold, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
    )
    /** The multitrack's large text. */
    val grotesk: FontFamily = FontFamily.SansSerif
}

/** [style] in [family], with [spacing] as its letter spacing unless that is unspecified. */
fun inFamilies(style: TextStyle, spacing: TextUnit, family: FontFamily): TextStyle =
    if (spacing.isUnspecified) style.copy(fontFamily = family) else style.copy(fontFamily = family, letterSpacing = spacing)

/** Whether the look is drawn dark: the choice, or the phone's setting. */
@Composable
private fun dark(): Boolean = when (LocalLookChoice.current.lightDark) {
    LightDark.LIGHT -> false
    LightDark.DARK -> true
    LightDark.PHONE -> isSystemInDarkTheme()
}

/** The monospace face of the look being drawn. */
@Composable
fun lookMono(): FontFamily = when (LocalLook.current) {
    Look.MEMO -> FontFamily.Monospace
    Look.DECK -> LookFonts.engraved
    Look.MULTITRACK -> LookFonts.mono
}

/** Colours every look shares. */
object JemRecColors {
    /** Working, playing: green. */
    val play: Color @Composable get() = if (dark()) Color(0xFF7BD88F) else Color(0xFF1E7D3A)
}

/** The memo look: calm, one big record button. */
val LightScheme: ColorScheme = lightColorScheme(
    primary = Color(0xFFB3261E), onPrimary = Color.White,
    primaryContainer = Color(0xFFF9DEDC), onPrimaryContainer = Color(0xFF410E0B),
    secondary = Color(0xFF625B71), onSecondary = Color.White,
    background = Color(0xFFFFFBF7), onBackground = Color(0xFF1D1B1A),
    surface = Color(0xFFFFFBF7), onSurface = Color(0xFF1D1B1A),
    surfaceVariant = Color(0xFFF2EAE3), onSurfaceVariant = Color(0xFF504844),
    outline = Color(0xFF857872), outlineVariant = Color(0xFFD7CBC4),
)
val DarkScheme: ColorScheme = darkColorScheme(
    primary = Color(0xFFF2B8B5), onPrimary = Color(0xFF601410),
    primaryContainer = Color(0xFF8C1D18), onPrimaryContainer = Color(0xFFF9DEDC),
    secondary = Color(0xFFCCC2DC), onSecondary = Color(0xFF332D41),
    background = Color(0xFF161312), onBackground = Color(0xFFEAE1DC),
    surface = Color(0xFF161312), onSurface = Color(0xFFEAE1DC),
    surfaceVariant = Color(0xFF3A3330), onSurfaceVariant = Color(0xFFD7CBC4),
    outline = Color(0xFFA0938D), outlineVariant = Color(0xFF504844),
)

/** The deck look: a pocket recorder, an LCD and a REC key. */
val DeckLightScheme: ColorScheme = lightColorScheme(
    primary = Color(0xFFD3382C), onPrimary = Color.White,
    secondary = Color(0xFF4E5B3A), onSecondary = Color.White,
    background = Color(0xFFE9E6DF), onBackground = Color(0xFF22231F),
    surface = Color(0xFFE9E6DF), onSurface = Color(0xFF22231F),
    surfaceVariant = Color(0xFFD9D5CB), onSurfaceVariant = Color(0xFF4A4A42),
    outline = Color(0xFF7A7A70), outlineVariant = Color(0xFFC4C0B5),
)
val DeckDarkScheme: ColorScheme = darkColorScheme(
    primary = Color(0xFFFF6B5B), onPrimary = Color(0xFF3A0905),
    secondary = Color(0xFFB9D88C), onSecondary = Color(0xFF1D2A0C),
    background = Color(0xFF1B1C1A), onBackground = Color(0xFFE3E2DB),
    surface = Color(0xFF1B1C1A), onSurface = Color(0xFFE3E2DB),
    surfaceVariant = Color(0xFF2D2E2A), onSurfaceVariant = Color(0xFFC6C5BB),
    outline = Color(0xFF8F8F85), outlineVariant = Color(0xFF45463F),
)

/** The multitrack look: a sound editor, a colour for each caller. */
val MultitrackLightScheme: ColorScheme = lightColorScheme(
    primary = Color(0xFF2962FF), onPrimary = Color.White,
    secondary = Color(0xFF00897B), onSecondary = Color.White,
    background = Color(0xFFF4F5F7), onBackground = Color(0xFF15171A),
    surface = Color(0xFFF4F5F7), onSurface = Color(0xFF15171A),
    surfaceVariant = Color(0xFFE3E6EA), onSurfaceVariant = Color(0xFF4A5058),
    outline = Color(0xFF7B828C), outlineVariant = Color(0xFFCBD0D6),
)
val MultitrackDarkScheme: ColorScheme = darkColorScheme(
    primary = Color(0xFF82A8FF), onPrimary = Color(0xFF002A78),
    secondary = Color(0xFF5FD6C4), onSecondary = Color(0xFF003730),
    background = Color(0xFF111315), onBackground = Color(0xFFE1E3E6),
    surface = Color(0xFF111315), onSurface = Color(0xFFE1E3E6),
    surfaceVariant = Color(0xFF22262A), onSurfaceVariant = Color(0xFFB9C0C8),
    outline = Color(0xFF858C95), outlineVariant = Color(0xFF3A4047),
)

/** The memo look's own colours. */
data class MemoColors(
    val head: Color, val disc: Color, val discEdge: Color, val ready: Color, val alarm: Color, val idle: Color,
    val offRing: Color, val track: Color, val segment: Color, val badge: Color, val badgeInk: Color,
    val card: Color, val cardEdge: Color, val cardPlaying: Color, val cardPlayingEdge: Color,
    val strip: Color, val lengthPill: Color, val lengthInk: Color,
)

/** The deck look's own colours; [glow] lights the keys and the LCD. */
data class DeckColors(
    val face: Color, val faceEdge: Color, val keyOff: Color, val keyOffInk: Color, val keyOn: Color,
    val keyOnInk: Color, val keyOnEdge: Color, val keyMark: Color, val keyLed: Color, val lcd: Color, val lcdOff: Color,
    val bezel: Color, val ink: Color, val inkOff: Color, val wave: Color, val wavePlaying: Color,
    val glow: Boolean,
)

/** The multitrack look's own colours, a hue list for callers, and the alphas [tint] and [edge]. */
data class MultitrackColors(
    val panel: Color, val line: Color, val text: Color, val soft: Color, val muted: Color, val faint: Color,
    val ring: Color, val disc: Color, val recOn: Color, val recOff: Color, val armed: Color, val off: Color,
    val cannot: Color, val ledOn: Color, val ledOff: Color, val marker: Color, val lane: Color,
    val lanePlaying: Color, val key: Color, val keyInk: Color, val control: Color, val hues: List<Color>,
    val unknown: Color, val tint: Float, val edge: Float,
)

private val MemoLight = MemoColors(
    head = Color(0xFFF6EFE9), disc = Color(0xFFD93A2F), discEdge = Color(0xFFA82219), ready = Color(0xFF2E7D32),
    alarm = Color(0xFFC62828), idle = Color(0xFF8A7F79), offRing = Color(0xFFBDB3AD), track = Color(0xFFE4DAD3),
    segment = Color(0xFFB3261E), badge = Color(0xFFB3261E), badgeInk = Color.White,
    card = Color(0xFFFFFFFF), cardEdge = Color(0xFFE8DED8), cardPlaying = Color(0xFFFDF0EE),
    cardPlayingEdge = Color(0xFFF0C4BF), strip = Color(0xFFF2EAE3), lengthPill = Color(0xFFEDE4DE),
    lengthInk = Color(0xFF504844),
)
private val MemoDark = MemoColors(
    head = Color(0xFF221E1C), disc = Color(0xFFE5534B), discEdge = Color(0xFFFF8A80), ready = Color(0xFF81C784),
    alarm = Color(0xFFFF8A80), idle = Color(0xFFA0938D), offRing = Color(0xFF5A514D), track = Color(0xFF3A3330),
    segment = Color(0xFFF2B8B5), badge = Color(0xFFF2B8B5), badgeInk = Color(0xFF601410),
    card = Color(0xFF221E1C), cardEdge = Color(0xFF3A3330), cardPlaying = Color(0xFF2E2220),
    cardPlayingEdge = Color(0xFF6B3A36), strip = Color(0xFF2A2523), lengthPill = Color(0xFF3A3330),
    lengthInk = Color(0xFFD7CBC4),
)
private val DeckLight = DeckColors(
    face = Color(0xFFD9D5CB), faceEdge = Color(0xFFB5B0A4), keyOff = Color(0xFFEFECE5), keyOffInk = Color(0xFF33342E),
    keyOn = Color(0xFFD3382C), keyOnInk = Color(0xFFFFFFFF), keyOnEdge = Color(0xFF9E2218), keyMark = Color(0xFFFFFFFF), keyLed = Color(0xFFE53935),
    lcd = Color(0xFFB7C79A), lcdOff = Color(0xFFA3B188), bezel = Color(0xFF55574D), ink = Color(0xFF1E2616),
    inkOff = Color(0x331E2616), wave = Color(0xFF6E7761), wavePlaying = Color(0xFFD3382C), glow = false,
)
private val DeckDark = DeckColors(
    face = Color(0xFF2D2E2A), faceEdge = Color(0xFF141513), keyOff = Color(0xFF3A3B36), keyOffInk = Color(0xFFE3E2DB),
    keyOn = Color(0xFFE5483A), keyOnInk = Color(0xFFFFFFFF), keyOnEdge = Color(0xFFFF8A7C), keyMark = Color(0xFFFFFFFF), keyLed = Color(0xFFFF5246),
    lcd = Color(0xFF10190C), lcdOff = Color(0xFF0C1209), bezel = Color(0xFF050604), ink = Color(0xFF9CF26A),
    inkOff = Color(0x269CF26A), wave = Color(0xFF6F8A5E), wavePlaying = Color(0xFF9CF26A), glow = true,
)
private val Hues = listOf(
    Color(0xFF2962FF), Color(0xFF00897B), Color(0xFFE65100), Color(0xFF8E24AA),
    Color(0xFFC2185B), Color(0xFF558B2F), Color(0xFF00838F), Color(0xFF6D4C41),
)
private val MultitrackLight = MultitrackColors(
    panel = Color(0xFFE3E6EA), line = Color(0xFFCBD0D6), text = Color(0xFF15171A), soft = Color(0xFF3A4047),
    muted = Color(0xFF5E6670), faint = Color(0xFF9AA1AA), ring = Color(0xFFB0B6BE), disc = Color(0xFFD32F2F),
    recOn = Color(0xFFE53935), recOff = Color(0xFFB0B6BE), armed = Color(0xFFFFA000), off = Color(0xFF9AA1AA),
    cannot = Color(0xFFC62828), ledOn = Color(0xFF00C853), ledOff = Color(0xFFC5CAD0), marker = Color(0xFFFFB300),
    lane = Color(0xFFFFFFFF), lanePlaying = Color(0xFFE8EEFF), key = Color(0xFFD5DAE0), keyInk = Color(0xFF15171A),
    control = Color(0xFF2962FF), hues = Hues, unknown = Color(0xFF78909C), tint = 0.16f, edge = 0.55f,
)
private val MultitrackDark = MultitrackColors(
    panel = Color(0xFF1A1D20), line = Color(0xFF2E3338), text = Color(0xFFE1E3E6), soft = Color(0xFFC3C9D0),
    muted = Color(0xFF8E96A0), faint = Color(0xFF5A626B), ring = Color(0xFF3F464D), disc = Color(0xFFEF5350),
    recOn = Color(0xFFFF5252), recOff = Color(0xFF3F464D), armed = Color(0xFFFFC107), off = Color(0xFF5A626B),
    cannot = Color(0xFFFF8A80), ledOn = Color(0xFF69F0AE), ledOff = Color(0xFF2E3338), marker = Color(0xFFFFD54F),
    lane = Color(0xFF171A1D), lanePlaying = Color(0xFF1C2438), key = Color(0xFF2A2F34), keyInk = Color(0xFFE1E3E6),
    control = Color(0xFF82A8FF), hues = Hues.map { it.copy(red = (it.red + 0.25f).coerceAtMost(1f), green = (it.green + 0.25f).coerceAtMost(1f), blue = (it.blue + 0.25f).coerceAtMost(1f)) },
    unknown = Color(0xFF90A4AE), tint = 0.22f, edge = 0.6f,
)

/** The memo look's colours, light or dark as drawn. */
@Composable
fun memoColors(): MemoColors = if (dark()) MemoDark else MemoLight

/** The deck look's colours, light or dark as drawn. */
@Composable
fun deckColors(): DeckColors = if (dark()) DeckDark else DeckLight

/** The multitrack look's colours, light or dark as drawn. */
@Composable
fun multitrackColors(): MultitrackColors = if (dark()) MultitrackDark else MultitrackLight

/**
 * Draws [content] in [choice]: its look's colour scheme and type, light or dark, with the look
 * and choice handed down through [LocalLook] and [LocalLookChoice].
 */
@Composable
fun JemRecTheme(choice: LookChoice, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalLook provides choice.look, LocalLookChoice provides choice) {
        val dark = dark()
        val scheme = when (choice.look) {
            Look.MEMO -> if (dark) DarkScheme else LightScheme
            Look.DECK -> if (dark) DeckDarkScheme else DeckLightScheme
            Look.MULTITRACK -> if (dark) MultitrackDarkScheme else MultitrackLightScheme
        }
        val typography = when (choice.look) {
            // The memo look keeps the default Material typography.
            Look.MEMO -> Typography()
            Look.DECK -> Typography().inFamily(0.sp) { LookFonts.engraved }
            // Display, headline, title and large body text use grotesk; the smaller styles use mono.
            Look.MULTITRACK -> Typography().inFamily(TextUnit.Unspecified) { large ->
                if (large) LookFonts.grotesk else LookFonts.mono
            }
        }
        MaterialTheme(colorScheme = scheme, typography = typography, content = content)
    }
}

/** Every style of this typography in the family [family] picks; it is told whether the style is large (bodyLarge and up). */
private fun Typography.inFamily(spacing: TextUnit, family: (Boolean) -> FontFamily): Typography = Typography(
    displayLarge = inFamilies(displayLarge, spacing, family(true)),
    displayMedium = inFamilies(displayMedium, spacing, family(true)),
    displaySmall = inFamilies(displaySmall, spacing, family(true)),
    headlineLarge = inFamilies(headlineLarge, spacing, family(true)),
    headlineMedium = inFamilies(headlineMedium, spacing, family(true)),
    headlineSmall = inFamilies(headlineSmall, spacing, family(true)),
    titleLarge = inFamilies(titleLarge, spacing, family(true)),
    titleMedium = inFamilies(titleMedium, spacing, family(true)),
    titleSmall = inFamilies(titleSmall, spacing, family(true)),
    bodyLarge = inFamilies(bodyLarge, spacing, family(true)),
    bodyMedium = inFamilies(bodyMedium, spacing, family(false)),
    bodySmall = inFamilies(bodySmall, spacing, family(false)),
    labelLarge = inFamilies(labelLarge, spacing, family(false)),
    labelMedium = inFamilies(labelMedium, spacing, family(false)),
    labelSmall = inFamilies(labelSmall, spacing, family(false)),
)

/*
 * Composable bodies for parts of the home screen, each a Function2 that the Compose runtime calls
 * with a Composer and an int of changed flags. Each class holds its inputs as constructor fields
 * and reads them inside invoke. Apart from WordChipRecompose, each one first asks the composer
 * whether to run and otherwise calls skipToGroupEnd, which keeps the output from the last run. The
 * toggle button and the chip icon put each branch in a replace group with its own key, so a
 * remembered value or slot from one branch is never reused by the other. LookThemeContent turns a
 * look choice and a dark flag into a color scheme and a typography, then hands the caller's
 * content to MaterialTheme.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.tokens.TypographyTokens
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lormevan.jemrec.ui.theme.DeckDarkScheme
import com.lormevan.jemrec.ui.theme.DeckLightScheme
import com.lormevan.jemrec.ui.theme.DarkScheme
import com.lormevan.jemrec.ui.theme.LightScheme
import com.lormevan.jemrec.ui.theme.LookChoice
import com.lormevan.jemrec.ui.theme.LookFonts
import com.lormevan.jemrec.ui.theme.MultitrackDarkScheme
import com.lormevan.jemrec.ui.theme.MultitrackLightScheme
import com.lormevan.jemrec.ui.theme.inFamilies

// Restarts the WordChip composable on recomposition.
internal class WordChipRecompose(private val chip: ListChip, private val selected: Boolean, private val onClick: () -> Unit) :
    Function2<Composer, Int, Unit> {
    /**
     * The incoming flags are ignored and WordChip gets the value 1, which sets the lowest bit. The
     * invoke methods in this file pass that same bit to shouldExecute as their second argument, so
     * a set bit asks the callee to run its body rather than skip.
     */
    override fun invoke(p1: Composer, p2: Int) {
        WordChip(chip, selected, onClick, p1, updateChangedFlags(1))
    }
}

// Text button whose action and label depend on the expanded flag.
internal class ToggleTextButtonContent(private val expanded: Boolean, private val onToggle: () -> Unit, private val vm: MainViewModel) :
    Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // The body may be skipped only when the low two bits of p2 equal 2 and bit 0 is clear. For
        // example, p2 = 2 may skip, while p2 = 0 or p2 = 3 always runs.
        if (p1.shouldExecute((p2 and 3) != 2, p2 and 1)) {
            val empty = Composer.Empty
            // The expanded branch builds the action with mode 0 and the collapsed branch with mode
            // 1. The two group keys keep their remembered actions apart, so flipping expanded
            // never hands one branch the other's action.
            if (expanded) {
                p1.startReplaceGroup(-1310304910)
                // The non-short-circuit or makes both checks run on every pass, so each stored
                // comparison value stays current. The action is rebuilt when either input changed,
                // or on first composition when the slot still holds Composer.Empty. Otherwise the
                // same instance is reused, so TextButton receives a stable onClick.
                val invalid = p1.changed(onToggle) or p1.changedInstance(vm)
                var onClick = p1.rememberedValue()
                if (invalid || onClick === empty) {
                    onClick = AnsweringMachineAction(onToggle, vm, 0)
                    p1.updateRememberedValue(onClick)
                }
                @Suppress("UNCHECKED_CAST")
                TextButton(onClick as () -> Unit, null, false, null, null, null, `_lambda$_95198982`, p1, 805306368, 510)
                p1.endReplaceGroup()
            } else {
                p1.startReplaceGroup(-1310174121)
                val invalid = p1.changed(onToggle) or p1.changedInstance(vm)
                var onClick = p1.rememberedValue()
                if (invalid || onClick === empty) {
                    onClick = AnsweringMachineAction(onToggle, vm, 1)
                    p1.updateRememberedValue(onClick)
                }
                @Suppress("UNCHECKED_CAST")
                TextButton(onClick as () -> Unit, null, false, null, null, null, `lambda$2000222545`, p1, 805306368, 510)
                p1.endReplaceGroup()
            }
        } else {
            // When skipped, the button composed on the last run stays as it was.
            p1.skipToGroupEnd()
        }
    }
}

// Applies the color scheme and typography of the chosen look around the content.
internal class LookThemeContent(private val choice: LookChoice, private val dark: Boolean, private val content: ComposableLambdaImpl) :
    Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        if (p1.shouldExecute((p2 and 3) != 2, p2 and 1)) {
            val look = choice.look
            // Each ordinal picks a scheme pair, and dark chooses within the pair. For example,
            // ordinal 1 with dark = false gives DeckLightScheme. Adding a look needs a branch in
            // both when expressions, because an ordinal above 2 throws
            // NoWhenBranchMatchedException.
            val scheme = when (look.ordinal) {
                0 -> if (dark) DarkScheme else LightScheme
                1 -> if (dark) DeckDarkScheme else DeckLightScheme
                2 -> if (dark) MultitrackDarkScheme else MultitrackLightScheme
                else -> throw NoWhenBranchMatchedException()
            }
            val typography = when (look.ordinal) {
                // Ordinal 0 keeps the default Material typography with no custom family.
                0 -> Typography()
                1 -> {
                    // All fifteen styles use the engraved family with spacing 0.sp. The next
                    // branch passes TextUnit.Unspecified instead.
                    val engraved = LookFonts.engraved
                    val spacing = 0.sp
                    Typography(
                        displayLarge = inFamilies(TypographyTokens.DisplayLarge, spacing, engraved),
                        displayMedium = inFamilies(TypographyTokens.DisplayMedium, spacing, engraved),
                        displaySmall = inFamilies(TypographyTokens.DisplaySmall, spacing, engraved),
                        headlineLarge = inFamilies(TypographyTokens.HeadlineLarge, spacing, engraved),
                        headlineMedium = inFamilies(TypographyTokens.HeadlineMedium, spacing, engraved),
                        headlineSmall = inFamilies(TypographyTokens.HeadlineSmall, spacing, engraved),
                        titleLarge = inFamilies(TypographyTokens.TitleLarge, spacing, engraved),
                        titleMedium = inFamilies(TypographyTokens.TitleMedium, spacing, engraved),
                        titleSmall = inFamilies(TypographyTokens.TitleSmall, spacing, engraved),
                        bodyLarge = inFamilies(TypographyTokens.BodyLarge, spacing, engraved),
                        bodyMedium = inFamilies(TypographyTokens.BodyMedium, spacing, engraved),
                        bodySmall = inFamilies(TypographyTokens.BodySmall, spacing, engraved),
                        labelLarge = inFamilies(TypographyTokens.LabelLarge, spacing, engraved),
                        labelMedium = inFamilies(TypographyTokens.LabelMedium, spacing, engraved),
                        labelSmall = inFamilies(TypographyTokens.LabelSmall, spacing, engraved),
                    )
                }
                2 -> {
                    val grotesk = LookFonts.grotesk
                    val mono = LookFonts.mono
                    val spacing = TextUnit.Unspecified
                    // Display, headline, title and large body text use grotesk; the smaller styles use mono.
                    Typography(
                        displayLarge = inFamilies(TypographyTokens.DisplayLarge, spacing, grotesk),
                        displayMedium = inFamilies(TypographyTokens.DisplayMedium, spacing, grotesk),
                        displaySmall = inFamilies(TypographyTokens.DisplaySmall, spacing, grotesk),
                        headlineLarge = inFamilies(TypographyTokens.HeadlineLarge, spacing, grotesk),
                        headlineMedium = inFamilies(TypographyTokens.HeadlineMedium, spacing, grotesk),
                        headlineSmall = inFamilies(TypographyTokens.HeadlineSmall, spacing, grotesk),
                        titleLarge = inFamilies(TypographyTokens.TitleLarge, spacing, grotesk),
                        titleMedium = inFamilies(TypographyTokens.TitleMedium, spacing, grotesk),
                        titleSmall = inFamilies(TypographyTokens.TitleSmall, spacing, grotesk),
                        bodyLarge = inFamilies(TypographyTokens.BodyLarge, spacing, grotesk),
                        bodyMedium = inFamilies(TypographyTokens.BodyMedium, spacing, mono),
                        bodySmall = inFamilies(TypographyTokens.BodySmall, spacing, mono),
                        labelLarge = inFamilies(TypographyTokens.LabelLarge, spacing, mono),
                        labelMedium = inFamilies(TypographyTokens.LabelMedium, spacing, mono),
                        labelSmall = inFamilies(TypographyTokens.LabelSmall, spacing, mono),
                    )
                }
                else -> throw NoWhenBranchMatchedException()
            }
            // The theme is rebuilt from choice and dark each time the body runs, and content
            // composes inside it. Any LocalColorScheme read inside content, such as
            // ChipIconContent's tint, sees this scheme.
            MaterialTheme(scheme, null, typography, content, p1, 0)
        } else {
            p1.skipToGroupEnd()
        }
    }
}

// 18dp icon tinted onSecondary when selected, primary otherwise.
internal class ChipIconContent(private val selected: Boolean, private val icon: ImageVector, private val label: String) :
    Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        if (p1.shouldExecute((p2 and 3) != 2, p2 and 1)) {
            // The tint comes from the enclosing MaterialTheme. For example, selected = true gives
            // the scheme's onSecondary and false gives its primary, so the tint changes with the
            // look and the dark flag.
            val tint = if (selected) {
                p1.startReplaceGroup(1347325309)
                p1.consume(LocalColorScheme).onSecondary
            } else {
                p1.startReplaceGroup(1347326681)
                p1.consume(LocalColorScheme).primary
            }
            // Closes whichever replace group the chosen branch opened. Both branches must open
            // exactly one group for this call to balance.
            p1.endReplaceGroup()
            // label is passed as the icon's content description, and the size is fixed at 18dp
            // whatever the icon's own dimensions.
            Icon(icon, label, Modifier.size(18.dp), tint, p1, 384, 0)
        } else {
            p1.skipToGroupEnd()
        }
    }
}

/*
 * Runs one of several unrelated composable bodies through a single Function2 class. Each body is
 * picked by classId and fed from the two untyped slots, first and second, plus one Boolean flag.
 * The secondary constructors fix classId and fill those slots, and invoke casts each slot back to
 * the type its branch expects, so the slot order must match between constructor and branch. Some
 * branches hand straight off to another composable. The others check shouldExecute, remember click
 * lambdas in the composer, and open and close replace groups around code that differs by flag; the
 * theme branch builds a color scheme and typography from a LookChoice.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.material3.CardKt
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.tokens.TypographyTokens
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.ResolvedTextDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.room.util.TableInfoKt
import androidx.sqlite.SQLite
import androidx.work.OperationKt
import com.lormevan.jemrec.ui.theme.DarkScheme
import com.lormevan.jemrec.ui.theme.DeckDarkScheme
import com.lormevan.jemrec.ui.theme.DeckLightScheme
import com.lormevan.jemrec.ui.theme.LightScheme
import com.lormevan.jemrec.ui.theme.LookChoice
import com.lormevan.jemrec.ui.theme.LookFonts
import com.lormevan.jemrec.ui.theme.MultitrackDarkScheme
import com.lormevan.jemrec.ui.theme.MultitrackLightScheme
import com.lormevan.jemrec.ui.theme.inFamilies

// Several composable lambdas share this class; classId selects which body runs.
class NarrowingLambda23(
    val classId: Byte,
    val first: Any?,
    val second: Any?,
    val flag: Boolean
) : Function2<Any?, Any?, Any?> {

    /**
     * Uses classId 6, which matches no numbered case and so reaches the else branch; choice goes
     * to first, content to second and dark becomes flag.
     */
    constructor(choice: LookChoice, dark: Boolean, content: ComposableLambdaImpl) : this(6, choice, content, dark)

    /**
     * Passes classId, first, second and flag through to their own slots, so the caller decides
     * which branch of invoke runs and must supply slot types that branch casts to.
     */
    constructor(first: Any?, flag: Boolean, second: Any?, flags: Int, classId: Byte) : this(classId, first, second, flag)

    /**
     * Selects case 1, which reads first as the text direction and second as the selection manager.
     */
    constructor(
        flag: Boolean,
        direction: ResolvedTextDirection,
        manager: TextFieldSelectionManager,
        flags: Int
    ) : this(1, direction, manager, flag)

    /**
     * Selects case 2: model goes into first and onDone into second, the reverse of the parameter
     * order, which is what the casts in that branch expect.
     */
    constructor(flag: Boolean, onDone: Function0<*>, model: MainViewModel) : this(2, model, onDone, flag)

    /**
     * composerArg must be a GapComposer, and for the branches that test skipping changedArg must
     * be an Int; a classId paired with the wrong slot types fails with ClassCastException at the
     * casts.
     */
    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        // Sentinel that rememberedValue returns when nothing has been stored in the current slot
        // yet, so the remember blocks below can tell a first composition from a later one.
        val empty = Composer.Empty
        when (classId.toInt()) {
            // Cases 0, 1 and 5 do not read changedArg; they pass the composer on to the target
            // composable with a flags value from Updater.updateChangedFlags.
            0 -> {
                val chip = first as ListChip
                val onClick = second as () -> Unit
                val composer = composerArg as GapComposer
                WordChip(chip, flag, onClick, composer, Updater.updateChangedFlags(1))
                return Unit
            }
            1 -> {
                val direction = first as ResolvedTextDirection
                val manager = second as TextFieldSelectionManager
                val composer = composerArg as GapComposer
                TableInfoKt.TextFieldSelectionHandle(flag, direction, manager, composer, Updater.updateChangedFlags(7))
                return Unit
            }
            2 -> {
                val onDone = second as () -> Unit
                val model = first as MainViewModel
                val composer = composerArg as GapComposer
                val changed = changedArg as Int
                // The low bit of changed, and whether its low two bits equal 2, decide through
                // shouldExecute whether the body runs; otherwise skipToGroupEnd keeps the group's
                // earlier output.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // The two branches open groups with different keys, so the composer keeps a
                    // separate remembered click lambda for each; they differ only in the mode
                    // given to AnsweringMachineScreenLambda70 (0 or 1) and the button content.
                    if (flag) {
                        composer.startReplaceGroup(-1310304910)
                        // The lambda is rebuilt only on first composition, when onDone changed or
                        // when a different model instance arrives; otherwise the same instance is
                        // reused across recompositions.
                        val invalid = composer.changed(onDone) or composer.changedInstance(model)
                        var onClick = composer.rememberedValue()
                        if (invalid || onClick === empty) {
                            onClick = AnsweringMachineScreenLambda70(onDone, model, 0)
                            composer.updateRememberedValue(onClick)
                        }
                        CardKt.TextButton(onClick as () -> Unit, null, false, null, null, null,
                            AvatarsKt.`_lambda$_95198982`, composer, 805306368, 510)
                        // Closes the replace group opened above; startReplaceGroup and end must
                        // stay paired inside each branch or the composer's group structure goes
                        // out of step.
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(-1310174121)
                        val invalid = composer.changed(onDone) or composer.changedInstance(model)
                        var onClick = composer.rememberedValue()
                        if (invalid || onClick === empty) {
                            onClick = AnsweringMachineScreenLambda70(onDone, model, 1)
                            composer.updateRememberedValue(onClick)
                        }
                        CardKt.TextButton(onClick as () -> Unit, null, false, null, null, null,
                            AvatarsKt.`lambda$2000222545`, composer, 805306368, 510)
                        composer.end(false)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            3 -> {
                val model = first as MainViewModel
                val state = second as MutableState<*>
                val composer = composerArg as GapComposer
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // Title precedence: an active take wins, then an existing greeting, else the
                    // empty state.
                    val title = if ((state.value as AnswerUi).recordingTake) "Recording your greeting"
                        else if ((state.value as AnswerUi).greetingSeconds != null) "Your greeting"
                        else "No greeting yet"
                    val summary: String?
                    if ((state.value as AnswerUi).recordingTake) {
                        summary = "Speak now. Tap Stop when you are done (30 seconds at most)."
                    } else if (flag) {
                        summary = "Waiting for the recorder..."
                    } else if ((state.value as AnswerUi).greetingProblem != null) {
                        summary = (state.value as AnswerUi).greetingProblem
                    } else if ((state.value as AnswerUi).greetingSeconds != null) {
                        val greetingSeconds = (state.value as AnswerUi).greetingSeconds
                        // Seconds are truncated and then raised to at least 1, so 0.4 gives
                        // seconds(1) and 12.9 gives seconds(12); the text after the period depends
                        // on whether preview is playing.
                        val wholeSeconds = (greetingSeconds ?: 0.0).toInt()
                        summary = seconds(if (wholeSeconds >= 1) wholeSeconds else 1) + ". " +
                            (if ((state.value as AnswerUi).playing) "Playing - tap to stop" else "Tap to play it")
                    } else {
                        summary = "Record what callers hear before the beep"
                    }
                    val tint: Color
                    // The error tint is used exactly when the summary above shows greetingProblem:
                    // a problem is set, no take is recording and flag is false.
                    if ((state.value as AnswerUi).greetingProblem != null
                        && !(state.value as AnswerUi).recordingTake && !flag) {
                        composer.startReplaceGroup(-240478467)
                        tint = composer.consume(LocalColorScheme).error
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(-240393806)
                        tint = composer.consume(LocalColorScheme).onSurfaceVariant
                        composer.end(false)
                    }
                    val icon = if ((state.value as AnswerUi).recordingTake) SettingsIcons.Mic
                        else OperationKt.getPlayArrow()
                    // onClick stays null unless a greeting exists and flag is false, so
                    // SettingsRow gets no handler while waiting or before anything is recorded.
                    var onClick: (() -> Unit)? = null
                    // Both branches open a group so that the single end after them closes exactly
                    // one; the remembered togglePreview reference is renewed only when
                    // model.answer is a different instance.
                    if ((state.value as AnswerUi).greetingSeconds != null && !flag) {
                        composer.startReplaceGroup(-240000044)
                        val answer = model.answer
                        val invalid = composer.changedInstance(answer)
                        var remembered = composer.rememberedValue()
                        if (invalid || remembered === empty) {
                            val toggle = answer::togglePreview
                            composer.updateRememberedValue(toggle)
                            remembered = toggle
                        }
                        onClick = remembered as () -> Unit
                    } else {
                        composer.startReplaceGroup(-239970905)
                    }
                    composer.end(false)
                    SettingsRow(title, null, summary, icon, tint, Color(0UL), Color(0UL), onClick, false,
                        null, null, null, composer, 0, 0, 3938)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            4 -> {
                val icon = first as ImageVector
                val description = second as String?
                val composer = composerArg as GapComposer
                val changed = changedArg as Int
                // Flag picks onSecondary over primary for the tint, read from LocalColorScheme
                // inside a keyed group that the shared end closes, and the icon is drawn at 18 dp.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val tint: Color
                    if (flag) {
                        composer.startReplaceGroup(1652353205)
                        tint = composer.consume(LocalColorScheme).onSecondary
                    } else {
                        composer.startReplaceGroup(1652354577)
                        tint = composer.consume(LocalColorScheme).primary
                    }
                    composer.end(false)
                    Icon(icon, description, Modifier.size(18.dp), tint, composer, 384, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            5 -> {
                val name = first as String
                val style = second as TextStyle
                val composer = composerArg as GapComposer
                // Hands name, flag and style to NameLine without its own skip check, so NameLine
                // decides about skipping.
                NameLine(name, flag, style, composer, Updater.updateChangedFlags(1))
                return Unit
            }
            else -> {
                // look's ordinal picks a scheme pair and flag chooses its dark member; for
                // example, ordinal 1 with flag true gives DeckDarkScheme.
                val look = (first as LookChoice).look
                val content = second as ComposableLambdaImpl
                val composer = composerArg as GapComposer
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // An ordinal above 2 throws NoWhenBranchMatchedException in both this when and
                    // the typography one, so a new look needs entries in both.
                    val scheme = when (look.ordinal) {
                        0 -> if (flag) DarkScheme else LightScheme
                        1 -> if (flag) DeckDarkScheme else DeckLightScheme
                        2 -> if (flag) MultitrackDarkScheme else MultitrackLightScheme
                        else -> throw NoWhenBranchMatchedException()
                    }
                    // Ordinal 0 keeps the default Typography; ordinals 1 and 2 rebuild all fifteen
                    // styles through inFamilies from the Material typography tokens with the
                    // look's font families and a size argument.
                    val typography = when (look.ordinal) {
                        0 -> Typography()
                        1 -> {
                            val engraved = LookFonts.engraved
                            // Ordinal 1 sets every style in the engraved family and passes the
                            // value from SQLite.getSp(0) as the size to each.
                            val size = SQLite.getSp(0)
                            val displayLarge = inFamilies(TypographyTokens.DisplayLarge, size, engraved)
                            val displayMedium = inFamilies(TypographyTokens.DisplayMedium, size, engraved)
                            val displaySmall = inFamilies(TypographyTokens.DisplaySmall, size, engraved)
                            val headlineLarge = inFamilies(TypographyTokens.HeadlineLarge, size, engraved)
                            val headlineMedium = inFamilies(TypographyTokens.HeadlineMedium, size, engraved)
                            val headlineSmall = inFamilies(TypographyTokens.HeadlineSmall, size, engraved)
                            val titleLarge = inFamilies(TypographyTokens.TitleLarge, size, engraved)
                            val titleMedium = inFamilies(TypographyTokens.TitleMedium, size, engraved)
                            val titleSmall = inFamilies(TypographyTokens.TitleSmall, size, engraved)
                            val bodyLarge = inFamilies(TypographyTokens.BodyLarge, size, engraved)
                            val bodyMedium = inFamilies(TypographyTokens.BodyMedium, size, engraved)
                            val bodySmall = inFamilies(TypographyTokens.BodySmall, size, engraved)
                            val labelLarge = inFamilies(TypographyTokens.LabelLarge, size, engraved)
                            val labelMedium = inFamilies(TypographyTokens.LabelMedium, size, engraved)
                            val labelSmall = inFamilies(TypographyTokens.LabelSmall, size, engraved)
                            // The emphasized styles repeat the regular ones.
                            Typography(displayLarge, displayMedium, displaySmall, headlineLarge, headlineMedium,
                                headlineSmall, titleLarge, titleMedium, titleSmall, bodyLarge, bodyMedium, bodySmall,
                                labelLarge, labelMedium, labelSmall, displayLarge, displayMedium, displaySmall,
                                headlineLarge, headlineMedium, headlineSmall, titleLarge, titleMedium, titleSmall,
                                bodyLarge, bodyMedium, bodySmall, labelLarge, labelMedium, labelSmall)
                        }
                        2 -> {
                            val grotesk = LookFonts.grotesk
                            val mono = LookFonts.mono
                            // Ordinal 2 leaves size Unspecified and splits families: grotesk for
                            // the ten display, headline, title and bodyLarge styles, mono for
                            // bodyMedium, bodySmall and the three label styles.
                            val size = TextUnit.Unspecified
                            val displayLarge = inFamilies(TypographyTokens.DisplayLarge, size, grotesk)
                            val displayMedium = inFamilies(TypographyTokens.DisplayMedium, size, grotesk)
                            val displaySmall = inFamilies(TypographyTokens.DisplaySmall, size, grotesk)
                            val headlineLarge = inFamilies(TypographyTokens.HeadlineLarge, size, grotesk)
                            val headlineMedium = inFamilies(TypographyTokens.HeadlineMedium, size, grotesk)
                            val headlineSmall = inFamilies(TypographyTokens.HeadlineSmall, size, grotesk)
                            val titleLarge = inFamilies(TypographyTokens.TitleLarge, size, grotesk)
                            val titleMedium = inFamilies(TypographyTokens.TitleMedium, size, grotesk)
                            val titleSmall = inFamilies(TypographyTokens.TitleSmall, size, grotesk)
                            val bodyLarge = inFamilies(TypographyTokens.BodyLarge, size, grotesk)
                            val bodyMedium = inFamilies(TypographyTokens.BodyMedium, size, mono)
                            val bodySmall = inFamilies(TypographyTokens.BodySmall, size, mono)
                            val labelLarge = inFamilies(TypographyTokens.LabelLarge, size, mono)
                            val labelMedium = inFamilies(TypographyTokens.LabelMedium, size, mono)
                            val labelSmall = inFamilies(TypographyTokens.LabelSmall, size, mono)
                            // The emphasized styles repeat the regular ones.
                            Typography(displayLarge, displayMedium, displaySmall, headlineLarge, headlineMedium,
                                headlineSmall, titleLarge, titleMedium, titleSmall, bodyLarge, bodyMedium, bodySmall,
                                labelLarge, labelMedium, labelSmall, displayLarge, displayMedium, displaySmall,
                                headlineLarge, headlineMedium, headlineSmall, titleLarge, titleMedium, titleSmall,
                                bodyLarge, bodyMedium, bodySmall, labelLarge, labelMedium, labelSmall)
                        }
                        else -> throw NoWhenBranchMatchedException()
                    }
                    // content is composed inside MaterialTheme with the chosen scheme and
                    // typography, and the second argument is left null.
                    MaterialTheme(scheme, null, typography, content, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}

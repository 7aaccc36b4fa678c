/*
 * Composes the contents of the setup cards, with one body per kind. The bodies cover turning on
 * Developer options, pairing over Wireless debugging, reconnecting once paired, and the final
 * recorder start, plus the retry and settings buttons shown when that start fails. Each body reads
 * UiState flags as it composes. Buttons get click handlers kept in the composer's remembered
 * slots, which are rebuilt only when feedback, context or model becomes a different instance. The
 * finishing body creates another instance of this class with kind 4 to fill its button row. Every
 * startReusableNode or startReplaceGroup is matched by an end on the same path, so the composer's
 * groups stay balanced.
 */
package com.lormevan.jemrec.ui

import android.content.Context
import androidx.compose.foundation.layout.`Arrangement$SpacedAligned`
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.material3.CardKt
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ColorSchemeKt
import androidx.compose.material3.ProgressIndicatorKt
import androidx.compose.material3.TextKt
import androidx.compose.material3.Typography
import androidx.compose.material3.TypographyKt
import androidx.compose.runtime.`Composer$Companion`
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.`Alignment$Companion`
import androidx.compose.ui.`Modifier$Companion`
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.node.`ComposeUiNode$Companion`
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.platform.`ViewCompositionStrategy$DisposeOnDetachedFromWindowOrReleasedFromPool$$ExternalSyntheticLambda0`
import androidx.work.`OperationKt$$ExternalSyntheticLambda0`
import com.lormevan.jemrec.system.AdbdState
import com.lormevan.jemrec.system.`GlobalSettings$Reading`

/**
 * All five constructors take the same four types, and only their parameter order fixes kind.
 * (feedback, context, state, model) gives 0, (state, feedback, context, model) 1, (state,
 * feedback, model, context) 2, (state, model, feedback, context) 3, and (model, state, feedback,
 * context) 4. Reordering a constructor's parameters therefore changes which card is drawn.
 */
class SetupScreenKtExternalSyntheticLambda11 : Function3<Any?, GapComposer, Int, Unit> {
    // Selects the card content: 0 developer options, 1 pairing, 2 connecting, 3 finishing, 4 finish buttons.
    val kind: Byte
    val feedback: HapticFeedback
    val context: Context
    val state: UiState
    val model: MainViewModel

    /**
     * Kind 0, the Developer options card.
     */
    constructor(feedback: HapticFeedback, context: Context, state: UiState, model: MainViewModel) {
        kind = 0
        this.feedback = feedback
        this.context = context
        this.state = state
        this.model = model
    }

    /**
     * Every body runs only when shouldExecute allows it, given bit 0 of changed and whether the
     * bits under 0x11 differ from 16. Otherwise skipToGroupEnd keeps what the previous pass
     * composed. The scope argument is never read.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: Any?, composer: GapComposer, changed: Int) {
        // The USB debugging reading is compared only against OFF. As a result, UNKNOWN counts as
        // switched on in the pairing and reconnect cards.
        val off = `GlobalSettings$Reading`.OFF
        val setModifier = `ComposeUiNode$Companion`.SetModifier
        val setCompositeKeyHash = `ComposeUiNode$Companion`.SetCompositeKeyHash
        val setResolvedCompositionLocals = `ComposeUiNode$Companion`.SetResolvedCompositionLocals
        val setMeasurePolicy = `ComposeUiNode$Companion`.SetMeasurePolicy
        val nodeConstructor = LayoutNode.Constructor
        val modifierCompanion = `Modifier$Companion`.`$$INSTANCE`
        // Empty is what rememberedValue returns for a slot that has never been written. Each
        // remember block below uses it to build its handler on first composition.
        val empty = `Composer$Companion`.Empty
        when (kind.toInt()) {
            0 -> {
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // A column padded 16 on every side, with 12 between children, aligned to the
                    // start.
                    val modifier = OffsetKt.padding_3ABfNKs(modifierCompanion, 16.0f)
                    val columnPolicy = ColumnKt.columnMeasurePolicy(
                        `Arrangement$SpacedAligned`(
                            12.0f,
                            `ViewCompositionStrategy$DisposeOnDetachedFromWindowOrReleasedFromPool$$ExternalSyntheticLambda0`(4.toByte())
                        ),
                        `Alignment$Companion`.Start, composer, 6
                    )
                    // The key hash, the current composition locals and the materialized modifier
                    // are read before the node is started, then written into it by the set_impl
                    // calls that follow.
                    val keyHash = composer.compositeKeyHashCode.hashCode()
                    val locals = composer.currentCompositionLocalScope()
                    val materialized = AbsoluteAlignment.materializeModifier(composer, modifier)
                    // On first composition inserting is true and a new LayoutNode is created. On
                    // later passes the existing node is reused instead. The set_impl calls only
                    // work after one of these, and the composer.end(true) at the end of the body
                    // closes this node.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeConstructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, columnPolicy, setMeasurePolicy)
                    Updater.set_impl(composer, locals, setResolvedCompositionLocals)
                    Updater.set_impl(composer, keyHash, setCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, materialized, setModifier)
                    val typographyLocal = TypographyKt.LocalTypography
                    TextKt.Text_Nvy7gAk(
                        "Turn on Developer options", null, 0L, null, 0L, null, null, 0L, null, 0L,
                        0, false, 0, 0, (composer.consume(typographyLocal) as Typography).titleMedium, composer, 6, 0,
                        131070
                    )
                    TextKt.Text_Nvy7gAk(
                        "This sounds technical. It is not, and nothing about your phone changes.",
                        null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0,
                        (composer.consume(typographyLocal) as Typography).bodyMedium, composer, 0, 0, 131070
                    )
                    // Steps gets a fresh four-item array on every run. The order of the array is
                    // the order shown to the user.
                    HapticsKt.Steps(
                        arrayOf(
                            "Tap About phone below.",
                            "Find Build number and tap it seven times. On some phones it sits inside Software information or Version, or the row itself is called OS version.",
                            "Type your PIN if asked.", "Come back to JemRec - it notices on its own."
                        ), composer, 0
                    )
                    val bodySmall = (composer.consume(typographyLocal) as Typography).bodySmall
                    val colorSchemeLocal = ColorSchemeKt.LocalColorScheme
                    TextKt.Text_Nvy7gAk(
                        "A message saying you are now a developer means it worked.", null,
                        (composer.consume(colorSchemeLocal) as ColorScheme).onSurfaceVariant, null, 0L, null, null, 0L,
                        null, 0L, 0, false, 0, 0, bodySmall, composer, 6, 0, 131066
                    )
                    // The About phone handler is a kind-1 SetupScreenKtExternalSyntheticLambda1.
                    // It is rebuilt only when feedback or context is a different instance or the
                    // slot is still Empty, so Button otherwise receives the same onClick object.
                    val openInvalid = composer.changedInstance(feedback) or composer.changedInstance(context)
                    var openAbout = composer.rememberedValue()
                    if (openInvalid || openAbout === empty) {
                        openAbout = SetupScreenKtExternalSyntheticLambda1(feedback, context, 1)
                        composer.updateRememberedValue(openAbout)
                    }
                    CardKt.Button(
                        openAbout as Function0<Unit>, null, false, null, null, null, null, null,
                        AvatarsKt.`_lambda$_221511369`, composer, 805306368, 510
                    )
                    // The two branches use different replace-group keys, so a remembered value
                    // inside one is never read by the other. The else branch opens and closes an
                    // empty group so the structure stays consistent when developerOptionsHidden
                    // flips.
                    if (state.developerOptionsHidden) {
                        composer.startReplaceGroup(119846887)
                        val bodySmallHidden = (composer.consume(typographyLocal) as Typography).bodySmall
                        TextKt.Text_Nvy7gAk(
                            "This phone does not tell JemRec whether Developer options are on. If they are, carry on.",
                            null, (composer.consume(colorSchemeLocal) as ColorScheme).onSurfaceVariant, null, 0L, null,
                            null, 0L, null, 0L, 0, false, 0, 0, bodySmallHidden, composer, 0, 0, 131066
                        )
                        // This handler is built from feedback and model with 15 as its last
                        // argument. Its TextButton is enabled only while state.busy is false.
                        val carryOnInvalid = composer.changedInstance(feedback) or composer.changedInstance(model)
                        var carryOn = composer.rememberedValue()
                        if (carryOnInvalid || carryOn === empty) {
                            carryOn = `HomeScreenKt$$ExternalSyntheticLambda3`(feedback, model, 15.toByte())
                            composer.updateRememberedValue(carryOn)
                        }
                        CardKt.TextButton(
                            carryOn as Function0<Unit>, null, !state.busy, null, null, null,
                            AvatarsKt.`lambda$79817935`, composer, 805306368, 506
                        )
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(120358139)
                        composer.end(false)
                    }
                    // Closes the column node started above. Without it, the node and group nesting
                    // of the caller would be off by one.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            1 -> {
                // Kind 1, the pairing card. Its title, notes and step list depend on the two
                // debugging switches and on the pairing's kept, lost and waiting flags.
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    val modifier = OffsetKt.padding_3ABfNKs(modifierCompanion, 16.0f)
                    val columnPolicy = ColumnKt.columnMeasurePolicy(
                        `Arrangement$SpacedAligned`(
                            12.0f,
                            `ViewCompositionStrategy$DisposeOnDetachedFromWindowOrReleasedFromPool$$ExternalSyntheticLambda0`(4.toByte())
                        ),
                        `Alignment$Companion`.Start, composer, 6
                    )
                    val keyHash = composer.compositeKeyHashCode.hashCode()
                    val locals = composer.currentCompositionLocalScope()
                    val materialized = AbsoluteAlignment.materializeModifier(composer, modifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeConstructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, columnPolicy, setMeasurePolicy)
                    Updater.set_impl(composer, locals, setResolvedCompositionLocals)
                    Updater.set_impl(composer, keyHash, setCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, materialized, setModifier)
                    // The state fields are read once into locals, so every text in this pass sees
                    // the same values.
                    val usbDebugging = state.usbDebugging
                    val busy = state.busy
                    val pairingDays = state.pairingDays
                    val pairingKept = state.pairingKept
                    val pairingLost = state.pairingLost
                    val wirelessDebuggingOn = state.wirelessDebuggingOn
                    // UNKNOWN is not OFF, so a phone that hides its USB reading still counts as
                    // switched on when Wireless debugging is on. Example: usbDebugging UNKNOWN
                    // with wirelessDebuggingOn true gives switchesOn true, the title Pair with
                    // this phone, and the three-step list.
                    val switchesOn = usbDebugging != off && wirelessDebuggingOn
                    TextKt.Text_Nvy7gAk(
                        if (switchesOn) "Pair with this phone" else "Turn on debugging and pair", null, 0L,
                        null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0,
                        CardKt.getTypography(composer).titleMedium, composer, 0, 0, 131070
                    )
                    // This note is filled in after the steps are drawn, and it stays empty
                    // whenever pairingLost is true.
                    var rememberNote = ""
                    if (pairingLost) {
                        composer.startReplaceGroup(684171747)
                        // When the pairing is lost, the deletion note is empty if pairingKept is
                        // set. Otherwise it is built around the pairingDays text.
                        val deletionNote = if (pairingKept) {
                            ""
                        } else {
                            `OperationKt$$ExternalSyntheticLambda0`.m(
                                " Android deletes it ",
                                HapticsKt.pairingDays(pairingDays),
                                " after it is made, unless Keep JemRec paired is on in Settings."
                            )
                        }
                        TextKt.Text_Nvy7gAk(
                            `OperationKt$$ExternalSyntheticLambda0`.m(
                                "Wireless debugging no longer lets JemRec in, as happens once its pairing is deleted.",
                                deletionNote, " Pair again to record calls; your recordings and settings stay as they are."
                            ),
                            null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0,
                            CardKt.getTypography(composer).bodyMedium, composer, 0, 0, 131070
                        )
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(684863667)
                        composer.end(false)
                    }
                    TextKt.Text_Nvy7gAk(
                        "Android shows the pairing code in a small window that closes if you leave Settings, so you type it into the JemRec notification instead.",
                        null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0,
                        CardKt.getTypography(composer).bodyMedium, composer, 0, 0, 131070
                    )
                    // Shown only while Wireless debugging reads off. A reading of on adds an empty
                    // group instead.
                    if (!wirelessDebuggingOn) {
                        composer.startReplaceGroup(685474212)
                        TextKt.Text_Nvy7gAk(
                            "Be on Wi-Fi first: Wireless debugging only stays on with Wi-Fi.", null,
                            0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0,
                            CardKt.getTypography(composer).bodyMedium, composer, 6, 0, 131070
                        )
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(685673139)
                        composer.end(false)
                    }
                    // systemOptimizationSwitch adds one long instruction. It never blocks the rest
                    // of the card.
                    if (state.systemOptimizationSwitch) {
                        composer.startReplaceGroup(685927246)
                        TextKt.Text_Nvy7gAk(
                            "This phone will not let JemRec finish setting up until one more switch is on, in Developer options too: Disable system optimization, at the end of the Apps section (on older phones: Disable permission monitoring; where it says just Permission monitoring, turn that off instead). Not there? Set the phone's language to English, turn it on, then set the language back. Leave it that way afterwards.",
                            null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0,
                            CardKt.getTypography(composer).bodyMedium, composer, 0, 0, 131070
                        )
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(686270323)
                        composer.end(false)
                    }
                    // When pairing notifications are blocked, the card shows a warning in the
                    // error colour and a button to the notification settings. The code is typed
                    // into a notification, so that button matters here.
                    if (state.pairingNotificationsBlocked) {
                        composer.startReplaceGroup(686733742)
                        val bodyMedium = CardKt.getTypography(composer).bodyMedium
                        TextKt.Text_Nvy7gAk(
                            "JemRec's notifications are turned off, so the code box cannot appear. Turn them on first.",
                            null, CardKt.getColorScheme(composer).error, null, 0L, null, null, 0L, null, 0L, 0,
                            false, 0, 0, bodyMedium, composer, 0, 0, 131066
                        )
                        // The handler is a kind-2 SetupScreenKtExternalSyntheticLambda1. It tries
                        // the pairing channel's settings first, then the app's notification
                        // settings, and is rebuilt only when feedback or context changes.
                        val notificationsInvalid = composer.changedInstance(feedback) or composer.changedInstance(context)
                        var openNotifications = composer.rememberedValue()
                        if (notificationsInvalid || openNotifications === empty) {
                            openNotifications = SetupScreenKtExternalSyntheticLambda1(feedback, context, 2)
                            composer.updateRememberedValue(openNotifications)
                        }
                        CardKt.FilledTonalButton(
                            openNotifications as Function0<Unit>, null, false, null, null, null, null,
                            AvatarsKt.`_lambda$_203906859`, composer, 805306368, 510
                        )
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(687292083)
                        composer.end(false)
                    }
                    // AdbdState.current() is read on every pass, but only the five-step list uses
                    // it.
                    val skin = AdbdState.current()
                    // With switchesOn the list has three steps. Otherwise it has five: the
                    // Developer options step for this phone, the switches step, and the Wireless
                    // debugging step, followed by the same two closing steps. Here the switches
                    // step gets false as its last argument, where the reconnect card passes true.
                    val steps = buildList<String> {
                        if (switchesOn) {
                            add("Tap Open settings below, open Wireless debugging (search Settings for it if needed) and tap Pair device with pairing code. Leave the code window open.")
                        } else {
                            add(HapticsKt.developerOptionsStep(skin, state.developerOptionsHidden))
                            add(HapticsKt.debuggingSwitchesStep(state.usbDebugging, wirelessDebuggingOn, false))
                            add("Open Wireless debugging and tap Pair device with pairing code. Leave the code window open.")
                        }
                        add("Swipe down from the top of the screen, tap Enter code on the JemRec notification, type the six digits and send.")
                        add("The notification says what happens next. If a switch went off, turn it back on - it connects by itself, no new code needed. When it says done, come back here.")
                    }.toTypedArray()
                    HapticsKt.Steps(steps.copyOf(), composer, 0)
                    // Trace of the note: if pairingKept is false, keepPairedWaiting is not true
                    // and pairingLost is false, the note states how long the phone keeps the
                    // pairing. If the pairing is kept or waiting and not lost, the once-only note
                    // is used. If it is lost, the note stays empty. keepPairedWaiting is compared
                    // with true, so null counts as not waiting.
                    if (!pairingKept && state.keepPairedWaiting != true) {
                        if (!pairingLost) {
                            rememberNote = `OperationKt$$ExternalSyntheticLambda0`.m(
                                " The phone remembers it after restarts, for ",
                                HapticsKt.pairingDays(pairingDays),
                                " - unless Keep JemRec paired is on in Settings."
                            )
                        }
                    } else if (!pairingLost) {
                        rememberNote = " You only do this once; the phone remembers it after restarts."
                    }
                    // The remember note is appended after the fixed sentence and starts with its
                    // own space.
                    val waitingNote =
                        "The JemRec notification is already waiting for you - if it slides away, swipe down again." + rememberNote
                    val bodySmall = CardKt.getTypography(composer).bodySmall
                    TextKt.Text_Nvy7gAk(
                        waitingNote, null, CardKt.getColorScheme(composer).onSurfaceVariant, null, 0L, null,
                        null, 0L, null, 0L, 0, false, 0, 0, bodySmall, composer, 0, 0, 131066
                    )
                    // A row with 8 between the two buttons, aligned to the top and unpadded.
                    val rowPolicy = RowKt.rowMeasurePolicy(
                        `Arrangement$SpacedAligned`(
                            8.0f,
                            `ViewCompositionStrategy$DisposeOnDetachedFromWindowOrReleasedFromPool$$ExternalSyntheticLambda0`(4.toByte())
                        ),
                        `Alignment$Companion`.Top, composer, 6
                    )
                    val rowKeyHash = composer.compositeKeyHashCode.hashCode()
                    val rowLocals = composer.currentCompositionLocalScope()
                    val rowModifier = AbsoluteAlignment.materializeModifier(composer, modifierCompanion)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeConstructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, rowPolicy, setMeasurePolicy)
                    Updater.set_impl(composer, rowLocals, setResolvedCompositionLocals)
                    `OperationKt$$ExternalSyntheticLambda0`.m(rowKeyHash, composer, setCompositeKeyHash, composer)
                    Updater.set_impl(composer, rowModifier, setModifier)
                    // Open settings uses a kind-0 SetupScreenKtExternalSyntheticLambda32. It shows
                    // the pairing notification before opening Settings, so the code box already
                    // exists when the pairing code appears.
                    val openInvalid = composer.changedInstance(feedback) or composer.changedInstance(model) or
                        composer.changedInstance(context)
                    var openSettings = composer.rememberedValue()
                    if (openInvalid || openSettings === empty) {
                        openSettings = SetupScreenKtExternalSyntheticLambda32(feedback, model, context, 0)
                        composer.updateRememberedValue(openSettings)
                    }
                    // Both buttons share this value, so neither can be pressed while an action is
                    // running.
                    val enabled = !busy
                    CardKt.Button(
                        openSettings as Function0<Unit>, null, enabled, null, null, null, null, null,
                        AvatarsKt.`_lambda$_1208949373`, composer, 805306368, 506
                    )
                    // The second button's handler is built from feedback and model with 16 as its
                    // last argument, and is rebuilt only when either instance changes.
                    val secondInvalid = composer.changedInstance(feedback) or composer.changedInstance(model)
                    var secondAction = composer.rememberedValue()
                    if (secondInvalid || secondAction === empty) {
                        secondAction = `HomeScreenKt$$ExternalSyntheticLambda3`(feedback, model, 16.toByte())
                        composer.updateRememberedValue(secondAction)
                    }
                    CardKt.TextButton(
                        secondAction as Function0<Unit>, null, enabled, null, null, null, AvatarsKt.`_lambda$_75482352`,
                        composer, 805306368, 506
                    )
                    // The first end closes the row node and the second closes the column node, in
                    // the reverse of the order they were started.
                    composer.end(true)
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            2 -> {
                // Kind 2, the card for a phone that is already paired but not yet reached.
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    val modifier = OffsetKt.padding_3ABfNKs(modifierCompanion, 16.0f)
                    val columnPolicy = ColumnKt.columnMeasurePolicy(
                        `Arrangement$SpacedAligned`(
                            12.0f,
                            `ViewCompositionStrategy$DisposeOnDetachedFromWindowOrReleasedFromPool$$ExternalSyntheticLambda0`(4.toByte())
                        ),
                        `Alignment$Companion`.Start, composer, 6
                    )
                    val keyHash = composer.compositeKeyHashCode.hashCode()
                    val locals = composer.currentCompositionLocalScope()
                    val materialized = AbsoluteAlignment.materializeModifier(composer, modifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeConstructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, columnPolicy, setMeasurePolicy)
                    Updater.set_impl(composer, locals, setResolvedCompositionLocals)
                    Updater.set_impl(composer, keyHash, setCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, materialized, setModifier)
                    val typographyLocal = TypographyKt.LocalTypography
                    TextKt.Text_Nvy7gAk(
                        "Finish connecting", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false,
                        0, 0, (composer.consume(typographyLocal) as Typography).titleMedium, composer, 6, 0, 131070
                    )
                    TextKt.Text_Nvy7gAk(
                        "Already paired - JemRec only needs to reach this phone once. You will not pair again.",
                        null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0,
                        (composer.consume(typographyLocal) as Typography).bodyMedium, composer, 0, 0, 131070
                    )
                    val usbDebugging = state.usbDebugging
                    val wirelessDebuggingOn = state.wirelessDebuggingOn
                    // When both switches read on (UNKNOWN counting as on), the card explains the
                    // failed attempt and offers Try again. Otherwise it lists the steps to turn
                    // the switches on and shows a button that starts connecting.
                    if (usbDebugging != off && wirelessDebuggingOn) {
                        composer.startReplaceGroup(-1396576524)
                        // For UNKNOWN the text also asks the user to check USB debugging. For a
                        // known on reading it only asks to try again.
                        TextKt.Text_Nvy7gAk(
                            if (usbDebugging == `GlobalSettings$Reading`.UNKNOWN)
                                "Wireless debugging is on, but JemRec could not reach this phone just now. Check that USB debugging is on too, then tap Try again."
                            else
                                "Both switches are on, but JemRec could not reach this phone just now. Tap Try again.",
                            null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0,
                            (composer.consume(typographyLocal) as Typography).bodyMedium, composer, 0, 0, 131070
                        )
                        // The Try again handler is built from feedback and model with 17 as its
                        // last argument. Its button is enabled only while state.busy is false.
                        val retryInvalid = composer.changedInstance(feedback) or composer.changedInstance(model)
                        var tryAgain = composer.rememberedValue()
                        if (retryInvalid || tryAgain === empty) {
                            tryAgain = `HomeScreenKt$$ExternalSyntheticLambda3`(feedback, model, 17.toByte())
                            composer.updateRememberedValue(tryAgain)
                        }
                        CardKt.FilledTonalButton(
                            tryAgain as Function0<Unit>, null, !state.busy, null, null, null, null,
                            AvatarsKt.`_lambda$_126013093`, composer, 805306368, 506
                        )
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(-1397610653)
                        // The steps reuse the helpers from the pairing card. Here true is passed
                        // as the last argument of debuggingSwitchesStep.
                        HapticsKt.Steps(
                            arrayOf(
                                HapticsKt.developerOptionsStep(AdbdState.current(), state.developerOptionsHidden),
                                HapticsKt.debuggingSwitchesStep(usbDebugging, wirelessDebuggingOn, true),
                                "Stay on that screen a few seconds so JemRec connects, then come back here."
                            ),
                            composer, 0
                        )
                        val connectInvalid = composer.changedInstance(feedback) or composer.changedInstance(model) or
                            composer.changedInstance(context)
                        var connect = composer.rememberedValue()
                        if (connectInvalid || connect === empty) {
                            // Kind 1 of SetupScreenKtExternalSyntheticLambda32 queues a reconnect
                            // only if none is already marked as running, and then opens Settings.
                            connect = SetupScreenKtExternalSyntheticLambda32(feedback, model, context, 1)
                            composer.updateRememberedValue(connect)
                        }
                        CardKt.Button(
                            connect as Function0<Unit>, null, false, null, null, null, null, null,
                            AvatarsKt.`lambda$549750502`, composer, 805306368, 510
                        )
                        composer.end(false)
                    }
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            3 -> {
                // Kind 3, the final card. It has a row with the spinner and title, followed by
                // either the in-progress note or the failure reason with buttons.
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    val modifier = OffsetKt.padding_3ABfNKs(modifierCompanion, 16.0f)
                    val columnPolicy = ColumnKt.columnMeasurePolicy(
                        `Arrangement$SpacedAligned`(
                            12.0f,
                            `ViewCompositionStrategy$DisposeOnDetachedFromWindowOrReleasedFromPool$$ExternalSyntheticLambda0`(4.toByte())
                        ),
                        `Alignment$Companion`.Start, composer, 6
                    )
                    val keyHash = composer.compositeKeyHashCode.hashCode()
                    val locals = composer.currentCompositionLocalScope()
                    val materialized = AbsoluteAlignment.materializeModifier(composer, modifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeConstructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, columnPolicy, setMeasurePolicy)
                    Updater.set_impl(composer, locals, setResolvedCompositionLocals)
                    Updater.set_impl(composer, keyHash, setCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, materialized, setModifier)
                    val finishFailed = state.finishFailed
                    // The row has 12 between its children, which are centred vertically.
                    val rowPolicy = RowKt.rowMeasurePolicy(
                        `Arrangement$SpacedAligned`(
                            12.0f,
                            `ViewCompositionStrategy$DisposeOnDetachedFromWindowOrReleasedFromPool$$ExternalSyntheticLambda0`(4.toByte())
                        ),
                        `Alignment$Companion`.CenterVertically, composer, 54
                    )
                    val rowKeyHash = composer.compositeKeyHashCode.hashCode()
                    val rowLocals = composer.currentCompositionLocalScope()
                    val rowModifier = AbsoluteAlignment.materializeModifier(composer, modifierCompanion)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeConstructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, rowPolicy, setMeasurePolicy)
                    Updater.set_impl(composer, rowLocals, setResolvedCompositionLocals)
                    `OperationKt$$ExternalSyntheticLambda0`.m(rowKeyHash, composer, setCompositeKeyHash, composer)
                    Updater.set_impl(composer, rowModifier, setModifier)
                    // The spinner shows unless a failure is recorded and nothing is busy. Example:
                    // with finishFailed set and busy true, as during a retry, it still spins. With
                    // finishFailed set and busy false it is hidden. Both groups are closed by the
                    // shared end call that follows.
                    if (finishFailed != null && !state.busy) {
                        composer.startReplaceGroup(-953513016)
                    } else {
                        composer.startReplaceGroup(-1693327307)
                        ProgressIndicatorKt.CircularProgressIndicator_4lLiAd8(
                            null, 0L, 0.0f, 0L, 0, 0.0f, composer,
                            0, 63
                        )
                    }
                    composer.end(false)
                    val typographyLocal = TypographyKt.LocalTypography
                    TextKt.Text_Nvy7gAk(
                        "Almost done", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0,
                        (composer.consume(typographyLocal) as Typography).titleMedium, composer, 6, 0, 131070
                    )
                    // Closes the row, so the texts below go into the column.
                    composer.end(true)
                    // A null finishFailed gives the in-progress text. Any other value is appended
                    // as-is after the failure prefix.
                    if (finishFailed == null) {
                        composer.startReplaceGroup(-991496272)
                        TextKt.Text_Nvy7gAk(
                            "Paired. JemRec is starting the recorder now. This takes a few seconds, and there is nothing left for you to do.",
                            null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0,
                            (composer.consume(typographyLocal) as Typography).bodyMedium, composer, 0, 0, 131070
                        )
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(-991189651)
                        TextKt.Text_Nvy7gAk(
                            "Paired, but starting the recorder did not work: " + finishFailed,
                            null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0,
                            (composer.consume(typographyLocal) as Typography).bodyMedium, composer, 0, 0, 131070
                        )
                        // The buttons wrap, with 8 between them across and 4 down. The content is
                        // a kind-4 instance of this class, remembered under a fixed key so the
                        // same lambda survives recomposition.
                        OffsetKt.FlowRow(
                            null,
                            `Arrangement$SpacedAligned`(
                                8.0f,
                                `ViewCompositionStrategy$DisposeOnDetachedFromWindowOrReleasedFromPool$$ExternalSyntheticLambda0`(4.toByte())
                            ),
                            `Arrangement$SpacedAligned`(
                                4.0f,
                                `ViewCompositionStrategy$DisposeOnDetachedFromWindowOrReleasedFromPool$$ExternalSyntheticLambda0`(4.toByte())
                            ),
                            null, 0, 0,
                            Expect_jvmKt.rememberComposableLambda(
                                1317903007,
                                SetupScreenKtExternalSyntheticLambda11(model, state, feedback, context),
                                composer
                            ), composer, 1573296, 57
                        )
                        composer.end(false)
                    }
                    // Closes the column node.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                // Kind 4, the retry and settings buttons placed by the FlowRow of kind 3. This
                // body emits no node of its own, so the buttons become the FlowRow's children.
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    val modelChanged = composer.changedInstance(model)
                    var retry = composer.rememberedValue()
                    if (modelChanged || retry === empty) {
                        // A bound reference to model.retryFinish, rebuilt only when model is a
                        // different instance. The button it drives is enabled only while
                        // state.busy is false.
                        retry = model::retryFinish
                        composer.updateRememberedValue(retry)
                    }
                    CardKt.Button(
                        retry as Function0<Unit>, null, !state.busy, null, null, null, null,
                        null, AvatarsKt.`lambda$1456073359`, composer, 805306368, 506
                    )
                    val settingsInvalid = composer.changedInstance(feedback) or composer.changedInstance(context)
                    var openSettings = composer.rememberedValue()
                    if (settingsInvalid || openSettings === empty) {
                        // Kind 0 of SetupScreenKtExternalSyntheticLambda1 taps and opens the
                        // setup's settings page.
                        openSettings = SetupScreenKtExternalSyntheticLambda1(feedback, context, 0)
                        composer.updateRememberedValue(openSettings)
                    }
                    CardKt.TextButton(
                        openSettings as Function0<Unit>, null, false, null, null, null, AvatarsKt.`lambda$1306908380`,
                        composer, 805306368, 510
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }

    /**
     * Kind 4, created by the failure branch of kind 3.
     */
    constructor(model: MainViewModel, state: UiState, feedback: HapticFeedback, context: Context) {
        kind = 4
        this.model = model
        this.state = state
        this.feedback = feedback
        this.context = context
    }

    /**
     * Kind 1, the pairing card.
     */
    constructor(state: UiState, feedback: HapticFeedback, context: Context, model: MainViewModel) {
        kind = 1
        this.state = state
        this.feedback = feedback
        this.context = context
        this.model = model
    }

    /**
     * Kind 2, the reconnect card.
     */
    constructor(state: UiState, feedback: HapticFeedback, model: MainViewModel, context: Context) {
        kind = 2
        this.state = state
        this.feedback = feedback
        this.model = model
        this.context = context
    }

    /**
     * Kind 3, the final card.
     */
    constructor(state: UiState, model: MainViewModel, feedback: HapticFeedback, context: Context) {
        kind = 3
        this.state = state
        this.model = model
        this.feedback = feedback
        this.context = context
    }
}

/*
 * Draws one body of the home screen, chosen by idx, each time Compose invokes it with a composer
 * and change flags. Cases 0 to 3 hand the whole body to ShareSheets or NarrowingPanel. The other
 * cases each build one settings row or switch row. Those rows take their subtitle text and
 * subtitle colour from UiState fields. Their click or toggle callback is a MainViewModel member or
 * a MainScreenModelAction, cached in the composer's remembered slot so that the same callback
 * object is reused across recompositions.
 */
package com.lormevan.jemrec.ui

import androidx.compose.material3.LocalColorScheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.updateChangedFlags
import androidx.room.util.CursorUtil

import com.google.common.base.Ascii

import kotlin.math.MathKt

/** Bodies of the home screen's rows and panels, one per [idx]. Colours are passed on as packed `Long` values. */
class HomeScreenRowsLambda(
    val state: UiState,
    val model: MainViewModel,
    val idx: Byte,
) : Function2<GapComposer, Int, Unit> {

    /**
     * Takes model first and state second, the reverse of the primary constructor, and fixes idx at
     * 11, so an instance made this way always draws the "Start fresh" row.
     */
    constructor(model: MainViewModel, state: UiState) : this(state, model, 11)

    // The Int argument is not used.
    constructor(state: UiState, model: MainViewModel, ignored: Int, idx: Byte) : this(state, model, idx)

    /**
     * The when is keyed on idx, which is fixed for the instance. Most branches first ask the
     * composer whether they must run at all, and call skipToGroupEnd when they need not.
     */
    override fun invoke(composer: GapComposer, flags: Int) {
        when (idx.toInt()) {
            12 -> {
                // Whose calls are kept, stated in words; without both permissions it reads "Every call".
                if (composer.shouldExecute((flags and 1), (flags and 3) != 2)) {
                    // Both permissions are needed before the rule is described; if either
                    // canReadCallLog or canReadContacts is false, the text falls through to "Every
                    // call" whatever rules are chosen.
                    val summary = if (state.canReadCallLog && state.canReadContacts) {
                        val size = state.ruleChosen.size
                        // Picks singular or plural by count: one chosen contact reads "1 contact",
                        // three read "3 contacts".
                        val contacts = if (size == 1) "1 contact" else "$size contacts"
                        // Each of the eight ordinals from rulesCase gets its own sentence. With
                        // ordinal 2 and three chosen contacts this yields "Everyone but 3
                        // contacts". An ordinal above 7 throws NoWhenBranchMatchedException.
                        when (rulesCase(state).ordinal) {
                            0 -> RulesSummary("Every call")
                            1 -> RulesSummary("Your contacts, not other numbers")
                            2 -> RulesSummary("Everyone but $contacts")
                            3 -> RulesSummary("Your contacts but $contacts, not other numbers")
                            4 -> RulesSummary("Only numbers not in your contacts")
                            5 -> RulesSummary("$contacts, and numbers not in your contacts")
                            6 -> RulesSummary("Only $contacts")
                            // Only this case passes true as the second argument, which sets
                            // summary.nothing and so turns the subtitle to the error colour below.
                            7 -> RulesSummary("No call will be kept", true)
                            else -> throw NoWhenBranchMatchedException()
                        }
                    } else {
                        RulesSummary("Every call")
                    }
                    val hC: Long
                    // The subtitle colour is the theme's error colour when no call would be kept,
                    // and onSurfaceVariant otherwise; either way it is passed on as the Color's
                    // packed value converted to Long.
                    if (summary.nothing) {
                        // Each branch opens its own replace group with a distinct key, so the
                        // composer can tell the two colour reads apart when the choice flips
                        // between recompositions.
                        composer.startReplaceGroup(-103899908)
                        hC = composer.consume(LocalColorScheme).error.value.toLong()
                        composer.endReplaceGroup()
                    } else {
                        composer.startReplaceGroup(-103815247)
                        hC = composer.consume(LocalColorScheme).onSurfaceVariant.value.toLong()
                        composer.endReplaceGroup()
                    }
                    val icon_Person = CursorUtil.getPerson()
                    val modelChanged = composer.changedInstance(model)
                    // The callback is rebuilt only when the model instance changed or nothing has
                    // been stored yet (Composer.Empty). Otherwise the stored object is reused, so
                    // the row receives the same callback instance every time.
                    var previousState = composer.rememberedValue()
                    if (modelChanged || previousState == Composer.Empty) {
                        val value = MainScreenModelAction(model, 11)
                        previousState = value
                        composer.updateRememberedValue(value)
                    }
                    // Only summary.text reaches the row; the nothing flag has already been spent
                    // on choosing hC.
                    SettingsRow_rwpMyLU("Whose calls to keep", null, summary.text, icon_Person, hC, 0L, 0L, previousState as () -> Unit, false, null, null, null, composer, 6, 0, 3938)
                } else {
                    composer.skipToGroupEnd()
                }
            }

            11 -> {
                // Reads the low bits of flags: when (flags and 3) equals 2, the second argument is
                // false, and when shouldExecute also returns false, the branch is skipped. For
                // example, flags = 2 gives 0 as the first argument and false as the second.
                if (composer.shouldExecute((flags and 1), (flags and 3) != 2)) {
                    val local = LocalColorScheme
                    // The error colour is read twice and fed to the two colour slots that follow
                    // the 0L subtitle colour, so this row's extra colours both come from the
                    // theme's error colour.
                    val error = composer.consume(local).error.value.toLong()
                    val error1 = composer.consume(local).error.value.toLong()
                    val icon_Restore = SettingsIcons.Restore
                    val modelChanged = composer.changedInstance(model)
                    var previousState = composer.rememberedValue()
                    if (modelChanged || previousState == Composer.Empty) {
                        // The bound reference to askReset is what gets remembered, so clicking the
                        // row calls model.askReset with no arguments.
                        val value = model::askReset
                        previousState = value
                        composer.updateRememberedValue(value)
                    }
                    // Unlike the other SettingsRow calls in this class, which pass false in this
                    // slot, this row gets !state.busy there.
                    val enabled = !state.busy
                    SettingsRow_rwpMyLU("Start fresh", null, "Set JemRec up again from the first step. Your recordings are kept.", icon_Restore, 0L, error, error1, previousState as () -> Unit, enabled, null, null, null, composer, 3078, 0, 3602)
                } else {
                    // When skipped, the composer keeps whatever this group emitted on its last run
                    // instead of rebuilding the row.
                    composer.skipToGroupEnd()
                }
            }

            10 -> {
                if (composer.shouldExecute((flags and 1), (flags and 3) != 2)) {
                    // The subtitle text and its colour both follow daemonRunning: "Recorder not
                    // running" is shown in the error colour, and "Recorder running" in
                    // onSurfaceVariant.
                    val s = if (state.daemonRunning) "Recorder running" else "Recorder not running"
                    val hC: Long
                    if (state.daemonRunning) {
                        composer.startReplaceGroup(1443329397)
                        hC = composer.consume(LocalColorScheme).onSurfaceVariant.value.toLong()
                        composer.endReplaceGroup()
                    } else {
                        composer.startReplaceGroup(1443424288)
                        hC = composer.consume(LocalColorScheme).error.value.toLong()
                        composer.endReplaceGroup()
                    }
                    val icon_build = MathKt.getBuild()
                    val modelChanged = composer.changedInstance(model)
                    var previousState = composer.rememberedValue()
                    if (modelChanged || previousState == Composer.Empty) {
                        val value = MainScreenModelAction(model, 9)
                        previousState = value
                        composer.updateRememberedValue(value)
                    }
                    SettingsRow_rwpMyLU("Diagnostics", null, s, icon_build, hC, 0L, 0L, previousState as () -> Unit, false, null, null, null, composer, 6, 0, 3938)
                } else {
                    composer.skipToGroupEnd()
                }
            }

            9 -> {
                if (composer.shouldExecute((flags and 1), (flags and 3) != 2)) {
                    // A single flag, debugNotificationProblem, picks both the Wi-Fi warning text
                    // and, just below, the error colour; without the problem the row shows the
                    // explanatory line in onSurfaceVariant.
                    val hT = if (state.debugNotificationProblem) "Could not turn this on: it needs Wi-Fi. Try again on Wi-Fi." else "Debugging stays on for recording, so a paired computer can still connect on Wi-Fi"
                    val hC: Long
                    if (state.debugNotificationProblem) {
                        composer.startReplaceGroup(505060279)
                        hC = composer.consume(LocalColorScheme).error.value.toLong()
                        composer.endReplaceGroup()
                    } else {
                        composer.startReplaceGroup(505144940)
                        hC = composer.consume(LocalColorScheme).onSurfaceVariant.value.toLong()
                        composer.endReplaceGroup()
                    }
                    val icon_Hidden = SettingsIcons.Hidden
                    // The switch position is read straight from state.debugNotificationHidden.
                    // Toggling calls setHideDebugNotification with the new Boolean, and the switch
                    // moves only once state reflects that change.
                    val checkedNotCommitted = state.debugNotificationHidden
                    val modelChanged = composer.changedInstance(model)
                    var previousState = composer.rememberedValue()
                    if (modelChanged || previousState == Composer.Empty) {
                        val value = model::setHideDebugNotification
                        previousState = value
                        composer.updateRememberedValue(value)
                    }
                    SwitchRow_Ccamzx0("Hide the debugging notification", checkedNotCommitted, previousState as (Boolean) -> Unit, hT, icon_Hidden, hC, false, null, null, composer, 24582, 448)
                } else {
                    composer.skipToGroupEnd()
                }
            }

            8 -> {
                // The subtitle follows whether port 5555 is set, whether JemRec set it, and whether opening or closing it failed.
                if (composer.shouldExecute((flags and 1), (flags and 3) != 2)) {
                    val hT = if (!state.startWithoutWifi) {
                        // For example, with startWithoutWifi off and portSet, portOurs and
                        // debuggingOff all true but portCloseFailed false, the second inner branch
                        // is taken: "closed while debugging is off ... opens with debugging".
                        if (state.portSet && state.portOurs && state.portCloseFailed) {
                            if (state.debuggingOff) {
                                "This phone would not close debugging port 5555. Shut while debugging is off, it opens with it until the phone restarts"
                            } else {
                                "This phone would not close debugging port 5555. It stays open until the phone restarts"
                            }
                        } else if (state.portSet && state.portOurs && state.debuggingOff) {
                            "Debugging port 5555 is closed while debugging is off. It opens with debugging, then closes once JemRec is on a Wi-Fi with Wireless debugging"
                        } else if (state.portSet && state.portOurs) {
                            "Debugging port 5555 is still open. It closes the next time JemRec is on a Wi-Fi with Wireless debugging, or the phone restarts"
                        } else {
                            "Turn JemRec back on with no Wi-Fi. Opens debugging port 5555 to any network the phone joins"
                        }
                    } else if (state.portSet && state.debuggingOff) {
                        "Debugging port 5555 is closed while debugging is off. Turning JemRec on opens it again, with or without Wi-Fi"
                    } else if (state.portSet) {
                        "Debugging port 5555 is open to any network the phone joins. After a restart, JemRec needs Wi-Fi once"
                    } else if (state.portFailed) {
                        "This phone would not open port 5555. JemRec asks again after a restart"
                    } else {
                        "Opens debugging port 5555 the next time JemRec starts on Wi-Fi"
                    }
                    val hC: Long
                    // The error colour is used only for the two failure texts. With
                    // startWithoutWifi on, that is portFailed with no port set ("would not open").
                    // With it off, it is a failed close of a port JemRec set ("would not close").
                    // Every other subtitle uses onSurfaceVariant.
                    if ((if (state.startWithoutWifi) state.portFailed && !state.portSet else state.portCloseFailed && state.portSet && state.portOurs)) {
                        composer.startReplaceGroup(-421990090)
                        hC = composer.consume(LocalColorScheme).error.value.toLong()
                        composer.endReplaceGroup()
                    } else {
                        composer.startReplaceGroup(-421905429)
                        hC = composer.consume(LocalColorScheme).onSurfaceVariant.value.toLong()
                        composer.endReplaceGroup()
                    }
                    val icon_WifiOff = SettingsIcons.WifiOff
                    val checkedNotCommitted1 = state.startWithoutWifi
                    val modelChanged = composer.changedInstance(model)
                    var previousState2 = composer.rememberedValue()
                    if (modelChanged || previousState2 == Composer.Empty) {
                        val value = model::setStartWithoutWifi
                        previousState2 = value
                        composer.updateRememberedValue(value)
                    }
                    // The switch shows state.startWithoutWifi, and each toggle goes to
                    // model.setStartWithoutWifi.
                    SwitchRow_Ccamzx0("Start without Wi-Fi", checkedNotCommitted1, previousState2 as (Boolean) -> Unit, hT, icon_WifiOff, hC, false, null, null, composer, 24582, 448)
                } else {
                    composer.skipToGroupEnd()
                }
            }

            7 -> {
                if (composer.shouldExecute((flags and 1), (flags and 3) != 2)) {
                    // The subtitle is whatever offModeTitle returns for the current offMode;
                    // clicking runs MainScreenModelAction(model, 10).
                    val s = offModeTitle(state.offMode)
                    val icon_Power = SettingsIcons.Power
                    val modelChanged = composer.changedInstance(model)
                    var previousState = composer.rememberedValue()
                    if (modelChanged || previousState == Composer.Empty) {
                        val value = MainScreenModelAction(model, 10)
                        previousState = value
                        composer.updateRememberedValue(value)
                    }
                    SettingsRow_rwpMyLU("When JemRec is off", null, s, icon_Power, 0L, 0L, 0L, previousState as () -> Unit, false, null, null, null, composer, 3078, 0, 3954)
                } else {
                    composer.skipToGroupEnd()
                }
            }

            6 -> {
                if (composer.shouldExecute((flags and 1), (flags and 3) != 2)) {
                    val checkedNotCommitted1 = state.ruleOtherNumbers
                    val modelChanged = composer.changedInstance(model)
                    var previousState2 = composer.rememberedValue()
                    if (modelChanged || previousState2 == Composer.Empty) {
                        val value = model::setRuleOtherNumbers
                        previousState2 = value
                        composer.updateRememberedValue(value)
                    }
                    // This switch has a fixed subtitle, no icon and 0L as its subtitle colour, and
                    // it writes through setRuleOtherNumbers.
                    SwitchRow_Ccamzx0("Numbers not in your contacts", checkedNotCommitted1, previousState2 as (Boolean) -> Unit, "And hidden numbers", null, 0L, false, null, null, composer, 3078, 496)
                } else {
                    composer.skipToGroupEnd()
                }
            }

            5 -> {
                if (composer.shouldExecute((flags and 1), (flags and 3) != 2)) {
                    // voipNamesProblem swaps in the Wi-Fi warning and, below, the error colour, in
                    // the same way as the debugging-notification row.
                    val hT = if (state.voipNamesProblem) "Could not turn this on: it needs Wi-Fi. Try again on Wi-Fi." else "From each app's call notification"
                    val hC: Long
                    if (state.voipNamesProblem) {
                        composer.startReplaceGroup(-230682959)
                        hC = composer.consume(LocalColorScheme).error.value.toLong()
                        composer.endReplaceGroup()
                    } else {
                        composer.startReplaceGroup(-230590362)
                        hC = composer.consume(LocalColorScheme).onSurfaceVariant.value.toLong()
                        composer.endReplaceGroup()
                    }
                    val checkedNotCommitted2 = state.voipNames
                    // Like "Start fresh", this switch gets !state.busy in the slot where the other
                    // switch rows pass false.
                    val enabled = !state.busy
                    val modelChanged = composer.changedInstance(model)
                    var previousState3 = composer.rememberedValue()
                    if (modelChanged || previousState3 == Composer.Empty) {
                        val value = model::setVoipNames
                        previousState3 = value
                        composer.updateRememberedValue(value)
                    }
                    SwitchRow_Ccamzx0("Show who called", checkedNotCommitted2, previousState3 as (Boolean) -> Unit, hT, null, hC, enabled, null, null, composer, 6, 400)
                } else {
                    composer.skipToGroupEnd()
                }
            }

            4 -> {
                if (composer.shouldExecute((flags and 1), (flags and 3) != 2)) {
                    val size = state.trashed.size
                    // The subtitle counts trashed recordings: 0 reads "Empty", 1 reads "1
                    // recording, restorable for 30 days", and 4 reads "4 recordings, restorable
                    // for 30 days".
                    val hT = if (size == 0) {
                        "Empty"
                    } else {
                        when (size) {
                            1 -> {
                                "1 recording, restorable for 30 days"
                            }

                            else -> {
                                "${size} recordings, restorable for 30 days"
                            }
                        }
                    }
                    val icon_Deleted = CursorUtil.getDelete()
                    val modelChanged = composer.changedInstance(model)
                    var previousState = composer.rememberedValue()
                    if (modelChanged || previousState == Composer.Empty) {
                        // Clicking the row calls model.showTrash through this remembered
                        // reference.
                        val value = model::showTrash
                        previousState = value
                        composer.updateRememberedValue(value)
                    }
                    SettingsRow_rwpMyLU("Recently deleted", null, hT, icon_Deleted, 0L, 0L, 0L, previousState as () -> Unit, false, null, null, null, composer, 6, 0, 3954)
                } else {
                    composer.skipToGroupEnd()
                }
            }

            3 -> {
                if (composer.shouldExecute((flags and 1), (flags and 3) != 2)) {
                    // Only this NarrowingPanel case checks the skip bits first and then passes 0
                    // as the flags.
                    NarrowingPanel(state, model, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
            }

            2 -> {
                // Cases 2 and 1 do no skip check and ignore the incoming flags. They pass
                // updateChangedFlags(1), so NarrowingPanel receives flags with the low bit set,
                // the same bit the skip check reads through flags and 1.
                NarrowingPanel(state, model, composer, updateChangedFlags(1))
            }

            1 -> {
                NarrowingPanel(state, model, composer, updateChangedFlags(1))
            }

            0 -> {
                // Case 0 hands the body to ShareSheets, with the same updateChangedFlags(1) call
                // in place of the incoming flags.
                ShareSheets(state, model, composer, updateChangedFlags(1))
            }

            else -> {
                // Any idx outside 0 to 12 lands here, including negative Byte values, and draws
                // the after-call notification switch.
                if (composer.shouldExecute((flags and 1), (flags and 3) != 2)) {
                    // The subtitle follows the switch's own value, afterCallNotice. On, it
                    // describes the Play, Share and Delete notification; off, it says a notice
                    // comes only for silent recordings.
                    val hT = if (state.afterCallNotice) "A notification with Play, Share and Delete" else "Only when a recording comes out silent"
                    val icon_Notifications = Ascii.getNotifications()
                    val checkedNotCommitted = state.afterCallNotice
                    val modelChanged = composer.changedInstance(model)
                    var previousState = composer.rememberedValue()
                    if (modelChanged || previousState == Composer.Empty) {
                        val value = model::setAfterCallNotice
                        previousState = value
                        composer.updateRememberedValue(value)
                    }
                    // Toggling calls setAfterCallNotice with the new value; the subtitle colour is
                    // 0L and the row takes its icon from Ascii.getNotifications().
                    SwitchRow_Ccamzx0("Show each call when it ends", checkedNotCommitted, previousState as (Boolean) -> Unit, hT, icon_Notifications, 0L, false, null, null, composer, 6, 480)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}

/*
 * The settings screens, drawn in Compose from one UiState snapshot, with every change handed to
 * MainViewModel. SettingsScreen builds the main list from SettingsGroup blocks whose rows are
 * added, in order, through row calls. It holds a single dialog state: rows set it to a
 * SettingsDialog entry, and SettingsDialogs reads it and sets it back to null on close. The folder
 * picker is registered here and reaches the folder dialog as a plain callback, and the picked tree
 * goes to onFolderPicked. WhoseCallsScreen edits the contact rules and ends with the words
 * rulesSummary derives from rulesCase, while MessengerCallsScreen and DiagnosticsScreen reuse the
 * same row building blocks.
 */
package com.lormevan.jemrec.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lormevan.jemrec.capture.CallRules
import com.lormevan.jemrec.playback.PlayThrough
import com.lormevan.jemrec.recordings.FileNames
import com.lormevan.jemrec.recordings.RecordingQuality
import com.lormevan.jemrec.recordings.Retention

/**
 * The settings list: what JemRec records, where it saves and how it plays, the recorder's
 * debugging choices, and the app itself. Some rows open a dialog, kept in one state.
 */
@Composable
internal fun SettingsScreen(
    state: UiState,
    model: MainViewModel,
    modifier: Modifier,
) {
    // The open dialog: a SettingsDialog, or null when none is open.
    val dialog = remember { mutableStateOf<Any?>(null) }
    // The answering machine's state comes from its own flow on the model rather than from UiState,
    // collected only while the lifecycle is at least started, and its enabled flag feeds marks.
    val answering = model.answer.state.collectAsStateWithLifecycle().value
    // marks and status are worked out once per composition and handed to the rows below, so the
    // header marks are judged against the same values.
    val marks = marks(state, answering.enabled)
    val status = recorderStatus(state)
    // The launcher is registered on every composition, outside any condition, so the registration
    // stays stable. It is launched from the folder dialog, and its result, a tree Uri or null when
    // the picker is backed out of, goes straight to onFolderPicked.
    val pickFolder =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { model.onFolderPicked(it) }
    // padding comes after verticalScroll, so it sits inside the scrolled content and scrolls with
    // it.
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
    ) {
        // SettingsScreenRows and SettingsSwitchRows return composable lambdas, which the trailing
        // parentheses call at once. Every row here is keyed null, so the rows are told apart only
        // by the order they are added in.
        SettingsGroup {
            row(null) { SettingsScreenRows(state, marks, status, model, 0)() }
            // SettingsSwitchRows gets the shared dialog state itself, so it can open a dialog
            // without going through a row's onClick here.
            row(null) { SettingsSwitchRows(dialog, state, model, 0)() }
            row(null) { AnsweringMachineRow(answering, marks, status, model) }
            row(null) { SettingsScreenRows(state, marks, status, model, 1)() }
        }
        SettingsGroup {
            row(null) { SettingsPanel(state, model) }
        }
        SettingsGroup {
            row(null) {
                SettingsRow(
                    "Saving to",
                    description = state.folder,
                    icon = SettingsIcons.Folder,
                    onClick = { dialog.value = SettingsDialog.FOLDER },
                )
            }
            // The call log check is tested first. For example, FOLDER without call log access
            // shows the call log warning, and the Sounds/CallRecord one only appears once the call
            // log is readable.
            row(null) {
                // Any format but DATE needs the call log; HONOR also warns when not saving to
                // Sounds/CallRecord.
                val warning = if (state.fileNames != FileNames.Format.DATE && !state.canReadCallLog) {
                    "Needs your call log. Named by date and time until then."
                } else if (state.fileNames == FileNames.Format.FOLDER && !state.inHonorFolder) {
                    "Not saving to Sounds/CallRecord yet"
                } else {
                    null
                }
                // A warning takes the place of the example file name and switches the text to the
                // error colour. With no warning, fileNamesLabel's sample name shows in the usual
                // colour.
                SettingsRow(
                    "File names",
                    description = warning ?: fileNamesLabel(state.fileNames),
                    icon = Icons.Filled.Edit,
                    descriptionColor = if (warning == null) {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    } else {
                        MaterialTheme.colorScheme.error
                    },
                    onClick = { dialog.value = SettingsDialog.FILE_NAMES },
                )
            }
            row(null) {
                // qualityLabel gives the entry's name with only its first letter capitalised, and
                // toInt truncates the megabytes, so 28.8 MB an hour reads as 28.
                SettingsRow(
                    "Quality",
                    description = "${qualityLabel(state.quality)}, about ${state.quality.mbPerHour.toInt()} MB an hour",
                    icon = SettingsIcons.GraphicEq,
                    onClick = { dialog.value = SettingsDialog.QUALITY },
                )
            }
            row(null) {
                // ageChoice shows 0 days as "Never" and words any other count through ageWords.
                SettingsRow(
                    "Auto-delete",
                    description = ageChoice(state.autoDeleteAfterDays),
                    icon = SettingsIcons.Timer,
                    onClick = { dialog.value = SettingsDialog.OLD },
                )
            }
            row(null) {
                // Zero means the rule is off. Any other value is read as seconds, e.g. 30 gives
                // "Shorter than 30 seconds", the same wording the SHORT dialog builds for its own
                // labels.
                SettingsRow(
                    "Auto-delete short calls",
                    description = when (val secs = state.autoDeleteShorterThan) {
                        0 -> "Off"
                        else -> "Shorter than $secs seconds"
                    },
                    icon = SettingsIcons.Timer,
                    onClick = { dialog.value = SettingsDialog.SHORT },
                )
            }
            row(null) {
                // With raiseAvailable false, LOUDSPEAKER_AND_EAR reads just "Loudspeaker", the
                // same as LOUDSPEAKER.
                SettingsRow(
                    "Play recordings",
                    description = playThroughLabel(state.playThrough, state.raiseAvailable),
                    icon = SettingsIcons.Headset,
                    onClick = { dialog.value = SettingsDialog.PLAY_THROUGH },
                )
            }
        }
        SettingsGroup {
            row(null) {
                // The error text and colour need the switch on and overlayAllowed compared equal
                // to false. A true value, or a null one if the type allows it, keeps the normal
                // description.
                SwitchRow(
                    "Call button",
                    checked = state.callButton,
                    onCheckedChange = model::setCallButton,
                    description = if (state.callButton && state.overlayAllowed == false) {
                        "Android does not let JemRec display over other apps"
                    } else {
                        "A button over other apps while a call is on"
                    },
                    descriptionColor = if (state.callButton && state.overlayAllowed == false) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    icon = SettingsIcons.OpenInNew,
                )
            }
        }
        SettingsGroup {
            row(null) { RecorderStatusRow(state) }
            row(null) { RecorderButton(state, model) }
            row(null) {
                // The row does not reset anything itself: askReset is called, the confirmation
                // below shows while confirmingReset is set, and the row is disabled while busy.
                SettingsRow(
                    "Start fresh",
                    description = "Set JemRec up again from the first step. Your recordings are kept.",
                    icon = SettingsIcons.Restore,
                    headlineColor = MaterialTheme.colorScheme.error,
                    iconTint = MaterialTheme.colorScheme.error,
                    onClick = model::askReset,
                    enabled = !state.busy,
                )
            }
            row(null) {
                SettingsRow("JemRec version", description = state.appVersion, icon = Icons.Filled.Info)
            }
        }
    }
    // The dialogs are composed after the column on every recomposition, reading the shared state.
    // The folder dialog's choose button launches the picker at the place folderPickerStart
    // returns.
    SettingsDialogs(state, model, dialog) { pickFolder.launch(model.folderPickerStart()) }
    // The confirmation sits outside the column so it draws over the screen. Dismissing and Cancel
    // both call cancelReset, and only the confirm button reaches resetAll.
    if (state.confirmingReset) {
        AlertDialog(
            onDismissRequest = model::cancelReset,
            title = { Text("Start fresh?") },
            text = { Text("Set JemRec up again from the first step. Your recordings are kept.") },
            confirmButton = { TextButton(onClick = model::resetAll) { ButtonLabel("Start fresh") } },
            dismissButton = { TextButton(onClick = model::cancelReset) { ButtonLabel("Cancel") } },
        )
    }
}

/** Opens the answering machine's screen; says whether it is on, and what keeps it off. */
@Composable
private fun AnsweringMachineRow(answering: AnswerUi, marks: Marks, status: RecorderStatus, model: MainViewModel) {
    // The branches are tried top to bottom. For example, an enabled machine with a delay of 10 and
    // no results reads "After 10 seconds - not tested on this phone yet", while a disabled one
    // with stageOne null and callTracking true reads "Off".
    SettingsRow(
        "Answering machine",
        description = when {
            // A pause only counts while the machine is on.
            answering.enabled && answering.pausedUntil != null -> "Paused after an emergency call"
            answering.enabled ->
                "After ${answering.delay} seconds" + if (answering.results.isEmpty()) " - not tested on this phone yet" else ""
            // Checks that found it impossible outrank missing call tracking; checks not run yet
            // count as passed.
            answering.stageOne?.possible == false -> "Not available on this phone"
            !answering.callTracking -> "Off - needs exact call tracking"
            else -> "Off"
        },
        onClick = { model.showScreen(Screen.ANSWERING_MACHINE) },
        mark = headerMark(Marked.ANSWERING, marks, status),
    )
}

/** Start recorder while the recorder is down; while it runs, its self-test instead. */
@Composable
private fun RecorderButton(state: UiState, model: MainViewModel) {
    // The haptic feedback handle can only be read during composition, so it is captured here for
    // the click lambda to use later.
    val haptic = LocalHapticFeedback.current
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.End) {
        // daemonRunning picks the button, and both are disabled while busy. Only the self-test tap
        // gives haptic feedback and goes through model.actions.run tagged SELF_TEST.
        if (state.daemonRunning) {
            FilledTonalButton(
                onClick = {
                    tap(haptic)
                    model.actions.run(Action.SELF_TEST) { model.runSelfTest() }
                },
                enabled = !state.busy,
            ) {
                ButtonLabel("Self-test")
            }
        } else {
            FilledTonalButton(onClick = { model.startRecorder() }, enabled = !state.busy) {
                ButtonLabel("Start recorder")
            }
        }
    }
}

/** Whether the recorder runs, with its dot, and whether an ADB session is open. */
@Composable
private fun RecorderStatusRow(state: UiState) {
    // The headline and dot follow daemonRunning, red when the recorder is down. The description
    // follows only the ADB connection, so any pairing of the two can show.
    SettingsRow(
        if (state.daemonRunning) "Recorder running" else "Recorder not running",
        description = if (state.connected) {
            "ADB session open. Only needed to start the recorder."
        } else {
            "No ADB session. Normal - it is only needed to start the recorder, which then runs without it."
        },
        headlineColor = if (state.daemonRunning) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error,
        firstItem = {
            StatusDot(if (state.daemonRunning) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
        },
    )
}

/** The dialog [dialog] names, if any; each closes by setting it back to null. */
@Composable
private fun SettingsDialogs(state: UiState, model: MainViewModel, dialog: MutableState<Any?>, onPick: () -> Unit) {
    // One close lambda serves every dialog's dismissal and buttons, so each dialog is closed the
    // same way: by clearing the shared state.
    val close = { dialog.value = null }
    // The state is typed Any?, so matching is by equality against SettingsDialog entries. null or
    // any other value falls to else and draws no dialog.
    when (dialog.value) {
        SettingsDialog.FOLDER -> AlertDialog(
            onDismissRequest = close,
            title = { Text("Saving to") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The folder's text shows first, in the primary colour, above the explanation
                    // of where it is.
                    Text(state.folder, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyLarge)
                    // The default folder wins over folderLost, so a lost flag is not shown while
                    // the default is in use.
                    Text(
                        if (state.usingDefaultFolder) {
                            "The phone's standard Recordings folder. Any file manager or music app can open these."
                        } else if (state.folderLost) {
                            "A folder you chose - but JemRec can no longer reach it: moved, deleted, its drive taken out, or " +
                                "its access taken back. Until you choose it again, new recordings go to the standard " +
                                "Recordings folder, and the ones in it do not show."
                        } else {
                            "A folder you chose."
                        },
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            },
            confirmButton = {
                Row {
                    // The reset button appears only for a custom folder and is disabled while busy.
                    if (!state.usingDefaultFolder) {
                        // close runs before the model call in each button, so the dialog shuts on
                        // the tap whatever the call then does.
                        TextButton(onClick = { close(); model.useDefaultFolder() }, enabled = !state.busy) {
                            ButtonLabel("Use default")
                        }
                    }
                    TextButton(onClick = { close(); onPick() }) {
                        // The same button reads "Choose the folder" for the default folder and
                        // "Change" for a custom one. Either way it closes the dialog and calls
                        // onPick, which launches the picker.
                        ButtonLabel(if (state.usingDefaultFolder) "Choose the folder" else "Change")
                    }
                }
            },
            dismissButton = { TextButton(onClick = close) { ButtonLabel("Cancel") } },
        )
        // The options are the format's entries in declaration order, each shown by its example
        // file name. The selection goes straight to setFileNames.
        SettingsDialog.FILE_NAMES -> ChoiceDialog(
            title = "File names",
            options = FileNames.Format.entries,
            selected = state.fileNames,
            labelOf = ::fileNamesLabel,
            onSelect = model::setFileNames,
            onDismiss = close,
        )
        // Each quality gets a single detail line from qualityDetail, paired with an empty string.
        // The header holds a Stereo/Mono choice, listed false then true, so Stereo comes first and
        // Mono maps to true.
        SettingsDialog.QUALITY -> ChoiceDialog(
            title = "Quality",
            options = RecordingQuality.entries,
            selected = state.quality,
            labelOf = ::qualityLabel,
            onSelect = model::setQuality,
            onDismiss = close,
            detailsOf = { listOf(qualityDetail(it) to "") },
            header = {
                ConnectedChoices(
                    options = listOf(false, true),
                    selected = state.mono,
                    labelOf = { if (it) "Mono" else "Stereo" },
                    onSelect = model::setMono,
                    modifier = Modifier.padding(vertical = 8.dp),
                )
            },
        )
        // The age choices come from Retention.AGE_CHOICES and are labelled by ageChoice, so 0
        // reads "Never". setAutoDelete is called with the named days argument here and count in
        // the short dialog, each passing only its own value.
        SettingsDialog.OLD -> ChoiceDialog(
            title = "Auto-delete",
            options = Retention.AGE_CHOICES,
            selected = state.autoDeleteAfterDays,
            labelOf = ::ageChoice,
            onSelect = { model.setAutoDelete(days = it) },
            onDismiss = close,
        )
        // This label repeats the row's wording by hand, so the two must change together to keep
        // the row and the dialog matching.
        SettingsDialog.SHORT -> ChoiceDialog(
            title = "Auto-delete short calls",
            options = Retention.SHORT_CHOICES,
            selected = state.autoDeleteShorterThan,
            labelOf = { if (it == 0) "Off" else "Shorter than $it seconds" },
            onSelect = { model.setAutoDelete(count = it) },
            onDismiss = close,
        )
        // The labels use raiseAvailable as read at this composition, so they match the row's label
        // for the same state.
        SettingsDialog.PLAY_THROUGH -> ChoiceDialog(
            title = "Play recordings",
            options = PlayThrough.entries,
            selected = state.playThrough,
            labelOf = { playThroughLabel(it, state.raiseAvailable) },
            onSelect = model::setPlayThrough,
            onDismiss = close,
            detailsOf = { listOf(playThroughDetail(it) to "") },
        )
        // The confirm handler comes from SettingsScreenActions, built from the haptic feedback,
        // model, dialog state and 0. Cancel and dismissal only clear the dialog.
        SettingsDialog.TRACKING_OFF -> AlertDialog(
            onDismissRequest = close,
            title = { Text("Exact call tracking") },
            text = { Text("The answering machine needs exact call tracking, so it turns off too.") },
            confirmButton = {
                TextButton(onClick = SettingsScreenActions(LocalHapticFeedback.current, model, dialog, 0)) { ButtonLabel("Turn off") }
            },
            dismissButton = { TextButton(onClick = close) { ButtonLabel("Cancel") } },
        )
        else -> {}
    }
}

/**
 * Whose calls are kept: every contact, all but the chosen ones, only the chosen ones or none, and
 * numbers not in the contacts. Contacts are added through the contact picker.
 */
@Composable
internal fun WhoseCallsScreen(
    state: UiState,
    model: MainViewModel,
    modifier: Modifier,
    onSetAutoContact: () -> Unit,
) {
    // This screen takes the same scroll and padding setup as the main settings list.
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
    ) {
        SettingsHeading("Contacts")
        // The four Contacts entries show in declaration order, labelled by contactsLabel, and a
        // pick goes to setRuleContacts.
        ConnectedChoices(
            options = CallRules.Contacts.entries,
            selected = state.ruleContacts,
            labelOf = ::contactsLabel,
            onSelect = model::setRuleContacts,
        )
        // Only the rules that name contacts list them.
        if (state.ruleContacts == CallRules.Contacts.ALL_BUT || state.ruleContacts == CallRules.Contacts.ONLY) {
            // The group's title follows the rule: "Only" for ONLY, "All but" for ALL_BUT.
            SettingsGroup(title = if (state.ruleContacts == CallRules.Contacts.ONLY) "Only" else "All but") {
                // One row per chosen contact, keyed by its lookup address, then the row to add one.
                for (chosen in state.ruleChosen) {
                    // Each row passes the whole Chosen to removeRuleContact. The avatar gets the
                    // name and photo, and the photo is null when chosenContacts found no
                    // thumbnail.
                    row(chosen.key) {
                        SettingsRow(
                            chosen.name,
                            firstItem = { CallerAvatar(chosen.name, chosen.photo) },
                            lastItem = {
                                IconButton(onClick = { model.removeRuleContact(chosen) }) {
                                    Icon(Icons.Filled.Close, "Remove " + chosen.name)
                                }
                            },
                        )
                    }
                }
                // The add row is keyed null and added after the contacts, so it always comes last.
                // It is disabled while busy and hands the tap to the caller's onSetAutoContact.
                row(null) {
                    SettingsRow(
                        "Add a contact",
                        icon = Icons.Filled.Person,
                        headlineColor = MaterialTheme.colorScheme.primary,
                        iconTint = MaterialTheme.colorScheme.primary,
                        onClick = onSetAutoContact,
                        enabled = !state.busy,
                    )
                }
            }
        }
        SettingsGroup {
            row(null) {
                SwitchRow(
                    "Numbers not in your contacts",
                    checked = state.ruleOtherNumbers,
                    onCheckedChange = model::setRuleOtherNumbers,
                    description = "And hidden numbers",
                )
            }
        }
        // The summary is recomputed from the same state on every recomposition, so it follows each
        // change of rule, contact or switch.
        val summary = rulesSummary(state)
        SettingsFooter(summary.text)
    }
}

/** The words for whose calls are kept; without call log and contacts it reads "Every call". */
internal fun rulesSummary(state: UiState): RulesSummary {
    // Rules can only be told apart once call log and contacts are readable.
    return if (state.canReadCallLog && state.canReadContacts) {
        // The count is only read for cases 2, 3, 5 and 6; none and one are worded apart, so 0
        // shows as "0 contacts".
        val size = state.ruleChosen.size
        // With 2 chosen contacts this gives "2 contacts", and with 1 it gives "1 contact".
        val contacts = if (size == 1) "1 contact" else "$size contacts"
        // Each text is tied to the position of rulesCase's result in its enum, so reordering or
        // inserting entries there silently changes the wording here. Only case 7 is flagged, in
        // the error colour.
        when (rulesCase(state).ordinal) {
            0 -> RulesSummary("Every call")
            1 -> RulesSummary("Your contacts, not other numbers")
            2 -> RulesSummary("Everyone but $contacts")
            3 -> RulesSummary("Your contacts but $contacts, not other numbers")
            4 -> RulesSummary("Only numbers not in your contacts")
            5 -> RulesSummary("$contacts, and numbers not in your contacts")
            6 -> RulesSummary("Only $contacts")
            7 -> RulesSummary("No call will be kept", true)
            else -> throw NoWhenBranchMatchedException()
        }
    } else {
        // Without both permissions the rows can't be told apart, so the summary falls back to
        // keeping every call.
        RulesSummary("Every call")
    }
}

/** Which installed messenger apps' calls the recorder follows, one switch each. */
@Composable
internal fun MessengerCallsScreen(state: UiState, model: MainViewModel, modifier: Modifier) {
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
    ) {
        // The checks run in order, so an unsupported Android version shows its note even when no
        // supported app is installed.
        when {
            !state.voipSupported -> SettingsFooter("Needs Android 14 or later")
            state.voipInstalled.isEmpty() -> SettingsFooter("None of the supported apps is installed")
            else -> SettingsGroup {
                for (app in state.voipInstalled) {
                    // Rows are keyed by package name. A switch is on when the package is in
                    // voipEnabled, and a toggle passes the app and the new value to setVoipApp.
                    row(app.pkg) {
                        SwitchRow(
                            app.label,
                            checked = app.pkg in state.voipEnabled,
                            onCheckedChange = { model.setVoipApp(app, it) },
                            enabled = !state.busy,
                        )
                    }
                }
            }
        }
    }
}

/** How the recorder stands, what the device read, and a report of it to copy. */
@Composable
internal fun DiagnosticsScreen(state: UiState, model: MainViewModel, modifier: Modifier) {
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
    ) {
        SettingsGroup {
            row(null) { RecorderStatusRow(state) }
            row(null) { RecorderButton(state, model) }
            // The progress row is added only while busy, between the button and the log, so the
            // rows after it move down while a check runs.
            if (state.busy) {
                row(null) {
                    Row(
                        Modifier.padding(16.dp).fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator()
                        Text("Checking...", style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            // The log's last four lines: what the last action said, a self-test's report.
            if (state.log.isNotBlank()) {
                row(null) {
                    // trim runs first so trailing blank lines do not take up the last slots. A
                    // ten-line log shows its lines seven to ten.
                    Text(
                        state.log.trim().lines().takeLast(4).joinToString("\n"),
                        Modifier.padding(12.dp).fillMaxWidth(),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            row(null) {
                SettingsRow(
                    "Copy a report",
                    description = "This phone and how its last call was recorded, to paste into a report on GitHub. No numbers or names in it",
                    icon = Icons.Filled.Share,
                    onClick = model::copyReport,
                )
            }
        }
        if (state.deviceReadings.isNotEmpty()) {
            // The readings' values are spread into SettingsFooter's arguments in the map's
            // iteration order, and the keys are not shown.
            SettingsFooter(*state.deviceReadings.values.toTypedArray())
        }
    }
}

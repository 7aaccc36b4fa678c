package com.lormevan.jemrec.ui

import android.app.Application
import android.content.Context
import android.content.Context.MODE_PRIVATE
import com.lormevan.jemrec.calls.AfterCall
import com.lormevan.jemrec.calls.NotificationHealth
import com.lormevan.jemrec.calls.VoipApps
import com.lormevan.jemrec.capture.AudioAccess
import com.lormevan.jemrec.capture.CaptureDaemon
import com.lormevan.jemrec.capture.DebugNotificationCleaner
import com.lormevan.jemrec.capture.RecordingMode
import com.lormevan.jemrec.playback.PlayThrough
import com.lormevan.jemrec.recorder.DebugSwitch
import com.lormevan.jemrec.recorder.KeepPaired
import com.lormevan.jemrec.recorder.NetworkRevive
import com.lormevan.jemrec.recorder.RecorderHealth
import com.lormevan.jemrec.recorder.RecorderSwitch
import com.lormevan.jemrec.recorder.Revive
import com.lormevan.jemrec.recorder.StartWithoutWifi
import com.lormevan.jemrec.recordings.FileNames
import com.lormevan.jemrec.recordings.FolderAccess
import com.lormevan.jemrec.recordings.RecordingQuality
import com.lormevan.jemrec.recordings.RecordingStore
import com.lormevan.jemrec.recordings.Retention
import com.lormevan.jemrec.setup.PairingNotification
import com.lormevan.jemrec.setup.Setup
import com.lormevan.jemrec.system.BatteryHealth

/** Each entry reads one piece of the device's state and turns it into a line of text. */
val SETTINGS = listOf(
    Actions.run(CaptureDaemon::isRunningConfirmed) { "Capture daemon running: $it" },
    Actions.run(Setup::wirelessDebuggingOn) { "Wireless debugging on: $it" },
    Actions.run(Setup::usbDebugging) { "USB debugging: $it" },
    Actions.run(Setup::developerOptionsHidden) { "Developer options hidden: $it" },
    Actions.run(RecorderHealth::cause) { "Recorder problem: $it" },
    Actions.run(NetworkRevive::onWifi) { "On Wi-Fi: $it" },
    Actions.run(PairingNotification::blocked) { "Pairing notification blocked: $it" },
    Actions.run(NotificationHealth::switches) { "Notification switches: $it" },
    Actions.run(BatteryHealth::read) { "Battery restricted: $it" },
    Actions.run({ context -> RecorderSwitch.isOn(context) }) { "Recorder on: $it" },
    Actions.run(RecordingStore::describe) { "Recordings: $it" },
    Actions.run({ context -> Retention.minSeconds(context) }) { "Minimum seconds to keep: $it" },
    Actions.run(FolderAccess::lost) { "Folder access lost: $it" },
    Actions.run({ context -> FileNames.format(context) }) { "File name format: $it" },
    Actions.run({ context -> RecordingMode.of(context) }) { "Recording mode: $it" },
    Actions.run(KeepPaired::timeoutMs) { "Keep paired timeout (ms): $it" },
    Actions.run(StartWithoutWifi::readyForUser) { "Ready without Wi-Fi: $it" },
    Actions.run(StartWithoutWifi::openedThisBoot) { "Opened this boot: $it" },
    Actions.run(StartWithoutWifi::failedThisBoot) { "Failed this boot: $it" },
    Actions.run(StartWithoutWifi::closeFailedThisBoot) { "Close failed this boot: $it" },
    Actions.run({ context -> Revive.mode(context) }) { "Off mode: $it" },
    Actions.run({ context -> Revive.switchedOff(context) }) { "Switched off: $it" },
    Actions.run(VoipApps::installed) { "VoIP apps installed: $it" },
    Actions.run(VoipApps::supported) { "VoIP supported: $it" },
    Actions.run(FileNames::honorDialer) { "Honor dialer: $it" },
    Actions.run(FileNames::inHonorFolder) { "In Honor folder: $it" },
    Actions.run({ context: Context ->
        AudioAccess.PERMISSIONS.all {
            // Every permission in AudioAccess.PERMISSIONS must be granted for this line to read
            // true. all stops at the first one that is not granted, so the text never says which
            // permission is missing. An empty list would read true. asSaved makes the same check
            // for audioPermissionsGranted, so change the two together or the report and the screen
            // can disagree.
            context.checkSelfPermission(it) == android.content.pm.PackageManager.PERMISSION_GRANTED
        }
    }) { "Audio permissions granted: $it" },
)

/**
 * Copies into the state what it reads from the device and the saved choices.
 */
fun asSaved(app: Application, state: UiState): UiState = state.copy(
    systemListening = RecorderSwitch.isOn(app),
    usbDebugFetched = DebugSwitch.USB_DEBUGGING in Revive.switchedOff(app),
    showVoipNames = app.getSharedPreferences("jemrec", MODE_PRIVATE).getBoolean("voip_names", false),
    debugPairingNoticeCleared = DebugNotificationCleaner.hiding(app),
    reviveWaitingForWifi = KeepPaired.waiting(app),
    keepPairedRefused =
        app.getSharedPreferences("jemrec", MODE_PRIVATE).getBoolean("keep_paired_refused", false),
    afterCallSystemWatching = RecordingMode.of(app) == RecordingMode.AUTOMATIC,
    afterCallWantsNotice =
        app.getSharedPreferences("jemrec", MODE_PRIVATE).getBoolean("after_call_notice", true),
    playThrough = app.getSharedPreferences("jemrec", MODE_PRIVATE)
        .getString("play_through", null)
        ?.let { saved -> PlayThrough.entries.find { it.name == saved } }
        ?: PlayThrough.LOUDSPEAKER_AND_EAR,
    bothEars =
        app.getSharedPreferences("jemrec", MODE_PRIVATE).getBoolean("both_ears", true),
    reviveMode = Revive.mode(app),
    startWithoutWifi =
        app.getSharedPreferences("jemrec", MODE_PRIVATE).getBoolean("start_without_wifi", false),
    autoDeleteAfterDays = app.getSharedPreferences("jemrec", MODE_PRIVATE)
        .getInt("auto_delete_after_days", 0),
    minSecondsToKeep = Retention.minSeconds(app),
    listenForThirdPartyCalls =
        app.getSharedPreferences("jemrec", MODE_PRIVATE).getBoolean("call_tracking", true),
    contactsToRecord = AfterCall.contacts(app),
    namedNumbers = AfterCall.otherNumbers(app),
    contactsPermitted = app.checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == android.content.pm.PackageManager.PERMISSION_GRANTED,
    voipAppsEnabled = VoipApps.enabled(app),
    fileNameFormat = FileNames.format(app),
    recordingQuality = app.getSharedPreferences("jemrec", MODE_PRIVATE)
        .getString("recording_quality", null)
        ?.let { saved -> RecordingQuality.entries.find { it.name == saved } }
        ?: RecordingQuality.STANDARD,
    callLogPermitted = app.checkSelfPermission(android.Manifest.permission.READ_CALL_LOG) == android.content.pm.PackageManager.PERMISSION_GRANTED,
    audioPermissionsGranted = AudioAccess.PERMISSIONS.all {
        // checkSelfPermission only reports the current grant and never asks the user, so this can
        // run on every refresh without showing anything. A single denied permission makes the flag
        // false, and an empty list makes it true. This check matches the "Audio permissions
        // granted" entry in SETTINGS, so keep the two in step.
        app.checkSelfPermission(it) == android.content.pm.PackageManager.PERMISSION_GRANTED
    },
    tileAdded = app.getSharedPreferences("jemrec", MODE_PRIVATE).getBoolean("qs_tile_added", false),
    callLogOffered = state.offerCallLog &&
        !app.getSharedPreferences("jemrec", MODE_PRIVATE).getBoolean("caller_banner_dismissed", false),
    selectConsentSeen = app.getSharedPreferences("jemrec", MODE_PRIVATE).getBoolean("select_hint_seen", false),
    notificationNotice = NotificationHealth.notice(app, state.notificationSwitches),
    batteryNotice = BatteryHealth.notice(app, state.batteryRestricted),
)

package com.lormevan.jemrec.ui

import com.lormevan.jemrec.calls.CallButton

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.pm.PackageManager
import com.lormevan.jemrec.adb.AdbTransport
import com.lormevan.jemrec.calls.AfterCall
import com.lormevan.jemrec.calls.CallHistory
import com.lormevan.jemrec.calls.NotificationHealth
import com.lormevan.jemrec.calls.VoipApps
import com.lormevan.jemrec.capture.AudioAccess
import com.lormevan.jemrec.capture.DebugNotificationCleaner
import com.lormevan.jemrec.capture.LastCallReport
import com.lormevan.jemrec.capture.RecordingMode
import com.lormevan.jemrec.playback.PlayThrough
import com.lormevan.jemrec.recorder.DaemonLauncher
import com.lormevan.jemrec.recorder.DebugSwitch
import com.lormevan.jemrec.recorder.KeepPaired
import com.lormevan.jemrec.recorder.NetworkRevive
import com.lormevan.jemrec.recorder.RecorderHealth
import com.lormevan.jemrec.recorder.RecorderSwitch
import com.lormevan.jemrec.recorder.Revive
import com.lormevan.jemrec.recorder.StartWithoutWifi
import com.lormevan.jemrec.recordings.FileNames
import com.lormevan.jemrec.recordings.FolderAccess
import com.lormevan.jemrec.recordings.Recording
import com.lormevan.jemrec.recordings.RecordingLibrary
import com.lormevan.jemrec.recordings.RecordingQuality
import com.lormevan.jemrec.recordings.RecordingStore
import com.lormevan.jemrec.recordings.Retention
import com.lormevan.jemrec.setup.PairingNotification
import com.lormevan.jemrec.setup.Setup
import com.lormevan.jemrec.system.BatteryHealth
import com.lormevan.jemrec.ui.theme.Look
import com.lormevan.jemrec.ui.theme.Looks
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

internal class Reading(
	private val app: Application,
	private val scope: kotlinx.coroutines.CoroutineScope,
	private val state: MutableStateFlow<UiState>,
	private val answer: AnswerController,
	private val playback: Playback,
	private val fill: WaveformFill,
) {
	private var started = 0L
	private var applied = 0L

	/** Starts one pass on the scope. */
	fun refresh(): Job = scope.launch { now() }

	/**
	 * One full pass: the library, the calls, the caller colours and the settings are
	 * read on the IO thread, then the state is updated in one go.
	 */
	suspend fun now() {
		// Each pass is numbered before its IO work, so a pass that finishes late can tell it is
		// stale.
		val mine = ++started
		val (lists, writes) = withContext(Dispatchers.IO) {
			val recordings = RecordingLibrary.scan(app)
			val all = RecordingLibrary.list(app, recordings, withCallers = true)
			val trashed = RecordingLibrary.trashed(app, recordings)
			val phonePermission =
				app.checkSelfPermission(Manifest.permission.READ_CALL_LOG) ==
						PackageManager.PERMISSION_GRANTED
			// The call list is only read while the calls tab is showing.
			val afterCall = when {
				state.value.homeTab != HomeTab.CALLS -> null
				else -> AfterCall.load(app, all, trashed)
			}
			val callsRead = afterCall != null && phonePermission
			// Give every caller one of six colours: saved ones are kept, a new caller
			// gets one of the least used colours, and new picks are saved.
			val colours = if (Looks.choice(app).look == Look.MULTITRACK) {
				// A recording without a start time counts as seen at 0, so it ranks as earliest.
				val called = all.map { it.caller to (it.startedAtMillis ?: 0L) }
				// When the calls tab isn't showing, the calls already in the state are used.
				val live = (afterCall ?: state.value.calls).map { it.label to it.at }
				val seen = called + live
				val prefs = app.getSharedPreferences("jemrec_colours", Context.MODE_PRIVATE)
				val saved = prefs.all.mapNotNull { (key, value) -> (value as? Int)?.let { key to it } }.toMap()
				// Only names with a letter in them; the earliest seen first, then the most seen.
				val ranked = seen
					.filter { it.first?.any { c -> c.isLetter() } == true }
					.groupBy { it.first!! }
					.entries
					.sortedWith(
						compareBy<Map.Entry<String, List<Pair<String?, Long>>>> { entry -> entry.value.minOf { it.second } }
							.thenByDescending { it.value.size }
					)
					.map { it.key }
					.distinct()
				// Every saved colour is kept, even for callers not seen in this pass.
				val assigned = LinkedHashMap(saved)
				// How many of these callers already use each colour.
				val uses = IntArray(6)
				for (caller in ranked) {
					val colour = saved[CallerColours.keyOf(caller)]
					// Saved values outside 0..5 are not counted.
					if (colour != null && colour >= 0 && colour < 6) uses[colour]++
				}
				for (caller in ranked) {
					val key = CallerColours.keyOf(caller)
					if (!assigned.containsKey(key)) {
						val fewest = uses.min()
						val least = (0..5).filter { uses[it] == fewest }
						// % 6 of a hash lies in -5..5, so abs gives 0..5. Say uses is
						// [2,1,1,2,0,0]: the least-used colours are 4 and 5, so a hash giving 5
						// keeps 5 and one giving 2 falls back to 4.
						val preferred = abs(caller.lowercase(Locale.ROOT).hashCode() % 6)
						val colour = if (preferred in least) preferred else least.first()
						assigned[key] = colour
						uses[colour]++
					}
				}
				// Only the new picks are written; saved entries are never rewritten.
				val fresh = assigned.filterKeys { it !in saved }
				if (fresh.isNotEmpty()) {
					val editor = prefs.edit()
					for ((key, colour) in fresh) editor.putInt(key, colour)
					editor.apply()
				}
				assigned
			} else emptyMap()
			val writes = SETTINGS.map { it(app) }
			Lists(all, trashed, afterCall, colours, callsRead) to writes
		}
		// Only the newest pass applies — a slow one must not paint over a fresher one.
		if (mine < applied) return
		applied = mine
		state.update { before ->
			val next = writes.fold(before) { accumulated, write -> write(accumulated) }
			val read = asSaved(app, next).copy(
				connected = AdbTransport.lastKnownConnected,
				recordings = lists.recordings,
				trashed = lists.trashed,
				calls = lists.calls ?: before.calls,
				callerColours = lists.colours,
				// Reading the calls clears the unread mark.
				callsUnread = before.callsUnread && !lists.callsRead,
				// The library has been read: the lists may say they are empty.
				listUnread = false,
			)
			// Worked out from the finished state, so it sees the new recordings and calls.
			read.copy(shownAvatars = stillShown(read))
		}
		answer.reload()
		// Safety net: if the file backing the open player landed in the bin or got
		// deleted, close the player instead of leaving it pointing at nothing.
		val live = playback.state
		val current = live.value
		if (current.playingName != null && lists.recordings.none { it.name == current.playingName }) {
			playback.stopPlayback()
		}
		// Load the open recording's waveform when it isn't loaded and nothing is loading it.
		val snapshot = live.value
		if (snapshot.playingName != null && snapshot.waveform == null) {
			val loading = playback.waveformJob
			if (loading == null || !loading.isActive) {
				snapshot.recordings.find { it.name == snapshot.playingName }?.let { playback.loadWaveform(it) }
			}
		}
		// Fill in any waveform preview that's still missing, off the main thread; a fill
		// that is already running is asked to go again instead.
		fill.start()
	}

	/** Everything one pass reads on the IO thread. */
	private class Lists(
		val recordings: List<Recording>,
		val trashed: List<Recording>,
		val calls: List<CallHistory.Call>?,
		val colours: Map<String, Int>,
		val callsRead: Boolean,
	)
}

/** Each entry reads one piece of the device's state and turns it into a line of text. */
val SETTINGS = listOf(
    Actions.run(DaemonLauncher::isRunningConfirmed, { s, it -> s.copy(daemonRunning = it) }) { "Capture daemon running: $it" },
    Actions.run(Setup::wirelessDebuggingOn) { "Wireless debugging on: $it" },
    Actions.run(Setup::usbDebugging) { "USB debugging: $it" },
    Actions.run(Setup::developerOptionsHidden) { "Developer options hidden: $it" },
    Actions.run(::recorderProblem, { s, it ->
        s.copy(
            pairingRefused = it == RecorderHealth.Problem.PAIRING_LOST,
            networkNotAllowed = it == RecorderHealth.Problem.WIFI_NOT_ALLOWED,
        )
    }) { "Recorder problem: $it" },
    Actions.run(NetworkRevive::onWifi, { s, it -> s.copy(onWifi = it) }) { "On Wi-Fi: $it" },
    Actions.run(PairingNotification::blocked) { "Pairing notification blocked: $it" },
    Actions.run(::notificationSwitches, { s, it -> s.copy(notificationSwitches = it) }) { "Notification switches: $it" },
    Actions.run(::batteryRestricted, { s, it -> s.copy(batteryRestricted = it) }) { "Battery restricted: $it" },
    Actions.run({ context -> RecorderSwitch.isOn(context) }) { "Recorder on: $it" },
    Actions.run(RecordingStore::describe) { "Recordings: $it" },
    Actions.run({ context -> Retention.minSeconds(context) }) { "Minimum seconds to keep: $it" },
    Actions.run(::folderLost) { "Folder access lost: $it" },
    Actions.run({ context -> FileNames.format(context) }) { "File name format: $it" },
    Actions.run({ context -> LastCallReport.of(context) }) { "Recording mode: $it" },
    Actions.run(::debugAuthorizationTimeout) { "Keep paired timeout (ms): $it" },
    Actions.run(StartWithoutWifi::readyForUser, { s, it -> s.copy(portSet = it) }) { "Ready without Wi-Fi: $it" },
    Actions.run(::portOpenedThisBoot, { s, it -> s.copy(portOurs = it) }) { "Opened this boot: $it" },
    Actions.run(::portOpenFailedThisBoot, { s, it -> s.copy(portFailed = it) }) { "Failed this boot: $it" },
    Actions.run(::portCloseFailedThisBoot, { s, it -> s.copy(portCloseFailed = it) }) { "Close failed this boot: $it" },
    Actions.run({ context -> Revive.mode(context) }) { "Off mode: $it" },
    Actions.run({ context -> Revive.switchedOff(context) }) { "Switched off: $it" },
    Actions.run(::installedVoipApps, { s, it -> s.copy(voipInstalled = it) }) { "VoIP apps installed: $it" },
    Actions.run(VoipApps::supported) { "VoIP supported: $it" },
    Actions.run(::honorContactsInstalled) { "Honor dialer: $it" },
    Actions.run(FileNames::inHonorFolder, { s, it -> s.copy(inHonorFolder = it) }) { "In Honor folder: $it" },
    Actions.run({ context: Context ->
        AudioAccess.PERMISSIONS.all {
            // Every permission in AudioAccess.PERMISSIONS must be granted for this line to read
            // true. all stops at the first one that is not granted, so the text never says which
            // permission is missing. An empty list would read true. asSaved makes the same check
            // for canReadAudio, so change the two together or the report and the screen
            // can disagree.
            context.checkSelfPermission(it) == android.content.pm.PackageManager.PERMISSION_GRANTED
        }
    }) { "Audio permissions granted: $it" },
)

/**
 * Copies into the state what it reads from the device and the saved choices.
 */
fun asSaved(app: Application, state: UiState): UiState = state.copy(
    enabled = RecorderSwitch.isOn(app),
    usbDebugFetched = DebugSwitch.USB_DEBUGGING in Revive.switchedOff(app),
    voipNames = app.getSharedPreferences("jemrec", MODE_PRIVATE).getBoolean("voip_names", false),
    debugPairingNoticeCleared = DebugNotificationCleaner.hiding(app),
    keepPairedWaiting = KeepPaired.waiting(app),
    keepPairedRefused =
        app.getSharedPreferences("jemrec", MODE_PRIVATE).getBoolean("keep_paired_refused", false),
    automatic = LastCallReport.of(app) == RecordingMode.AUTOMATIC,
    afterCallNotice =
        app.getSharedPreferences("jemrec", MODE_PRIVATE).getBoolean("after_call_notice", true),
    playThrough = app.getSharedPreferences("jemrec", MODE_PRIVATE)
        .getString("play_through", null)
        ?.let { saved -> PlayThrough.entries.find { it.name == saved } }
        ?: PlayThrough.LOUDSPEAKER_AND_EAR,
    bothEars =
        app.getSharedPreferences("jemrec", MODE_PRIVATE).getBoolean("both_ears", true),
    // The earpiece at your ear needs an earpiece, and a proximity sensor to tell the ear.
    raiseAvailable = screenAbilities(app).let { (earpiece, darkens) -> earpiece && darkens },
    offMode = Revive.mode(app),
    startWithoutWifi =
        app.getSharedPreferences("jemrec", MODE_PRIVATE).getBoolean("start_without_wifi", false),
    autoDeleteAfterDays = app.getSharedPreferences("jemrec", MODE_PRIVATE)
        .getInt("auto_delete_after_days", 0),
    autoDeleteShorterThan = Retention.minSeconds(app),
    callTracking =
        app.getSharedPreferences("jemrec", MODE_PRIVATE).getBoolean("call_tracking", true),
    ruleContacts = AfterCall.contacts(app),
    namedNumbers = AfterCall.otherNumbers(app),
    canReadContacts = app.checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == android.content.pm.PackageManager.PERMISSION_GRANTED,
    voipEnabled = VoipApps.enabled(app),
    fileNames = FileNames.format(app),
    quality = app.getSharedPreferences("jemrec", MODE_PRIVATE)
        .getString("recording_quality", null)
        ?.let { saved -> RecordingQuality.entries.find { it.name == saved } }
        ?: RecordingQuality.STANDARD,
    canReadCallLog = app.checkSelfPermission(android.Manifest.permission.READ_CALL_LOG) == android.content.pm.PackageManager.PERMISSION_GRANTED,
    canReadAudio = AudioAccess.PERMISSIONS.all {
        // checkSelfPermission only reports the current grant and never asks the user, so this can
        // run on every refresh without showing anything. A single denied permission makes the flag
        // false, and an empty list makes it true. This check matches the "Audio permissions
        // granted" entry in SETTINGS, so keep the two in step.
        app.checkSelfPermission(it) == android.content.pm.PackageManager.PERMISSION_GRANTED
    },
    tileAdded = app.getSharedPreferences("jemrec", MODE_PRIVATE).getBoolean("qs_tile_added", false),
    offerCallLog = state.offerCallLog &&
        !app.getSharedPreferences("jemrec", MODE_PRIVATE).getBoolean("caller_banner_dismissed", false),
    selectHintSeen = app.getSharedPreferences("jemrec", MODE_PRIVATE).getBoolean("select_hint_seen", false),
    notificationsOff = NotificationHealth.notice(app, state.notificationSwitches),
    batteryNotice = BatteryHealth.notice(app, state.batteryRestricted),
    // setup: the switches the pairing and connecting cards talk about, and whether the code box can show
    usbDebugging = Setup.usbDebugging(app),
    wirelessDebuggingOn = Setup.wirelessDebuggingOn(app),
    developerOptionsHidden = Setup.developerOptionsHidden(app),
    pairingNotificationsBlocked = PairingNotification.blocked(app),
    // settings:
    debugNotificationHidden =
        app.getSharedPreferences("jemrec", MODE_PRIVATE).getBoolean("hide_debug_notification", false),
    // Android keeps a pairing for ever once its authorization timeout is 0.
    pairingKept = debugAuthorizationTimeout(app) == 0L,
    pairingDays = (debugAuthorizationTimeout(app) / 86_400_000L).toInt().takeIf { it > 0 } ?: state.pairingDays,
    folder = RecordingStore.describe(app),
    usingDefaultFolder = needsRecordingsFolder(app),
    folderLost = folderLost(app),
    appVersion = appVersion(app),
    mono = app.getSharedPreferences("jemrec", MODE_PRIVATE).getBoolean("recording_mono", false),
    callButton = CallButton.enabled(app),
    ruleOtherNumbers = app.getSharedPreferences("jemrec", MODE_PRIVATE).getBoolean("rules_other_numbers", true),
    ruleChosen = chosenContacts(app),
)

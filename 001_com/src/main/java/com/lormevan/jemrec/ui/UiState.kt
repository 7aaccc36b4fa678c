package com.lormevan.jemrec.ui

import android.content.IntentSender
import com.lormevan.jemrec.capture.CallRules.Contacts
import com.lormevan.jemrec.calls.CallHistory.Call
import com.lormevan.jemrec.calls.NotificationHealth.Off
import com.lormevan.jemrec.calls.NotificationHealth.Switches
import com.lormevan.jemrec.playback.PlayThrough
import com.lormevan.jemrec.recorder.OffMode
import com.lormevan.jemrec.recordings.FileNames.Format
import com.lormevan.jemrec.recordings.Recording
import com.lormevan.jemrec.recordings.RecordingQuality
import com.lormevan.jemrec.setup.Setup.GrantProblem
import com.lormevan.jemrec.setup.SetupStep
import com.lormevan.jemrec.system.GlobalSettings.Reading

/** Everything the screen can show. */
data class UiState(
    val step: SetupStep = SetupStep.CHECKING,
    /** Which corner of the app is showing; see [Screen]. */
    val screen: Screen = Screen.HOME,

    val confirmingReset: Boolean = false,
    val resetDone: Boolean = false,
    val selfTestShown: Long = 0,

    /** Why the last tap on Finish did nothing, or null. */
    val finishFailed: String? = null,

    val busy: Boolean = false,

    val connected: Boolean = false,
    val daemonRunning: Boolean = false,
    val wirelessDebuggingOn: Boolean = true,
    val usbDebugging: Reading = Reading.ON,
    val developerOptionsHidden: Boolean = false,
    val networkNotAllowed: Boolean = false,
    val pairingRefused: Boolean = false,
    val onWifi: Boolean = true,
    val pairingLost: Boolean = false,

    val backgroundLabel: String? = null,
    val backgroundInstruction: String? = null,
    val autoStartLabel: String? = null,
    val pairingNotificationsBlocked: Boolean = false,
    val notificationsOff: Off? = null,
    val revealBackground: Boolean = false,
    val notificationSwitches: Switches? = null,
    val batteryNotice: Boolean = false,
    /** Null while it is not known either way. */
    val batteryRestricted: Boolean? = null,
    val folderLost: Boolean = false,
    val systemOptimizationSwitch: Boolean = false,

    val folder: String = "",
    val usingDefaultFolder: Boolean = true,
    val automatic: Boolean = true,
    val debugNotificationHidden: Boolean = false,
    val afterCallNotice: Boolean = true,
    val playThrough: PlayThrough = PlayThrough.LOUDSPEAKER_AND_EAR,
    val bothEars: Boolean = true,
    val earpieceAvailable: Boolean = false,
    val raiseAvailable: Boolean = false,
    val debugNotificationProblem: GrantProblem? = null,
    val pairingKept: Boolean = false,
    /** How long the pairing is kept for, in days. */
    val pairingDays: Int = 7,
    val keepPairedWaiting: Boolean? = null,
    val keepPairedRefused: Boolean = false,
    val canReadCallLog: Boolean = false,
    val canReadAudio: Boolean = false,
    val offerCallLog: Boolean = false,

    val enabled: Boolean = true,
    val offMode: OffMode = OffMode.KEEP_DEBUGGING,
    val debuggingOff: Boolean = false,
    val startWithoutWifi: Boolean = false,
    val portSet: Boolean = false,
    val portOurs: Boolean = false,
    val portFailed: Boolean = false,
    val portCloseFailed: Boolean = false,
    val askingToTurnOff: Boolean = false,
    val starting: Boolean = false,

    val recordings: List<Recording> = emptyList(),
    val recordingsNarrowing: RecordingsNarrowing = RecordingsNarrowing(),
    val callsNarrowing: CallsNarrowing = CallsNarrowing(),
    val trashed: List<Recording> = emptyList(),
    val homeTab: HomeTab = HomeTab.RECORDINGS,
    val calls: List<Call> = emptyList(),
    val callerColours: Map<String, Int> = emptyMap(),
    val autoDeleteAfterDays: Int = 0,
    val autoDeleteShorterThan: Int = 0,
    val ruleContacts: Contacts = Contacts.ALL,
    val ruleOtherNumbers: Boolean = true,
    val ruleChosen: List<com.lormevan.jemrec.capture.CallRules.Chosen> = emptyList(),
    val canReadContacts: Boolean = false,
    val quality: RecordingQuality = RecordingQuality.STANDARD,
    val fileNames: Format = Format.DATE,
    val callTracking: Boolean = true,
    val voipInstalled: List<com.lormevan.jemrec.calls.VoipApps.App> = emptyList(),
    val voipSupported: Boolean = true,
    val voipEnabled: Set<String> = emptySet(),
    val voipNames: Boolean = false,
    val voipNamesProblem: GrantProblem? = null,
    val honorDialer: Boolean = false,
    val inHonorFolder: Boolean = false,
    val selectHintSeen: Boolean = true,
    val tileAdded: Boolean = false,
    val appVersion: String = "",
    /** How many rows of the list are shown. */
    val visibleCount: Int = 20,
    val listUnread: Boolean = false,
    val callsUnread: Boolean = false,

    val reveal: String? = null,
    val deleteConsent: IntentSender? = null,
    val selecting: Boolean = false,
    val selected: Set<String> = emptySet(),
    val confirmingDeleteSelected: Boolean = false,
    val confirmingEmptyTrash: Boolean = false,
    val shareChoice: Recording? = null,
    val converting: Boolean = false,

    val playingName: String? = null,
    val playing: Boolean = false,
    val earpiece: Boolean = false,
    val earpieceOffered: Boolean = false,
    val earCovered: Boolean = false,
    val position: Int = 0,
    val duration: Int = 0,
    val waveform: List<Float>? = null,

    val log: String = "",

    /** While the first reading after a start has not landed. */
    val loading: Boolean = false,
    val paired: Boolean = false,
    val usbDebugFetched: Boolean = false,
    val debugPairingNoticeCleared: Boolean = false,
    /** The selected rows the list still shows. */
    val shownAvatars: Set<String> = emptySet(),
    val askingAnswerOff: Boolean = false,
    /** Whether Android lets JemRec draw its call button over other apps; null until read. */
    val overlayAllowed: Boolean? = null,
    /** Since when setup has been ready, 0 after a reset. */
    val readySince: Long = 0L,
    /** What the device read at the last reading, a line each, for diagnostics. */
    val deviceReadings: Map<String, String> = emptyMap(),
    /** Numbers chosen by number, outside the contacts, for whose calls to keep. */
    val namedNumbers: Set<String> = emptySet(),
    val selfTestReport: String? = null,
    // settings:
    /** Phone calls recorded in mono rather than stereo. */
    val mono: Boolean = false,
    /** Whether the floating call button is switched on. */
    val callButton: Boolean = false,
)

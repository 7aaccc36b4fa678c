/*
 * Keeps the whole screen state in one StateFlow and passes each user action to a helper object.
 * The helpers all receive that same flow, the shared log and the view model scope. On creation it
 * restores the screen, tab, list narrowing and selection from a SavedStateHandle bundle, and
 * registers a provider that writes them back whenever state is saved. Helpers are built in
 * declaration order, after the init block, and several take earlier helpers as arguments.
 * onCleared tears down in sequence: watchers, the ticker, the earpiece resources, then the media
 * controller. A greeting take still in progress is handed to a scope that outlives this model.
 */
package com.lormevan.jemrec.ui

import android.app.Application
import android.app.NotificationManager
import com.lormevan.jemrec.calls.AfterCall
import com.lormevan.jemrec.capture.CallRules
import com.lormevan.jemrec.capture.LastCallReport
import com.lormevan.jemrec.capture.RecordingMode
import com.lormevan.jemrec.playback.PlayThrough
import com.lormevan.jemrec.recordings.RecordingQuality
import kotlinx.coroutines.withContext
import com.lormevan.jemrec.recordings.RecordingLibrary
import com.lormevan.jemrec.capture.Trash
import com.lormevan.jemrec.calls.NotificationHealth
import com.lormevan.jemrec.DeepLink
import androidx.compose.material3.SnackbarHostState
import androidx.activity.result.ActivityResult
import android.provider.CallLog
import android.os.Build
import android.database.ContentObserver
import android.content.pm.PackageManager
import android.app.Activity
import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import android.provider.DocumentsContract
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.lormevan.jemrec.capture.PlaybackService
import com.lormevan.jemrec.ui.ActionsKt.OUTLIVING
import com.lormevan.jemrec.answering.Greeting
import com.lormevan.jemrec.calls.VoipApps
import com.lormevan.jemrec.playback.BothEars
import com.lormevan.jemrec.playback.Output
import com.lormevan.jemrec.recordings.FileNames
import com.lormevan.jemrec.recordings.KeptStore
import com.lormevan.jemrec.recordings.Recording
import com.lormevan.jemrec.system.BatteryHealth
import com.lormevan.jemrec.system.UsbDefault
import com.lormevan.jemrec.ui.theme.LightDark
import com.lormevan.jemrec.ui.theme.Look
import com.lormevan.jemrec.ui.theme.Looks
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The screen state, and what the user does with it, passed on to the parts that
 * carry it out: playback, sharing, the lists, the trash, the settings, the recorder
 * and the answering machine.
 */
class MainViewModel(
    application: Application,
    initial: UiState = UiState(),
    handle: SavedStateHandle? = null,
) : AndroidViewModel(application), RowEvents {

    /**
     * Starts from a default UiState with no handle, so nothing is restored or saved across process
     * death.
     */
    constructor(application: Application) : this(application, UiState(), null)

    /**
     * Starts with listUnread and loading set, so init fills the list state from the application,
     * and the handle enables restore and save.
     */
    constructor(application: Application, handle: SavedStateHandle) :
        this(application, UiState(listUnread = true, loading = true), handle)

    var leaving: Job? = null

    /**
     * voipApps is always computed from the application here, replacing whatever the passed-in
     * state carried.
     */
    val _state = MutableStateFlow(initial.copy(
        voipSupported = VoipApps.supported(application),
    ))
    val state: StateFlow<UiState> = _state.asStateFlow()
    init {
        // Runs before any helper below exists, because property initializers and init blocks run
        // in declaration order.
        if (_state.value.listUnread) _state.update { asSaved(application, it) }

        // Where the user was, and the recordings and calls lists the way they had
        // them, brought back after the process was stopped.
        handle?.let { saved ->
            saved.get<Bundle>("jemrec.place")?.let { place ->
                if (place.containsKey("place.screen")) {
                    // A stored name that matches no enum entry keeps the current screen or tab.
                    // Missing booleans read as false and missing arrays as empty sets.
                    _state.update { state -> state.copy(
                        screen = Screen.entries.firstOrNull { it.name == place.getString("place.screen") }
                            ?: state.screen,
                        homeTab = HomeTab.entries.firstOrNull { it.name == place.getString("place.tab") }
                            ?: state.homeTab,
                        recordingsNarrowing = RecordingsNarrowing(
                            favorites = place.getBoolean("place.rec.favorites"),
                            sources = place.getStringArray("place.rec.sources")?.toSet().orEmpty(),
                            kept = place.getBoolean("place.rec.kept"),
                            messages = place.getBoolean("place.rec.messages"),
                            query = place.getString("place.rec.query").orEmpty(),
                            searchOpen = place.getBoolean("place.rec.search"),
                        ),
                        callsNarrowing = CallsNarrowing(
                            favorites = place.getBoolean("place.calls.favorites"),
                            kept = place.getBoolean("place.calls.kept"),
                            messages = place.getBoolean("place.calls.messages"),
                            notRecorded = place.getBoolean("place.calls.notRecorded"),
                            query = place.getString("place.calls.query").orEmpty(),
                            searchOpen = place.getBoolean("place.calls.search"),
                        ),
                        // Taken as the larger, so fewer rows than already shown are never restored.
                        visibleCount = maxOf(
                            state.visibleCount,
                            place.getInt("place.shown", 20),
                        ),
                        selecting = place.getBoolean("place.selecting"),
                        selected = place.getStringArray("place.selected")?.toSet().orEmpty(),
                    ) }
                }
            }
            // Saves the same place for the next restore.
            saved.setSavedStateProvider("jemrec.place") {
                // The provider runs at save time, so it captures the state as it is then, not as
                // it was at registration.
                val screen = _state.value
                // 12 is only an initial capacity; the bundle grows to hold the seventeen keys put
                // below.
                Bundle(12).apply {
                    putString("place.screen", screen.screen.name)
                    putString("place.tab", screen.homeTab.name)
                    putBoolean("place.rec.favorites", screen.recordingsNarrowing.favorites)
                    // Sets are stored as arrays, so their order is not kept; restore turns them
                    // back into sets.
                    putStringArray(
                        "place.rec.sources",
                        screen.recordingsNarrowing.sources.toTypedArray(),
                    )
                    putBoolean("place.rec.kept", screen.recordingsNarrowing.kept)
                    putBoolean("place.rec.messages", screen.recordingsNarrowing.messages)
                    putString("place.rec.query", screen.recordingsNarrowing.query)
                    putBoolean("place.rec.search", screen.recordingsNarrowing.searchOpen)
                    putBoolean("place.calls.favorites", screen.callsNarrowing.favorites)
                    putBoolean("place.calls.kept", screen.callsNarrowing.kept)
                    putBoolean("place.calls.messages", screen.callsNarrowing.messages)
                    putBoolean("place.calls.notRecorded", screen.callsNarrowing.notRecorded)
                    putString("place.calls.query", screen.callsNarrowing.query)
                    putBoolean("place.calls.search", screen.callsNarrowing.searchOpen)
                    // If 60 rows were shown and the fresh state shows 20, restore takes maxOf(20,
                    // 60) = 60.
                    putInt("place.shown", screen.visibleCount)
                    putBoolean("place.selecting", screen.selecting)
                    putStringArray("place.selected", screen.selected.toTypedArray())
                }
            }
        }
    }

    /**
     * The log, action runner and all helpers below share _state, so an update from any of them is
     * seen by every other.
     */
    val log = ActionLog(_state)
    internal val actions = Actions(scope = viewModelScope, log = log, state = _state, outliving = OUTLIVING)
    internal val playback = Playback(application, viewModelScope, _state, log) { app ->
        // Connects a controller to the app's own playback session.
        MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
    }
    internal val sharing = Sharing(application, viewModelScope, _state, log)
    private val fill = WaveformFill(application, viewModelScope, _state)
    /**
     * Its messages pop up while the screen is shown ([onStart] to [onStop]), and are only logged
     * otherwise.
     */
    internal val answer = AnswerController(
        application, viewModelScope, log::say, playback::pause, log::tell,
    ) { onScreen }
    /** Lives on the main thread until the model is cleared. */
    private val watching: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val reading = Reading(application, viewModelScope, _state, answer, playback, fill)
    internal val trash = TrashActions(application, _state, log, actions, reading)
    internal val list = RecordingsList(application, viewModelScope, _state, log, actions, reading, playback, trash)
    internal val settings = SettingsActions(application, _state, log, actions, reading, answer, trash)
    /**
     * The delay is passed in as a lambda, so the recorder's waits go through this one function.
     */
    internal val recorder = RecorderAndSetup(application, viewModelScope, _state, log, actions, reading) { delay(it) }

    val notices = log.notices

    /**
     * CONFLATED collapses repeated requests made before collection into a single pending one, and
     * receiveAsFlow hands each one to only one collector.
     */
    private val folderPicks = Channel<Unit>(Channel.CONFLATED)
    val folderPickRequests = folderPicks.receiveAsFlow()

    /**
     * Null days or count are passed straight to applyAutoDelete, run under the AUTO_DELETE action.
     */
    fun setAutoDelete(days: Int? = null, count: Int? = null) {
        actions.run(Action.AUTO_DELETE) { settings.applyAutoDelete(days, count) }
    }

    /** Closes the question about turning the answering machine off, and turns it off if asked to. */
    fun answerTurnOff(secure: Boolean) {
        // The question closes whatever the answer is; only a true answer also switches the
        // answering machine off.
        _state.update { it.copy(askingAnswerOff = false) }
        if (secure) answer.setEnabled(false)
    }

    /**
     * DAY, HOME and SETTINGS lead back to HOME; every screen that settings opens leads to SETTINGS.
     */
    fun back() = _state.update { it.copy(screen = when (it.screen) {
        Screen.DAY, Screen.HOME, Screen.SETTINGS -> Screen.HOME
        else -> Screen.SETTINGS
    }) }

    /**
     * Stops every watcher first, then the playback ticker, then the earpiece and media resources.
     */
    override fun onCleared() {
        watching.cancel()
        recorder.stopWatchingSwitch()
        recorder.stopWatchingDebugSwitches()
        recorder.stopWatchingHiding()
        settings.stopWatchingNames()
        playback.ticker?.cancel()
        // Let go of the earpiece: back to the speaker, sensor, wake lock and listeners released.
        val ear = playback.ear
        val audio = ear.audio
        val controls = ear.controls
        // Marked closed before any resource below is released.
        ear.closed = true
        // Only while raised to the ear: pauses, and routes the controller's audio back to the
        // speaker.
        if (ear.ear.raised) {
            controls.places.controller?.pause()
            controls.places.controller?.setAudioAttributes(BothEars.attributes(Output.SPEAKER), false)
        }
        ear.handler.removeCallbacks(ear.due)
        // The flag is cleared with the unregister, so the listener is removed at most once; the
        // device and mode watchers below follow the same rule.
        if (ear.sensing) {
            ear.sensing = false
            ear.sensors?.unregisterListener(ear.readings)
        }
        ear.handler.removeCallbacks(ear.renewLock)
        val lock = ear.lock
        if (lock != null && lock.isHeld) {
            // With this flag, the screen stays off until the proximity sensor no longer reports
            // something near.
            lock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
        }
        if (ear.watchingDevices) {
            audio?.unregisterAudioDeviceCallback(ear.devices)
            ear.watchingDevices = false
        }
        if (ear.watchingModes) {
            audio?.removeOnModeChangedListener(ear.modes)
            ear.watchingModes = false
        }
        // The listener is removed before release so no session event reaches this model
        // afterwards.
        playback.controller?.let { controller ->
            controller.removeListener(playback.sessionListener)
            controller.release()
        }
        // Releases a controller from a connection still pending, or cancels that connection.
        playback.connecting?.let { MediaController.releaseFuture(it) }
        answer.stopPreview()
        // A greeting take still listening is settled on a scope that outlives this model.
        if (answer.state.value.takeListening)
            answer.takeToken?.let { token ->
                val belonged = if (answer.state.value.recordingTake) answer.takeBegan else null
                // Launched on the controller's outliving scope because viewModelScope is being
                // cancelled with this model.
                AnswerController.outliving.launch {
                    answer.settleTake(token, belonged)
                }
            }
    }

    /**
     * A tapped recording. A new recording starts from the beginning with its waveform
     * loaded; nothing new starts during a call or while the greeting is recorded.
     */
    override fun play(recording: Recording) {
        val plays = playback.state
        // The call and greeting checks apply only when this recording is not already playing, so a
        // playing row can still be tapped.
        val playing = plays.value.playingName == recording.name && plays.value.playing
        val audio = getApplication<Application>().getSystemService(AudioManager::class.java)
        // Any audio mode other than MODE_NORMAL, such as a call in progress, blocks a new start.
        if (!playing && audio != null && audio.mode != AudioManager.MODE_NORMAL) {
            log.tell("a recording does not play during a call")
            return
        }
        if (!playing && answer.state.value.takeListening) {
            log.tell("a recording does not play while your greeting is recorded")
            return
        }
        // Only a different recording resets position and duration and loads its waveform; tapping
        // the same paused one resumes without a reset.
        if (plays.value.playingName != recording.name) {
            plays.update { it.copy(playingName = recording.name, playing = false, position = 0, duration = 0) }
            playback.loadWaveform(recording)
        }
        playback.withController { playback.startOn(it, recording) }
    }

    override fun seekTo(position: Int) {
        // With no controller, only the shown position moves.
        playback.controller?.seekTo(position.toLong())
        _state.update { it.copy(position = position) }
    }

    /** The playing recording's position right now, or null when nothing is playing. */
    override fun positionNow(): Int? =
        _state.value.playingName?.let { playback.soundAt(it) }

    override fun stopPlaying() = playback.stopPlayback()

    /** Only while the phone is held at the ear. */
    override fun chooseOutput(chosen: Output) {
        val ear = playback.ear
        // Returns unless the earpiece mode is active.
        if (!ear.earpiece) return
        val atTheEar = ear.ear
        val facts = ear.facts
        val now = ear.clock()
        // Records the choice and clears raised, then follows the result of updating from the
        // current facts and clock.
        atTheEar.chosen = chosen
        atTheEar.raised = false
        ear.follow(atTheEar.update(facts, now))
    }

    fun allowThisWifi() {
        // compareAndSet lets only the first of overlapping taps proceed; a second tap while the
        // flag is true returns at once.
        if (!recorder.askingForWifi.compareAndSet(false, true)) return
        recorder.starts.begin()
        recorder.actions.run(Action.ALLOW_THIS_WIFI) { recorder.allowThisWifi() }
    }

    /** Select for batch delete, pre-selecting the row you long-pressed. */
    override fun startSelecting(recording: Recording) {
        // Playback stops and the hint is stored as seen before selection starts with just the
        // long-pressed row.
        list.playback.stopPlayback()
        list.rememberSelectHintSeen()
        list.state.update {
            it.copy(selectHintSeen = true, selecting = true, selected = setOf(recording.name))
        }
    }

    /** Unselecting the last one leaves selection. */
    override fun toggleSelected(recording: Recording) {
        val name = recording.name
        list.state.update { state ->
            val selected = if (name in state.selected) state.selected - name else state.selected + name
            if (selected.isEmpty()) state.copy(selecting = false, selected = emptySet())
            else state.copy(selected = selected)
        }
    }

    fun clearSelection() {
        list.state.update { it.copy(selecting = false, selected = emptySet()) }
    }

    fun cancelDeleteSelected() {
        _state.update { it.copy(confirmingDeleteSelected = false) }
    }

    fun cancelEmptyTrash() {
        trash.state.update { it.copy(confirmingEmptyTrash = false) }
    }

    fun cancelReset() {
        _state.update { it.copy(confirmingReset = false) }
    }

    override fun toggleKept(recording: Recording) {
        // The new value is the inverse of the recording's current kept flag. The store is written
        // first, then the lists are reread and a one-item refresh runs on IO.
        KeptStore.set(list.app, listOf(recording.name), !recording.kept)
        reading.refresh()
        val held = listOf(recording)
        viewModelScope.launch(Dispatchers.IO) { list.refreshAfterKept(held) }
    }

    override fun share(recording: Recording) {
        // Only records the target; sharing itself starts elsewhere from this state.
        _state.update { it.copy(shareChoice = recording) }
    }

    fun cancelConversion() {
        // Cancels the job and drops its reference; converting is cleared at once without waiting
        // for the job to finish.
        sharing.conversionJob?.cancel()
        sharing.conversionJob = null
        _state.update { it.copy(converting = false) }
    }

    /** Open App info, where the battery use of the app is set. */
    fun openBatterySettings() {
        val app = getApplication<Application>()
        // Any failure to open the settings screen is swallowed, and the user sees nothing.
        try {
            openAppSettings(app)
        } catch (_: Throwable) {
        }
    }

    /** Clears the reveal once the named row has been shown. */
    fun onRevealed(forName: String) {
        // Clears only if the reveal still names this row, so a newer reveal set in the meantime is
        // kept.
        list.state.update { if (it.reveal == forName) it.copy(reveal = null) else it }
    }

    fun backgroundRevealed() {
        _state.update { it.copy(revealBackground = false) }
    }

    /** Where the folder picker opens: the granted recordings tree, or else, for Honor
     * file names, the folder those phones record calls into. */
    fun folderPickerStart(): Uri? {
        val app = getApplication<Application>()
        // The stored tree is a URI string saved in the app's preferences.
        val tree = app.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
            .getString("recordings_tree_uri", null)?.let { Uri.parse(it) }
        val granted = tree?.let {
            // getTreeDocumentId throws when the URI is not a tree, so runCatching turns that case
            // into null.
            runCatching {
                DocumentsContract.buildDocumentUriUsingTree(it, DocumentsContract.getTreeDocumentId(it))
            }.getOrNull()
        }
        if (granted != null) return granted
        val honor = DocumentsContract.buildDocumentUri(
            "com.android.externalstorage.documents",
            "primary:Sounds/CallRecord",
        )
        // The fallback folder is offered only for that file-name format; otherwise null lets the
        // picker open where it chooses.
        return if (state.value.fileNames == FileNames.Format.FOLDER) honor else null
    }

    fun showScreen(screen: Screen) = _state.update { it.copy(screen = screen) }

    /** Changing the tab leaves selection; the calls tab rereads the calls. */
    fun showTab(tab: HomeTab) {
        // Picking the current tab does nothing, so reselecting it keeps the selection.
        if (_state.value.homeTab == tab) return
        _state.update { it.copy(homeTab = tab, selecting = false, selected = emptySet()) }
        if (tab == HomeTab.CALLS) reading.refresh()
    }

    fun selfTestSeen() = _state.update { it.copy(selfTestReport = null) }

    /** Stores the switch, and turns the answering machine off with it when it needs tracking. */
    fun setCallTracking(enabled: Boolean) {
        val app = getApplication<Application>()
        val editor = app.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit()
        editor.putBoolean("call_tracking", enabled)
        // Switching tracking off also drops the stored tracked calls. apply writes asynchronously.
        if (!enabled) editor.remove("tracked_calls")
        editor.apply()
        _state.update { state ->
            state.copy(
                batteryNotice = BatteryHealth.notice(app, state.batteryRestricted),
                callTracking = enabled,
            )
        }
        // The battery check runs on a separate plain thread, off the caller's thread.
        Thread({ settings.checkBattery() }, "jemrec-battery").start()
        // The machine is turned off only when tracking goes off and the settings say the machine
        // depends on it.
        if (!enabled && settings.trackingOffTakesTheMachine()) {
            answer.setEnabled(false)
            log.say("the answering machine is off too: it needs exact call tracking")
        }
        // The answering machine reloads its settings, and the recorder is told of the change under
        // the TELL_RECORDER action.
        answer.reload()
        actions.run(Action.TELL_RECORDER) { settings.tellRecorder() }
    }

    /** Whether the screen is up, from [onStart] to [onStop]; the answering machine's messages pop up only then. */
    private var onScreen = false

    /** Hands activity results to, and starts activities through, the screen's launcher. */
    private var launchIntent: ((Intent) -> Unit)? = null

    /** Starts the model once it has a screen: where setup stands, then the reading it shows. */
    fun start(launch: (Intent) -> Unit) {
        launchIntent = launch
        viewModelScope.launch { recorder.checkSetup() }
    }

    fun onStart() {
        onScreen = true
    }

    fun onStop() {
        onScreen = false
        // The screen that a finished reset recreates goes: the one that comes starts afresh.
        _state.update { it.copy(resetDone = false) }
    }

    /** Back on screen: setup may have moved on meanwhile (a grant, a setting), and the lists with it. */
    fun onResume() {
        viewModelScope.launch { runCatching { recorder.recheckSetup() } }
    }

    /** The resumed activity reads the battery setting again, which the user may have changed in App info. */
    fun onActivityResumed(activity: Activity?) {
        if (activity == null) return
        Thread({ settings.checkBattery() }, "jemrec-battery").start()
    }

    /** An activity started for a result (a settings page, a picker) came back: read again what it may have changed. */
    fun onActivityResult(result: ActivityResult) {
        reading.refresh()
    }

    fun onPermissionResult(granted: Boolean) {
        reading.refresh()
    }

    fun onFilesPermission(granted: Boolean) {
        reading.refresh()
    }

    fun onNotificationsPermission(granted: Boolean) {
        reading.refresh()
    }

    /** Turns on the notifications that are off: Android's question while it may still ask, else their settings page. */
    fun turnOnNotifications(context: Context, request: PermissionRequest, off: NotificationHealth.Off) {
        val ask = Build.VERSION.SDK_INT >= 33 && off == NotificationHealth.Off.ALL &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        if (ask) request.start(Manifest.permission.POST_NOTIFICATIONS) else NotificationHealth.openSettings(context, off)
    }

    /** A contact picked for whose calls to keep. */
    fun onAutoContact(contact: Uri?) {
        if (contact == null) return
        actions.run(Action.RULE_CONTACT_ADDED) { AddRuleContact(settings, contact).addContact() }
    }

    fun confirmTurnOff() {
        _state.update { it.copy(askingToTurnOff = false) }
        recorder.setEnabled(false)
    }

    fun cancelTurnOff() {
        _state.update { it.copy(askingToTurnOff = false) }
    }

    /** Once setup is done, a recording to reveal brings the list where it shows. */
    fun reveal(state: UiState, greeted: Boolean) {
        if (!greeted || state.reveal == null) return
        _state.update { revealed(it) }
    }

    /** Raises each one-shot notice on the screen's snackbar, one at a time. */
    suspend fun snackbar(host: SnackbarHostState) {
        notices.collect { host.showSnackbar(it) }
    }

    /** Follows the library: a recording saved, changed or removed is read again. */
    suspend fun watchRecordings() {
        RecordingLibrary.changed.collect { reading.refresh() }
    }

    private val callLogChanges = Channel<Unit>(Channel.CONFLATED)
    private val callLogObserver = object : ContentObserver(null) {
        override fun onChange(selfChange: Boolean) {
            callLogChanges.trySend(Unit)
        }
    }

    /** Follows the call log: the calls tab reads it again, any other tab marks it unread. */
    suspend fun watchCalls() {
        for (change in callLogChanges) {
            if (_state.value.homeTab == HomeTab.CALLS) reading.refresh()
            else _state.update { it.copy(callsUnread = true) }
        }
    }

    fun register(app: Context) {
        runCatching { app.contentResolver.registerContentObserver(CallLog.Calls.CONTENT_URI, true, callLogObserver) }
    }

    fun unregister(app: Context) {
        app.contentResolver.unregisterContentObserver(callLogObserver)
    }

    /** Goes where a link leads. */
    fun open(link: DeepLink.Link) {
        when (link.kind) {
            DeepLink.Kind.HOME -> _state.update { it.copy(screen = Screen.HOME, homeTab = HomeTab.RECORDINGS) }
            DeepLink.Kind.CALLS -> {
                _state.update { it.copy(screen = Screen.HOME, homeTab = HomeTab.CALLS) }
                reading.refresh()
            }
            DeepLink.Kind.SETTINGS -> showScreen(Screen.SETTINGS)
            DeepLink.Kind.PLAY, DeepLink.Kind.SHARE -> _state.update { it.copy(reveal = link.name) }
            DeepLink.Kind.SELF_TEST -> {
                showScreen(Screen.DIAGNOSTICS)
                actions.run(Action.SELF_TEST) { runSelfTest() }
            }
            DeepLink.Kind.PAIR_AGAIN -> recorder.pairAgain()
            DeepLink.Kind.ALLOW_WIFI -> allowThisWifi()
            DeepLink.Kind.BACKGROUND_SETTINGS, DeepLink.Kind.BATTERY_SETTINGS -> openBatterySettings()
            DeepLink.Kind.CHOOSE_FOLDER -> folderPicks.trySend(Unit)
            DeepLink.Kind.USB_DEFAULT_NONE -> viewModelScope.launch { UsbDefault.setNone(getApplication()) }
        }
    }

    /** Android answered its delete consent: read again what it removed. */
    fun onDeleteConsent(result: ActivityResult) {
        _state.update { it.copy(deleteConsent = null) }
        if (result.resultCode != Activity.RESULT_OK) log.say(trash.refusedAs)
        reading.refresh()
    }

    /** Moves the selected recordings to Recently deleted, each once however often this is asked. */
    fun deleteSelected() {
        _state.update { it.copy(confirmingDeleteSelected = false) }
        val ui = _state.value
        val victims = trash.claims.take(ui.recordings.filter { it.name in ui.selected })
        if (victims.isEmpty()) return
        val app = getApplication<Application>()
        actions.run(Action.DELETE_SELECTED) {
            try {
                val result = withContext(Dispatchers.IO) {
                    Trash.inBulk(app, victims, true) { Trash.trash(app, it.uri, it.filePath, it.name) }
                }
                result.needsConsent?.let { trash.askAndroid(it, emptyList(), "deletion cancelled") }
                clearSelection()
                reading.now()
            } finally {
                trash.claims.give(victims)
            }
        }
    }

    /** Shows the next page of the list. */
    fun showMore() {
        _state.update { it.copy(visibleCount = it.visibleCount + 20) }
    }

    /** Does what the header's instruction asks for. */
    fun onInstruction(instruction: Instruction) {
        val app = getApplication<Application>()
        when (instruction) {
            Instruction.SWITCH_ON, Instruction.SWITCH_ON_OVER_WIFI -> recorder.setEnabled(true)
            Instruction.ALLOW_WIFI -> allowThisWifi()
            Instruction.JOIN_WIFI -> Unit
            Instruction.PAIR_AGAIN -> recorder.pairAgain()
            Instruction.START_AGAIN -> actions.run(Action.START_RECORDER) { RetryFinish(recorder).startRecorder() }
            Instruction.TURN_ON_NOTIFICATIONS ->
                NotificationHealth.openSettings(app, _state.value.notificationsOff ?: NotificationHealth.Off.ALL)
            Instruction.ALLOW_BACKGROUND -> openBatterySettings()
        }
    }

    /** The settings gear. */
    fun openSettings() = showScreen(Screen.SETTINGS)

    /** The header's record key: JemRec on or off. */
    fun setEnabled(on: Boolean) = recorder.setEnabled(on)

    /** Keeps the look chosen on the theme screen; the whole app redraws in it. */
    fun setLook(look: Look) {
        val app = getApplication<Application>()
        Looks.set(app, Looks.choice(app).copy(look = look))
    }

    /** Keeps light, dark or the phone's choice. */
    fun setLightDark(lightDark: LightDark) {
        val app = getApplication<Application>()
        Looks.set(app, Looks.choice(app).copy(lightDark = lightDark))
    }

    // Trash:
    /** Selects every recording the list shows, at most visibleCount of them. */
    fun selectAll() {
        _state.update { state ->
            state.copy(
                selecting = true,
                selected = filterRecordings(state.recordings, state.recordingsNarrowing)
                    .take(state.visibleCount)
                    .map { it.name }
                    .toSet(),
            )
        }
    }

    /** Leaves selection with nothing selected. */
    fun deselectAll() = clearSelection()

    /** Takes one recording back out of the trash. */
    fun restore(recording: Recording) = trash.restore(recording)

    /** Takes everything in the trash back out. */
    fun restoreAll() = trash.restoreAll()

    /** Deletes [recordings] from the trash for good, each once however often this is asked. */
    fun deleteForGood(recordings: List<Recording>) {
        val victims = trash.claims.take(recordings)
        if (victims.isNotEmpty()) actions.run(Action.DELETE_FOR_GOOD) { trash.deleteForGood(victims) }
    }

    /** The when-off screen's choice: what turning JemRec off also turns off, from the next time. */
    fun setOffMode(mode: com.lormevan.jemrec.recorder.OffMode) {
        getApplication<Application>().getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit()
            .putString("off_mode", mode.name).apply()
        _state.update { it.copy(offMode = mode) }
    }

    /** Asks before the trash is emptied. */
    fun requestEmptyTrash() = _state.update { it.copy(confirmingEmptyTrash = true) }

    /** Empties the trash for good, once the person said so. */
    fun emptyTrash() {
        _state.update { it.copy(confirmingEmptyTrash = false) }
        deleteForGood(_state.value.trashed)
    }

    /** The trash screen, Recently deleted. */
    fun showTrash() = showScreen(Screen.TRASH)

    // Recordings list:
    /** What is typed into the recordings' search. */
    fun setQuery(query: String) =
        _state.update { it.copy(recordingsNarrowing = it.recordingsNarrowing.copy(query = query)) }

    /** A chip tapped on the recordings list. */
    fun tapRecordingsChip(chip: ListChip) =
        _state.update { it.copy(recordingsNarrowing = it.recordingsNarrowing.tapped(chip)) }

    /** "Show all": every chip off and the search closed. */
    fun showAllRecordings() = _state.update { it.copy(recordingsNarrowing = RecordingsNarrowing()) }

    /** Asks before the selected recordings are deleted; [deleteSelected] is the answer yes. */
    fun askDeleteSelected() = _state.update { it.copy(confirmingDeleteSelected = true) }

    /** Keeps every selected recording, or, when all of them are kept already, stops keeping them. */
    fun toggleKeepSelected() {
        val ui = _state.value
        val held = ui.recordings.filter { it.name in ui.selected }
        if (held.isEmpty()) return
        KeptStore.set(list.app, held.map { it.name }, !held.all(Recording::kept))
        reading.refresh()
        viewModelScope.launch(Dispatchers.IO) { list.refreshAfterKept(held) }
    }

    /** The select tip was put away: it does not come back. */
    fun selectHintSeen() {
        list.rememberSelectHintSeen()
        _state.update { it.copy(selectHintSeen = true) }
    }

    /** "Not now" on the notices above the list: each goes until it is read again. */
    fun putOffNotificationsNotice() = _state.update { it.copy(notificationsOff = null) }

    fun putOffBatteryNotice() = _state.update { it.copy(batteryNotice = false) }

    fun putOffCallLogOffer() = _state.update { it.copy(offerCallLog = false) }

    /** The share sheet closed without a choice. */
    fun dismissShareChoice() = _state.update { it.copy(shareChoice = null) }

    // calls tab:
    /** The calls tab's search text. */
    fun setCallsQuery(query: String) = _state.update { it.copy(callsNarrowing = it.callsNarrowing.copy(query = query)) }

    /** A chip on the calls tab switches its narrowing on or off; closing the search clears its text. */
    fun tapCallsChip(chip: ListChip) = _state.update {
        val n = it.callsNarrowing
        it.copy(
            callsNarrowing = when (chip.kind) {
                ChipKind.FAVORITES -> n.copy(favorites = !n.favorites)
                ChipKind.KEPT -> n.copy(kept = !n.kept)
                ChipKind.MESSAGES -> n.copy(messages = !n.messages)
                ChipKind.NOT_RECORDED -> n.copy(notRecorded = !n.notRecorded)
                ChipKind.SEARCH -> n.copy(searchOpen = !n.searchOpen, query = if (n.searchOpen) "" else n.query)
                else -> n
            },
        )
    }

    /** The narrowing header's "show all": every call again. */
    fun showAllCalls() = _state.update { it.copy(callsNarrowing = CallsNarrowing()) }
    // setup:
    /** The finishing card's Try again: finishes the setup once more. */
    fun retryFinish() = recorder.retryFinish()

    /**
     * A setup card's choice: the second button's act, or [SetupChoice.DismissNotice], the first
     * button's, on the card of the step setup stands on. Each is stored, and setup moves on.
     */
    fun dispatch(choice: SetupChoice) {
        val step = _state.value.step
        when (choice) {
            SetupChoice.KeepPairingAlive ->
                actions.run(Action.KEEP_PAIRED) { SetKeepPaired(recorder, true).askKeepPaired() }
            SetupChoice.HideDebuggingNotification ->
                actions.run(Action.DEBUG_NOTIFICATION) { SetKeepPaired(recorder, true).applyDebugNotification() }
            SetupChoice.OpenBackgroundSettings -> {
                // Asked once: the start-up settings open, and setup moves on when the user is back.
                recorder.app.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit()
                    .putBoolean("setup_background_asked", true).apply()
                com.lormevan.jemrec.system.AutoStart.open(recorder.app)
            }
            SetupChoice.DismissNotice -> when (step) {
                com.lormevan.jemrec.setup.SetupStep.NEEDS_KEEP_PAIRED_CHOICE ->
                    actions.run(Action.KEEP_PAIRED) { SetKeepPaired(recorder, false).askKeepPaired() }
                com.lormevan.jemrec.setup.SetupStep.NEEDS_DEBUGGING_CHOICE ->
                    actions.run(Action.DEBUG_NOTIFICATION) { SetKeepPaired(recorder, false).applyDebugNotification() }
                com.lormevan.jemrec.setup.SetupStep.NEEDS_BACKGROUND_CHOICE ->
                    actions.run(Action.BACKGROUND_NOT_NOW) { RetryFinish(recorder).markBackgroundAsked() }
                else -> {}
            }
        }
    }
    // settings:
    /** Records every call, or asks first with a notification; the recorder is told. */
    fun setAutomatic(on: Boolean) {
        val app = getApplication<Application>()
        // The mode is saved through LastCallReport, not through the shared preferences used by
        // the other settings.
        LastCallReport.set(app, if (on) RecordingMode.AUTOMATIC else RecordingMode.ON_DEMAND)
        _state.update {
            it.copy(
                notificationsOff = NotificationHealth.notice(app, it.notificationSwitches),
                batteryNotice = BatteryHealth.notice(app, it.batteryRestricted),
                automatic = on,
            )
        }
        Thread({ settings.checkBattery() }, "jemrec-battery").start()
        actions.run(Action.TELL_RECORDER) { settings.tellRecorder() }
    }

    /** Shows each call when it ends; off takes down the after-call notices still shown, not the problem ones. */
    fun setAfterCallNotice(on: Boolean) {
        val app = getApplication<Application>()
        app.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit().putBoolean("after_call_notice", on).apply()
        if (!on) {
            val manager = app.getSystemService(NotificationManager::class.java)!!
            manager.activeNotifications
                .filter { it.id == 33 && it.notification.channelId != "jemrec.problem.v1" }
                .forEach { manager.cancel(it.id) }
        }
        _state.update { it.copy(afterCallNotice = on) }
    }

    /** Where recordings play; without an earpiece they play on the loudspeaker whatever is saved. */
    fun setPlayThrough(through: PlayThrough) {
        getApplication<Application>().getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit()
            .putString("play_through", through.name).apply()
        _state.update { it.copy(playThrough = through) }
        val ear = playback.ear
        ear.facts = ear.facts.copy(playThrough = if (!ear.earpiece) PlayThrough.LOUDSPEAKER else through)
        ear.follow(ear.ear.update(ear.facts, ear.clock()))
    }

    fun setBothEars(on: Boolean) {
        getApplication<Application>().getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit()
            .putBoolean("both_ears", on).apply()
        _state.update { it.copy(bothEars = on) }
    }

    /** The recording quality, sent to the recorder (Z). */
    fun setQuality(quality: RecordingQuality) {
        getApplication<Application>().getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit()
            .putString("recording_quality", quality.name).apply()
        _state.update { it.copy(quality = quality) }
        actions.run(Action.TELL_RECORDER) { SetQuality(settings).QualityWatcher() }
    }

    /** Phone calls in mono or stereo, sent to the recorder (f). */
    fun setMono(mono: Boolean) {
        getApplication<Application>().getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit()
            .putBoolean("recording_mono", mono).apply()
        _state.update { it.copy(mono = mono) }
        actions.run(Action.TELL_RECORDER) { SetQuality(settings).QualityChannelsWatcher() }
    }

    fun setFileNames(format: FileNames.Format) {
        getApplication<Application>().getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit()
            .putString("file_names", format.name).apply()
        _state.update { it.copy(fileNames = format) }
    }

    /** A folder picked for the recordings; nothing when the picker was left. */
    fun onFolderPicked(folder: Uri?) {
        if (folder == null) return
        actions.run(Action.FOLDER_CHOSEN) { AddRuleContact(settings, folder).addFolder() }
    }

    /** Recordings go to the standard Recordings folder again. */
    fun useDefaultFolder() {
        actions.run(Action.DEFAULT_FOLDER) { UseDefaultFolder().folder(settings) }
    }

    /** Names messenger callers from their apps' call notifications. */
    fun setVoipNames(on: Boolean) {
        actions.run(Action.MESSENGER_NAMES) { SetVoipNames(on, settings).VoipNamesSync() }
    }

    /** Follows [app]'s calls or not; the recorder is told (V). */
    fun setVoipApp(app: VoipApps.App, on: Boolean) {
        val context = getApplication<Application>()
        val chosen = VoipApps.enabled(context).let { if (on) it + app.pkg else it - app.pkg }
        context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit().putStringSet("voip_apps", chosen).apply()
        _state.update { it.copy(voipEnabled = VoipApps.enabled(context)) }
        actions.run(Action.TELL_RECORDER) { SetQuality(settings).setVoipApps() }
    }

    fun openMessengers() = showScreen(Screen.CHAT_HEADS)

    fun setScreen(screen: Screen) = showScreen(screen)

    /** The floating call button; the recorder sets whether JemRec may draw over other apps (M). */
    fun setCallButton(on: Boolean) {
        getApplication<Application>().getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit()
            .putBoolean("call_button", on).apply()
        _state.update { it.copy(callButton = on) }
        val flip = ++settings.flips
        actions.run(Action.TELL_RECORDER) { SetCallButton(settings, flip).setCallButton() }
    }

    /** Keeps JemRec's pairing past Android's limit, or gives that back (J). */
    fun setKeepPaired(keep: Boolean) {
        actions.run(Action.KEEP_PAIRED) { SetKeepPaired(recorder, keep).askKeepPaired() }
    }

    /** Clears Android's debugging notification, which needs notification access. */
    fun setHideDebugNotification(hide: Boolean) {
        actions.run(Action.DEBUG_NOTIFICATION) { SetKeepPaired(recorder, hide).applyDebugNotification() }
    }

    /** Opens debugging port 5555 so JemRec can start with no Wi-Fi, or closes it again. */
    fun setStartWithoutWifi(on: Boolean) {
        getApplication<Application>().getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit()
            .putBoolean("start_without_wifi", on).apply()
        _state.update { it.copy(startWithoutWifi = on) }
        // The setting is saved and shown first, then applied to the recorder.
        viewModelScope.launch { recorder.reviveForThePort() }
    }

    fun startRecorder() {
        actions.run(Action.START_RECORDER) { RetryFinish(recorder).startRecorder() }
    }

    /** Asks before everything is set up again. */
    fun askReset() = _state.update { it.copy(confirmingReset = true) }

    /** Sets JemRec up again from the first step; the recordings are kept. */
    fun resetAll() {
        _state.update { it.copy(confirmingReset = false) }
        actions.run(Action.START_FRESH) {
            RetryFinish(recorder).resetSetup()
            recorder.checkSetup()
        }
    }

    /** Whose calls are kept: all contacts, all but the chosen, only the chosen, or none. */
    fun setRuleContacts(contacts: CallRules.Contacts) {
        getApplication<Application>().getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit()
            .putString("rules_contacts", contacts.name).apply()
        _state.update { it.copy(ruleContacts = contacts) }
    }

    /** Keeps the calls of numbers not in the contacts, hidden numbers included, or not. */
    fun setRuleOtherNumbers(on: Boolean) {
        getApplication<Application>().getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit()
            .putBoolean("rules_other_numbers", on).apply()
        _state.update { it.copy(ruleOtherNumbers = on) }
    }

    /** Takes a chosen contact off the rules. */
    fun removeRuleContact(chosen: CallRules.Chosen) {
        val app = getApplication<Application>()
        actions.run(Action.RULE_CONTACT_REMOVED) {
            withContext(Dispatchers.IO) {
                // The read of the chosen keys and the write without the key happen under one lock.
                synchronized(AfterCall) {
                    app.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit()
                        .putStringSet("rules_chosen", AfterCall.chosenKeys(app) - chosen.key).apply()
                }
            }
            reading.now()
        }
    }

    /** This phone and how its last call was recorded, put on the clipboard. */
    fun copyReport() {
        actions.run(Action.COPY_REPORT) { CopyCallReport(getApplication()).run() }
    }
}

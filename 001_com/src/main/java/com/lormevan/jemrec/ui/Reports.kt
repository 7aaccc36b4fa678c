/*
 * Builds the app's whole Compose layout on top of MainViewModel. MainScreen collects the model's
 * state and ties lifecycle events, deep links, delete consent and a finished reset to it, then
 * hands the state to AppScaffold. AppScaffold creates the activity launchers, permission requests,
 * back handling, snackbar host and composition locals, and AppScaffoldBody picks what to show from
 * state.screen and state.homeTab. Headers and settings bars choose a variant from LocalLook. The
 * home and calls screens filter their rows, group them by day and key them, with notice cards
 * above the list. A few helpers at the end read device hardware, the app version and the
 * clipboard.
 */
package com.lormevan.jemrec.ui

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.PowerManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lormevan.jemrec.DeepLink
import com.lormevan.jemrec.calls.NotificationHealth
import com.lormevan.jemrec.recordings.FileNames
import com.lormevan.jemrec.recordings.Recording
import com.lormevan.jemrec.setup.SetupStep
import com.lormevan.jemrec.ui.CallerColoursKt.LocalCallerColours
import com.lormevan.jemrec.ui.TurnOnNotificationsKt.LocalTurnOnNotifications
import com.lormevan.jemrec.ui.theme.LocalLook
import com.lormevan.jemrec.ui.theme.Look
import com.lormevan.jemrec.ui.theme.LookFonts
import com.lormevan.jemrec.ui.theme.deckColors
import com.lormevan.jemrec.ui.theme.memoColors
import com.lormevan.jemrec.ui.theme.multitrackColors
import java.util.Calendar
import java.util.Locale

/** The top of the app: the home header, or a settings screen's bar with its title. */
@Composable
internal fun AppHeader(
    state: UiState,
    model: MainViewModel,
    trailing: (@Composable () -> Unit)? = null,
) {
    // Read here rather than inside onBack, because a composition local can only be read during
    // composition; the back lambda only uses the captured value.
    val haptics = LocalHapticFeedback.current
    // Home has its own header and returns early. Every other screen gets the shared settings bar
    // with a title and a back key.
    if (state.screen == Screen.HOME) {
        // The answering state is collected only on the home branch, so other screens do not
        // subscribe to it. Only its enabled flag reaches the header.
        val answering = model.answer.state.collectAsStateWithLifecycle().value.enabled
        HomeHeader(state, model, answering, trailing)
        return
    }
    SettingsBar(
        title =
            when (state.screen) {
                // Screens not listed here, such as SETTINGS and DAY, fall through to the else
                // branch and are titled "Settings".
                Screen.RECORDING_RULES -> "Whose calls to keep"
                Screen.CHAT_HEADS -> "Messenger calls"
                Screen.DIAGNOSTICS -> "Diagnostics"
                Screen.TRASH -> "Recently deleted"
                Screen.ANSWERING_MACHINE -> "Answering machine"
                Screen.THEME -> "Theme"
                Screen.AWAY_FROM_WIFI -> "When JemRec is off"
                else -> "Settings"
            },
        busy = state.busy,
        onBack = {
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            model.back()
        },
    )
}

/** The root of the app's layout: its launchers, effects and the locals every screen reads. */
@Composable
internal fun AppScaffold(state: UiState, model: MainViewModel) {
    val screen = state.screen
    // The call-log request: its outcome goes to model.onPermissionResult. onGrant is the action
    // passed down to the "Allow" buttons on the home and calls screens.
    val permission = rememberPermissionRequest(onResult = { model.onPermissionResult(it) })
    val onGrant = { permission.start(Manifest.permission.READ_CALL_LOG) }
    // A general launcher for activities whose result the model wants. Every result, whichever
    // intent started it, goes back through model.onActivityResult.
    val launcher =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.StartActivityForResult(),
            onResult = { model.onActivityResult(it) },
        )
    val launchIntent = { intent: Intent -> launcher.launch(intent) }
    // Keyed on the model, so start gets the launch lambda once for each model instance rather than
    // on every recomposition.
    LaunchedEffect(model) { model.start(launchIntent) }
    // Lets the user pick a contact for the recording rules screen. The picked contact goes to
    // model.onAutoContact, and the launch takes no input (null).
    val pickAutoContact =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.PickContact(),
            onResult = { model.onAutoContact(it) },
        )
    val onSetAutoContact = { pickAutoContact.launch(null) }
    // The confirmation is shown for as long as the state asks for it. Both buttons only report
    // back to the model, which decides what happens to askingToTurnOff.
    if (state.askingToTurnOff) {
        TurnOffAwayFromWifiDialog(
            onConfirm = { model.confirmTurnOff() },
            onCancel = { model.cancelTurnOff() },
        )
    }
    // Setup is finished only at the READY step. Until then there is no header and no back
    // handling, and the setup content fills the screen.
    val greeted = state.step == SetupStep.READY
    // Runs again whenever the reveal target or the setup step changes, passing the model the state
    // snapshot from that composition.
    LaunchedEffect(state.reveal, state.step) { model.reveal(state, greeted) }
    // Any screen other than HOME counts as a settings screen here, DAY included, so back leaves it
    // through model.back.
    val onSettings = greeted && screen != Screen.HOME
    val showingTrashBar = greeted && screen == Screen.TRASH
    val showingDiagnosticsBar = greeted && screen == Screen.DIAGNOSTICS
    // A selection counts only on home, so back clears it there before anything else happens.
    val selectingOnHome = greeted && !onSettings && state.selecting
    // Back first leaves a selection, then a settings screen.
    BackHandler(enabled = selectingOnHome || onSettings) {
        if (selectingOnHome) model.clearSelection() else model.back()
    }
    // Remembered so that one host lives across recompositions. The model gets it once, through the
    // Unit-keyed effect on the next line.
    val snackbar = remember { SnackbarHostState() }
    LaunchedEffect(Unit) { model.snackbar(snackbar) }
    val density = LocalDensity.current
    val windowSize =
        with(density) {
            // containerSize is in pixels; dividing by density gives dp, so the thresholds below
            // are density-independent.
            val window = LocalWindowInfo.current.containerSize
            DpSize(window.width.toDp(), window.height.toDp())
        }
    // A phone on its side: wider than tall, and under 480dp high.
    val shortLandscape =
        greeted &&
            !onSettings &&
            run {
                // toInt drops the fraction. For example, 800 x 360 dp gives 360 < 480 and 800 >
                // 360, so shortLandscape is true; 360 x 800 dp gives false.
                val wide = windowSize.width.value.toInt()
                val high = windowSize.height.value.toInt()
                high < 480 && wide > high
            }
    val context = LocalContext.current
    // A second request, for notifications. Its onDenied does nothing, so only the result reaches
    // the model.
    val notificationsPermission =
        rememberPermissionRequest(
            onDenied = {},
            onResult = { model.onNotificationsPermission(it) },
        )
    // rememberUpdatedState lets the remembered lambda below read the current value without being
    // rebuilt. A null notificationsOff is treated as ALL.
    val off by rememberUpdatedState(state.notificationsOff ?: NotificationHealth.Off.ALL)
    // Rebuilt only when the permission request object changes. The context is captured when the
    // lambda is built, and the off value is read when it runs.
    val turnOnNotifications =
        remember(notificationsPermission) {
            { model.turnOnNotifications(context, notificationsPermission, off) }
        }
    // Every screen below can read the caller colours and the turn-on action without having them
    // passed through each call.
    CompositionLocalProvider(
        LocalCallerColours provides state.callerColours,
        LocalTurnOnNotifications provides turnOnNotifications,
    ) {
        // The scaffold's body is split out. It gets the values worked out above, so this function
        // keeps only the launchers, effects and locals.
        AppScaffoldBody(
            state = state,
            greeted = greeted,
            shortLandscape = shortLandscape,
            model = model,
            snackbar = snackbar,
            showingDiagnosticsBar = showingDiagnosticsBar,
            onSettings = onSettings,
            showingTrashBar = showingTrashBar,
            onGrant = onGrant,
            launchIntent = launchIntent,
            windowSize = windowSize,
            onSetAutoContact = onSetAutoContact,
        )
    }
}

/**
 * Under the header, the screen the state names: until setup is done its steps, then home (the
 * recordings or the calls tab) or the settings screen shown, with the snackbar over it.
 */
@Composable
internal fun AppScaffoldBody(
    state: UiState,
    greeted: Boolean,
    shortLandscape: Boolean,
    model: MainViewModel,
    snackbar: SnackbarHostState,
    showingDiagnosticsBar: Boolean,
    onSettings: Boolean,
    showingTrashBar: Boolean,
    onGrant: () -> Unit,
    launchIntent: (Intent) -> Unit,
    windowSize: DpSize,
    onSetAutoContact: () -> Unit,
) {
    // Each tab keeps its own scroll position across tab changes.
    val recordingsList = rememberLazyListState()
    // Remembered outside the when that switches tabs. If they were remembered inside, they would
    // be recreated each time a tab came back.
    val callsList = rememberLazyListState()
    // The zero content insets mean the Scaffold pads its content only for its own bars. The bars
    // themselves apply barInsets.
    Scaffold(
        topBar = { if (greeted) AppHeader(state, model) },
        snackbarHost = { SnackbarHost(snackbar) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        val modifier = Modifier.padding(padding)
        // Content beside the header rather than under it: a phone on its side.
        val contentSide = shortLandscape
        // Before setup is finished, ScreenContent with 4 fills the body. ScreenContent returns a
        // composable lambda, which the trailing () calls at once.
        if (!greeted) {
            ScreenContent(state, model, modifier, 4)()
            return@Scaffold
        }
        // Each screen is one branch. A new Screen value needs a branch here and, unless "Settings"
        // fits, a title in AppHeader.
        when (state.screen) {
            // DAY shares home's content and tab choice; only AppHeader and the back handling treat
            // it as a settings screen.
            Screen.HOME, Screen.DAY -> {
                when (state.homeTab) {
                    HomeTab.RECORDINGS ->
                        HomeScreen(state, model, onGrant, recordingsList, modifier, { model.play(it) }, contentSide)
                    HomeTab.CALLS -> CallsScreen(state, model, onGrant, callsList, modifier, contentSide)
                }
                // A row's Share, on either tab: the choice, then the conversion under way.
                ShareSheets(state, model)
            }
            // ThemeScreen takes no modifier, so the Box applies the Scaffold's padding around it.
            Screen.THEME -> Box(modifier) { ThemeScreen(model) }
            // The same ScreenContent lambda serves several screens, chosen only by the number
            // passed; each number is paired with its screen in this when.
            Screen.TRASH -> ScreenContent(state, model, modifier, 0)()
            Screen.ANSWERING_MACHINE -> ScreenContent(state, model, modifier, 1)()
            Screen.CHAT_HEADS -> ScreenContent(state, model, modifier, 2)()
            Screen.DIAGNOSTICS -> ScreenContent(state, model, modifier, 3)()
            Screen.AWAY_FROM_WIFI -> ScreenContent(state, model, modifier, 5)()
            Screen.SETTINGS -> SettingsScreen(state, model, modifier)
            Screen.RECORDING_RULES -> WhoseCallsScreen(state, model, modifier, onSetAutoContact)
        }
    }
}

/** Warns that a Restricted battery setting keeps JemRec from running in the background. */
@Composable
internal fun BatteryRestrictedCard(
    filesAllowed: Boolean,
    known: Boolean,
    onDetails: () -> Unit,
    onNotNow: () -> Unit,
) {
    // The body's middle clause comes from two flags, so four sentences are possible: with files
    // allowed, killed or notTold; without, the two "saved only when you open it" variants.
    val killed = "no call can be asked about, so none is recorded"
    val notTold = "calls it cannot ask about are not recorded"
    // "Not now" is offered only when filesAllowed is false. With files allowed, the card has only
    // its App info action.
    NoticeCard(
        title = "Battery use is Restricted",
        body =
            "Android does not let a Restricted app run in the background: a recorder that stops may " +
                "stay stopped until you open JemRec, missing calls meanwhile, and " +
                (
                    if (filesAllowed) {
                        // For example, filesAllowed true and known false pick notTold.
                        if (known) killed else notTold
                    } else {
                        if (known) "every call is saved only when you open it" else "some calls are saved only when you open it"
                    }
                ) +
                ". Allow its background use on App info's battery page.",
        action = "Open App info",
        onAction = onDetails,
        onNotNow = if (!filesAllowed) onNotNow else null,
    )
}

/** The call log, once JemRec can read it; until then, a card asking for it. */
@Composable
internal fun CallsScreen(
    state: UiState,
    model: MainViewModel,
    onGrant: () -> Unit,
    list: LazyListState,
    modifier: Modifier,
    contentSide: Boolean,
) {
    val haptics = LocalHapticFeedback.current
    val canReadCallLog = state.canReadCallLog
    // Not loaded yet: a blank rather than the request for a call log that can already be read.
    if (state.listUnread && canReadCallLog) {
        // Fills the space, so the screen stays blank rather than flashing the permission card
        // before the list arrives.
        Box(modifier.fillMaxSize())
        return
    }
    // Without call-log access the card is all there is. "Allow" runs onGrant, which AppScaffold
    // wires to the READ_CALL_LOG request.
    if (!canReadCallLog) {
        Column(
            modifier = modifier.fillMaxSize().padding(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Card {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Let JemRec read your call log", style = MaterialTheme.typography.titleMedium)
                    TextButton(
                        onClick = {
                            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            onGrant()
                        },
                    ) {
                        Text("Allow")
                    }
                }
            }
        }
        return
    }

    val rows = state.calls
    // LocalNow is a clock function rather than a value, so LookPreview can supply an invented
    // time.
    val now = LocalNow.current
    // The day, as year * 1000 + day of year: the lists below regroup when it changes.
    val today =
        Calendar.getInstance().run {
            // Day of year is below 1000, so two different days never give the same number: day 40
            // of year Y gives Y * 1000 + 40. It is only a remember key; the grouping still calls
            // now() itself.
            timeInMillis = now()
            get(Calendar.YEAR) * 1000 + get(Calendar.DAY_OF_YEAR)
        }
    val narrowing = state.callsNarrowing
    val visible =
        remember(rows, narrowing) {
            // A call stays if its chip facts answer every question from the active chips, and the
            // trimmed query is empty or found in its label (ignoring case) or its number. A call
            // with a null number can match only by label.
            val narrowed = narrowing.chipsOn().questions()
            val text = narrowing.query.trim()
            rows.filter { call ->
                call.chipFacts().answers(narrowed) &&
                    (
                        text.isEmpty() ||
                            call.label.contains(
                                text,
                                ignoreCase = true,
                            ) ||
                            (call.number?.contains(text) == true)
                    )
            }
        }
    // Regrouped when the visible rows change, or when today moves to a new day, so the day
    // headings stay correct after midnight.
    val groups =
        remember(visible, today) {
            // Calls at the same time with the same label get "#2", "#3"... so that every key is unique.
            val repeats = HashMap<String, Int>()
            visible
                .map { call ->
                    val key = "${call.at}-${call.label}"
                    // merge returns the running count for the key: 1 the first time, then 2, 3 and
                    // so on. Two calls at 1000 labelled "Home" get the keys "1000-Home" and
                    // "1000-Home#2".
                    val repeat = repeats.merge(key, 1, Int::plus)!!
                    KeyedCall(if (repeat != 1) "$key#$repeat" else key, call)
                }
                .byDay(now()) { it.call.at }
        }
    // The first row each recording appears in, by the recording's name.
    val rowOfRecording =
        remember(groups) {
            // putIfAbsent keeps the first key in group order, so a recording that shows in several
            // calls points to its earliest listed row.
            buildMap {
                for ((_, calls) in groups) {
                    for (keyed in calls) {
                        keyed.call.recording?.let { putIfAbsent(it.name, keyed.key) }
                    }
                }
            }
        }
    // The calls screen builds its narrowing controls with true; the home screen passes false.
    val narrowingUi = narrowingOf(state, model, true)
    val searchFocus = rememberSearchFocus(narrowingUi.searchOpen, contentSide)
    // derivedStateOf changes only when the list crosses its first item, not on every scroll pixel.
    val searchScrolled = remember(list) { derivedStateOf { list.firstVisibleItemIndex > 0 } }
    // Rows on the calls tab cannot be selected; selection belongs to the recordings list.
    CompositionLocalProvider(LocalRowsSelectable provides false) {
        CallsScreenBody(
            modifier = modifier,
            list = list,
            state = state,
            visible = visible,
            model = model,
            searchScrolled = searchScrolled,
            narrowingUi = narrowingUi,
            contentSide = contentSide,
            searchFocus = searchFocus,
            narrowing = narrowing,
            groups = groups,
            rowOfRecording = rowOfRecording,
        )
    }
}

/** The settings bar in the deck look: a key to go back and the title on an LCD. */
@Composable
internal fun DeckBar(title: String, busy: Boolean, onBack: () -> Unit) {
    // The deck palette feeds the bar face, the back key, the LCD and its text.
    val colors = deckColors()
    // The glow becomes the LCD text's shadow, through the TextStyle below.
    val glow = deckGlow(colors)
    Row(
        modifier =
            Modifier
                .testTag("settings-bar")
                .fillMaxWidth()
                .deckFace(colors, false)
                .windowInsetsPadding(barInsets)
                .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 48 dp keeps the back key a full-size touch target, drawn as a deck key.
        val keyShape = RoundedCornerShape(10.dp)
        Box(
            modifier =
                Modifier
                    .size(48.dp)
                    .deckKey(colors, false, keyShape)
                    .clickable(role = Role.Button, onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = colors.keyOffInk)
        }
        // The LCD is clipped to its shape before the background and border are drawn, so all three
        // share the same corners.
        val lcdShape = RoundedCornerShape(8.dp)
        Row(
            modifier =
                Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .clip(lcdShape)
                    .background(colors.lcd)
                    .border(2.dp, colors.bezel, lcdShape)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Locale.ROOT keeps the uppercasing the same on every device language. The semantics
            // give screen readers the title as written, not the uppercased text.
            Text(
                text = title.uppercase(Locale.ROOT),
                modifier = Modifier.weight(1f).clearAndSetSemantics { contentDescription = title },
                color = colors.ink,
                autoSize = oneLineAutoSize(12.dp, 21.sp),
                fontWeight = FontWeight.Black,
                fontFamily = LookFonts.lcd,
                softWrap = false,
                maxLines = 1,
                style = TextStyle(shadow = glow),
            )
            // A fixed-width slot is always laid out, so the title does not change width when the
            // busy animation appears or goes.
            Box(Modifier.width(52.dp)) {
                if (busy) {
                    SegmentChase(colors.ink, count = 6)
                }
            }
        }
    }
}

/** Tells that the chosen recordings folder can no longer be reached. */
@Composable
internal fun FolderLostCard(state: UiState, onChooseAgain: () -> Unit, onUseStandard: () -> Unit) {
    // The extra sentence applies only when file names use the FOLDER format.
    val honor =
        if (state.fileNames == FileNames.Format.FOLDER) {
            " Honor's Phone app plays only recordings in Sounds/CallRecord."
        } else {
            ""
        }
    val folder = state.folder
    // When state.folder is the fallback phrase itself, it is not said twice. For a folder named
    // "Calls" the text reads "Calls, the folder you chose".
    val where = if (folder != "the folder you chose") "$folder, the folder you chose" else "the folder you chose"
    // Here the card's second button is "Use the standard folder", and both buttons are disabled
    // while the model is busy.
    NoticeCard(
        title = "Your recordings folder cannot be reached",
        body =
            "JemRec can no longer reach $where - moved, deleted, its drive taken out, or its access taken back. " +
                "New recordings go to the standard Recordings folder until you choose it again, and the ones in it " +
                "do not show here." + honor,
        action = "Choose again",
        onAction = onChooseAgain,
        onNotNow = onUseStandard,
        notNow = "Use the standard folder",
        enabled = !state.busy,
    )
}

/** The home screen's header, in the chosen look. */
@Composable
internal fun HomeHeader(
    state: UiState,
    model: MainViewModel,
    answering: Boolean,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The when covers every Look, so a new Look does not compile until it has a header here.
    when (LocalLook.current) {
        Look.MEMO -> MemoHeader(state, model, answering, trailing)
        Look.DECK -> DeckHeader(state, model, answering, trailing)
        Look.MULTITRACK -> MultitrackHeader(state, model, answering, trailing)
    }
}

/** The recordings list, with the notices above it. */
@Composable
internal fun HomeScreen(
    state: UiState,
    model: MainViewModel,
    onGrant: () -> Unit,
    list: LazyListState,
    modifier: Modifier,
    onOpen: (Recording) -> Unit,
    contentSide: Boolean,
) {
    val haptics = LocalHapticFeedback.current
    val focusManager = LocalFocusManager.current
    val recordingsNarrowing = state.recordingsNarrowing
    val narrowing = narrowingOf(state, model, false)
    val searchFocus = rememberSearchFocus(narrowing.searchOpen, contentSide)
    // Entering selection mode clears focus, so a focused search field lets go while rows are being
    // picked.
    LaunchedEffect(state.selecting) {
        if (state.selecting) focusManager.clearFocus()
    }
    if (state.confirmingDeleteSelected) {
        // The dialog's wording follows the count: one recording gets singular text, any other
        // count plural.
        val count = state.selected.size
        // Dismissing the dialog by tapping outside it cancels, the same as the Cancel button.
        // Delete gives a long-press haptic before asking the model.
        AlertDialog(
            onDismissRequest = model::cancelDeleteSelected,
            confirmButton = {
                TextButton(
                    onClick = {
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        model.deleteSelected()
                    },
                ) {
                    Text("Delete")
                }
            },
            dismissButton = {
                TextButton(onClick = { model.cancelDeleteSelected() }) { Text("Cancel") }
            },
            title = { Text(if (count == 1) "Delete this recording?" else "Delete $count recordings?") },
            text = { Text(if (count == 1) "It moves to Recently deleted." else "They move to Recently deleted.") },
        )
    }
    // Files permission, for this screen's notices; its result goes to model.onFilesPermission.
    val permission = rememberPermissionRequest(onResult = { model.onFilesPermission(it) })
    val turnOnNotifications = LocalTurnOnNotifications.current
    val now = LocalNow.current
    // The day, as year * 1000 + day of year: the lists below regroup when it changes.
    val today =
        Calendar.getInstance().run {
            timeInMillis = now()
            get(Calendar.YEAR) * 1000 + get(Calendar.DAY_OF_YEAR)
        }
    val recordings = state.recordings
    // Three stages: filtered is every match, shown is its first visibleCount, days groups shown.
    // dayCounts counts filtered, so a day's total includes rows not yet loaded.
    val filtered = remember(recordings, recordingsNarrowing) { filterRecordings(recordings, recordingsNarrowing) }
    val shown = remember(filtered, state.visibleCount) { filtered.take(state.visibleCount) }
    val days = remember(shown, today) { shown.byDay(now()) { it.startedAtMillis } }
    val dayCounts =
        remember(filtered, today) {
            filtered.groupingBy { dayOf(now(), it.startedAtMillis) }.eachCount()
        }
    // True once the list cannot scroll further. The effect below runs again on any change to its
    // keys and asks for more only while filtered holds more than are shown. For example, 120
    // filtered with 50 visible calls showMore at the bottom.
    val nearEnd = remember(list) { derivedStateOf { !list.canScrollForward } }
    LaunchedEffect(nearEnd.value, filtered.size, state.visibleCount) {
        if (nearEnd.value && filtered.size > state.visibleCount) model.showMore()
    }
    val scrolled = remember(list) { derivedStateOf { list.firstVisibleItemIndex > 0 } }
    // The call-log offer appears only once there are recordings.
    val offerCallLog = state.offerCallLog && recordings.isNotEmpty()
    val selectTip = !state.selectHintSeen && !state.selecting && !state.listUnread
    val batteryNotice = state.batteryNotice && state.enabled
    val notificationsOff = if (state.enabled) state.notificationsOff else null
    // The number of notice cards shown above the rows. For example, battery plus folder lost gives
    // 2, which rowIndexOf uses to skip past them.
    val notices = listOf(notificationsOff != null, batteryNotice, state.folderLost, offerCallLog).count { it }
    // rememberUpdatedState lets the reveal effect use the current days, notices and tip without
    // restarting when they change.
    val rowIndex by rememberUpdatedState({ name: String -> rowIndexOf(name, notices, selectTip, days) })
    val reveal = state.reveal
    // Restarts only when reveal changes. It scrolls to the recording's row, then tells the model
    // that the reveal is done.
    LaunchedEffect(reveal) {
        if (reveal != null) {
            list.animateScrollToItem(rowIndex(reveal))
            model.onRevealed(reveal)
        }
    }
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = list,
        contentPadding = PaddingValues(bottom = 16.dp),
    ) {
        // homeItems adds the notices, tip, day headings and rows to the lazy list, in the order
        // rowIndexOf counts them.
        homeItems(
            notificationsOff = notificationsOff,
            batteryNotice = batteryNotice,
            state = state,
            offerCallLog = offerCallLog,
            shown = shown,
            selectTip = selectTip,
            days = days,
            turnOnNotifications = turnOnNotifications,
            model = model,
            onOpen = onOpen,
            onGrant = onGrant,
            filtered = filtered,
            narrowing = narrowing,
            contentSide = contentSide,
            searchFocus = searchFocus,
            scrolled = scrolled,
            haptics = haptics,
            permission = permission,
            recordingsNarrowing = recordingsNarrowing,
            dayCounts = dayCounts,
        )
    }
}

/** A shrunken, untouchable picture of the home screen in the current look. */
@Composable
internal fun LookPreview(model: MainViewModel, modifier: Modifier) {
    val density = LocalDensity.current
    val container = LocalWindowInfo.current.containerSize
    // The preview is scaled from the real window's width, in dp.
    val screenWidth = with(density) { container.width.toDp() }
    // The height is 16:9 of the width, capped at the window's height. A 360 dp wide window gives
    // 640 dp, unless the window is shorter.
    val screenHeight = (screenWidth * 16f / 9f).coerceAtMost(with(density) { container.height.toDp() })
    val shape = RoundedCornerShape(20.dp)
    // Remembered, so the invented recordings and clock stay the same across recompositions.
    val home = remember { InventedHome() }
    // Drawn at 60% size. Empty semantics hide it from screen readers, and the focus settings keep
    // keyboard focus out of it.
    Box(
        modifier
            .size(screenWidth * 0.6f, screenHeight * 0.6f)
            .clip(shape)
            .clearAndSetSemantics {}
            .focusProperties { canFocus = false }
            .focusGroup(),
    ) {
        CompositionLocalProvider(
            LocalDensity provides Density(density.density, fontScale = 1f),
            LocalNow provides { home.now },
            LocalInventedLevels provides { recording: Recording -> inventedLevels(recording) },
        ) {
            PreviewedHome(screenWidth, screenHeight, home, model)
        }
        // Placed after the preview, so it sits on top. It consumes pointer events in the Initial
        // pass, before the preview's own handlers see them.
        Box(
            Modifier
                .matchParentSize()
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape)
                .pointerInput(Unit) {
                    // The preview is only a picture: it takes every touch for itself.
                    awaitPointerEventScope {
                        while (true) {
                            awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
                        }
                    }
                },
        )
    }
}

/** The app's one screen: ties the view model to the lifecycle, then lays out [AppScaffold]. */
@Composable
internal fun MainScreen(model: MainViewModel = viewModel()) {
    // State, not its value, is held here: the effects below read state.value, so they see the
    // latest snapshot.
    val state = model.state.collectAsStateWithLifecycle()
    // model.onResume runs on every resume; pausing needs no cleanup.
    LifecycleResumeEffect(Unit) {
        model.onResume()
        onPauseOrDispose {}
    }
    // Stop and start are reported separately from resume, so the model gets both pairs of events.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) { model.onStop() }
    LifecycleEventEffect(Lifecycle.Event.ON_START) { model.onStart() }
    val activity = LocalActivity.current
    // The activity itself is passed on resume; LocalActivity may give null.
    LifecycleResumeEffect(Unit) {
        model.onActivityResumed(activity)
        onPauseOrDispose {}
    }
    // Watching recordings runs as long as this screen is composed, and stops when it leaves.
    LaunchedEffect(Unit) { model.watchRecordings() }
    val link by DeepLink.pending.collectAsStateWithLifecycle()
    // Only a non-null link opens, once: it is taken off the pending slot before it opens.
    LaunchedEffect(link) {
        link?.let {
            // The slot is cleared before the link is opened, so a later recomposition or restart
            // does not open it a second time.
            DeepLink._pending.value = null
            model.open(it)
        }
    }
    LaunchedEffect(Unit) { model.watchCalls() }
    // Registration uses the application context and is paired with unregister when the screen is
    // disposed, so the two always match.
    val app = LocalContext.current.applicationContext
    DisposableEffect(Unit) {
        model.register(app)
        onDispose { model.unregister(app) }
    }
    // Delete consent comes as an IntentSender from the state. Its result goes to
    // model.onDeleteConsent.
    val deleteLauncher =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.StartIntentSenderForResult(),
            onResult = { model.onDeleteConsent(it) },
        )
    // Launches each time deleteConsent changes to a non-null value.
    LaunchedEffect(state.value.deleteConsent) {
        state.value.deleteConsent?.let { deleteLauncher.launch(IntentSenderRequest.Builder(it).build()) }
    }
    // The comparison with true is needed because resetDone is nullable. A finished reset recreates
    // the activity.
    LaunchedEffect(state.value.resetDone) {
        if (state.value.resetDone == true) activity?.recreate()
    }
    // Only the state's current value reaches the layout below.
    AppScaffold(state.value, model)
}

/** The settings bar in the memo look. */
@Composable
internal fun MemoBar(title: String, busy: Boolean, onBack: () -> Unit) {
    // The memo look uses its own band colours for the bar, with Material colours for the icon and
    // text.
    val colors = memoColors()
    val scheme = MaterialTheme.colorScheme
    Row(
        modifier =
            Modifier
                .testTag("settings-bar")
                .fillMaxWidth()
                .memoBand(colors, false)
                .windowInsetsPadding(barInsets)
                .padding(start = 8.dp, top = 8.dp, end = 16.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = scheme.onSurface)
        }
        // Shrinks from 22 sp down to 15 dp's worth of sp, so long titles stay on one line.
        Text(
            text = title,
            modifier = Modifier.weight(1f).clearAndSetSemantics { contentDescription = title },
            color = scheme.onSurface,
            autoSize = oneLineAutoSize(15.dp, 22.sp),
            fontWeight = FontWeight.Medium,
            softWrap = false,
            maxLines = 1,
            style = MaterialTheme.typography.titleLarge,
        )
        // A fixed 24 dp slot, so the title keeps its width whether or not the spinner shows.
        Box(Modifier.size(24.dp)) {
            if (busy) {
                CircularProgressIndicator(Modifier.fillMaxSize(), color = scheme.primary, strokeWidth = 2.5.dp)
            }
        }
    }
}

/** The settings bar in the multitrack look. */
@Composable
internal fun MultitrackBar(title: String, busy: Boolean, onBack: () -> Unit) {
    // The multitrack palette gives the panel, the text and both LED colours.
    val colors = multitrackColors()
    Row(
        modifier =
            Modifier
                .testTag("settings-bar")
                .fillMaxWidth()
                .multitrackPanel(colors, false)
                .windowInsetsPadding(barInsets)
                .heightIn(min = 64.dp)
                .padding(start = 4.dp, end = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = colors.text)
        }
        // Uppercased with Locale.ROOT and spaced out in the mono font; screen readers still get
        // the title as written.
        Text(
            text = title.uppercase(Locale.ROOT),
            modifier = Modifier.weight(1f).clearAndSetSemantics { contentDescription = title },
            color = colors.text,
            autoSize = oneLineAutoSize(12.dp, 18.sp),
            fontWeight = FontWeight.Bold,
            fontFamily = LookFonts.mono,
            letterSpacing = 0.08.em,
            softWrap = false,
            maxLines = 1,
        )
        // A fixed width holds the LED scan's place, so the title does not shift when it appears.
        Box(Modifier.width(51.dp)) {
            if (busy) {
                LedScan(colors.ledOn, colors.ledOff, count = 6)
            }
        }
    }
}

/** A card above the list: a title, what is wrong, an action, and optionally a way to put it off. */
@Composable
internal fun NoticeCard(
    title: String,
    body: String,
    action: String,
    onAction: () -> Unit,
    onNotNow: (() -> Unit)?,
    modifier: Modifier = Modifier,
    notNow: String = "Not now",
    enabled: Boolean = true,
) {
    val haptics = LocalHapticFeedback.current
    // The horizontal and top and bottom padding are applied after the caller's modifier, so every
    // notice keeps the same spacing.
    Card(modifier.padding(horizontal = 16.dp).padding(top = 16.dp, bottom = 16.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(body, style = MaterialTheme.typography.bodyMedium)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // A card without onNotNow shows only its action button.
                if (onNotNow != null) {
                    TextButton(
                        onClick = {
                            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            onNotNow()
                        },
                        enabled = enabled,
                    ) {
                        Text(notNow)
                    }
                }
                // Arrangement.End puts this action at the right, after "Not now" when that is
                // shown.
                TextButton(
                    onClick = {
                        haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        onAction()
                    },
                    enabled = enabled,
                ) {
                    Text(action)
                }
            }
        }
    }
}

/** Tells which of JemRec's notifications are off, and what that costs. */
@Composable
internal fun NotificationsOffCard(
    off: NotificationHealth.Off,
    askFirst: Boolean,
    onTurnOn: () -> Unit,
    onNotNow: () -> Unit,
) {
    // Each Off value picks a title and body. Any value not named in a branch gets the "Ask first
    // cannot ask" text.
    val (title, body) =
        when (off) {
            NotificationHealth.Off.ALL ->
                "Notifications are off" to
                    if (askFirst) {
                        "Ask first asks whether to record each call in a notification, so while JemRec's notifications are off, no call is recorded. Nor can it tell you when something stops it recording."
                    } else {
                        "JemRec still records your calls, but cannot tell you anything: not that a call was recorded, and not when something stops it recording."
                    }
            NotificationHealth.Off.ASK_FIRST_QUIET ->
                "Ask first's question will not pop up" to
                    "\"Record this call?\" is set not to pop up in Android's settings, so during a call it waits in the notification shade, easy to miss - and a call it is not answered for is not recorded."
            NotificationHealth.Off.ASK_FIRST_BRIEF ->
                "Ask first's question will not stay up" to
                    "JemRec's full-screen notifications are off in Android's settings, so during a call \"Record this call?\" stays on screen for a minute rather than until you answer it, then waits in the notification shade, easy to miss."
            NotificationHealth.Off.PROBLEMS ->
                "Problem alerts are off" to
                    "If a call goes unrecorded, or something stops JemRec recording, it cannot tell you: its \"Recording problems\" notifications are off in Android's settings."
            else ->
                "Ask first cannot ask" to
                    "Its question, \"Record this call?\", comes as a notification, and that notification is off in Android's settings - so no call is being recorded."
        }
    // Only a notice that leaves recording working can be put off.
    val canPutOff =
        off == NotificationHealth.Off.PROBLEMS ||
            off == NotificationHealth.Off.ASK_FIRST_QUIET ||
            off == NotificationHealth.Off.ASK_FIRST_BRIEF ||
            (off == NotificationHealth.Off.ALL && !askFirst)
    // The action is always "Turn on". "Not now" is passed only when canPutOff allows it.
    NoticeCard(
        title = title,
        body = body,
        action = "Turn on",
        onAction = onTurnOn,
        onNotNow = if (canPutOff) onNotNow else null,
    )
}

/** Teaches how to select recordings. */
@Composable
internal fun SelectTip(onDismiss: () -> Unit) {
    // The tip spans the width with side and top padding, so it lines up with the notice cards
    // above the list.
    TipCard(
        "Tap a photo, or press and hold a call, to select recordings",
        Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 16.dp),
        onDismiss,
    )
}

/** A settings screen's bar, in the chosen look. */
@Composable
internal fun SettingsBar(title: String, busy: Boolean, onBack: () -> Unit) {
    // The same look switch as HomeHeader, for settings screens.
    when (LocalLook.current) {
        Look.MEMO -> MemoBar(title, busy, onBack)
        Look.DECK -> DeckBar(title, busy, onBack)
        Look.MULTITRACK -> MultitrackBar(title, busy, onBack)
    }
}

/** Asks before turning JemRec off away from Wi-Fi. */
@Composable
internal fun TurnOffAwayFromWifiDialog(onConfirm: () -> Unit, onCancel: () -> Unit) {
    // Tapping outside the dialog cancels it, the same as the Cancel button.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = { TextButton(onClick = onConfirm) { Text("Turn off") } },
        dismissButton = { TextButton(onClick = onCancel) { Text("Cancel") } },
        title = { Text("Turn JemRec off away from Wi-Fi?") },
        text = { Text("JemRec does not record calls while it is off.") },
    )
}

/** The installed version's name, or "?" when it cannot be read. */
internal fun appVersion(context: Context): String =
    runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: "?"

/** Whether the screen can go dark at the ear: a proximity sensor and the proximity wake lock. */
internal fun Context.canDarkenScreen(): Boolean {
    // A missing sensor service, a missing power service or no proximity sensor each makes the
    // result false.
    val sensors = getSystemService(SensorManager::class.java)
    // Both are needed: the sensor must exist, and the proximity screen-off wake lock level must be
    // supported.
    return (sensors?.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null) &&
        (
            getSystemService(PowerManager::class.java)
                ?.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK) == true
        )
}

/** Whether this device has a built-in earpiece among its audio outputs. */
internal fun Context.hasEarpiece(): Boolean =
    getSystemService(AudioManager::class.java)
        ?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        ?.any { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE } == true

/** Shrinks one line of text from [max] down to [min], a quarter sp at a time. */
@Composable
internal fun oneLineAutoSize(min: Dp, max: TextUnit): TextAutoSize =
    TextAutoSize.StepBased(
        minFontSize = with(LocalDensity.current) { min.toSp() },
        maxFontSize = max,
        stepSize = 0.25.sp,
    )

/**
 * Puts the report on the clipboard as plain text under the given label, and confirms with a toast
 * only on Android versions that do not show their own confirmation.
 */
internal fun reportToClipboard(context: Context, label: String?, report: String) {
    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(label, report))
    // Android 13 and later confirm a clipboard write themselves.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
        // The toast shows on Android 12L and earlier; later versions skip it.
        Toast.makeText(context, "Report copied", Toast.LENGTH_SHORT).show()
    }
}

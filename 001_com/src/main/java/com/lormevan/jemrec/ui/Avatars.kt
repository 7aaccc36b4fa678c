/*
 * Turns the UI state into the recorder app's screen pieces: caller avatars, a cover that blocks
 * touches, trash and share dialogs, the off-mode settings, and the multitrack header with its
 * status word, setting marks and tabs. The header's values come from pure functions over UiState.
 * recorderStatus picks one status. instruction, headerSpeech and headerMark all branch on that
 * status, so the word, the note and the spoken sentence always agree. Every user action goes
 * straight to MainViewModel, which changes the state these functions read. Shared state is limited
 * to remembered launcher data and window attributes that are restored on dispose.
 */
package com.lormevan.jemrec.ui

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.lormevan.jemrec.calls.NotificationHealth
import com.lormevan.jemrec.recorder.OffMode
import com.lormevan.jemrec.ui.theme.LookFonts
import com.lormevan.jemrec.ui.theme.MultitrackColors
import com.lormevan.jemrec.ui.theme.multitrackColors
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A caller's face: the contact photo once it has loaded, else up to two initials from the
 * name, else a silhouette.
 */
@Composable
fun CallerAvatar(
    name: String?,
    photo: Uri?,
    size: Dp = 36.dp,
    tint: Color = MaterialTheme.colorScheme.secondary,
    onTint: Color = MaterialTheme.colorScheme.onSecondary,
    ring: Color? = null,
) {
    // Up to two letters, one from each word split on spaces and hyphens. For "alpha-beta gamma"
    // that gives A, B, G, and take(2) keeps "AB". A name with no letter at all, such as "123",
    // gives null, so the silhouette shows. Parts with no letter, like "+1" or the empty piece
    // between two spaces, are dropped by mapNotNull.
    val initials = name
        ?.takeIf { it.any(Char::isLetter) }
        ?.split(' ', '-')
        ?.mapNotNull { part -> part.firstOrNull(Char::isLetter)?.uppercaseChar() }
        ?.take(2)
        ?.joinToString("")
        ?.takeIf(String::isNotEmpty)
    val context = LocalContext.current
    // produceState is keyed on photo, so a new Uri starts a fresh load. Until the load finishes,
    // portrait stays null, so initials or the silhouette show first and the photo replaces them
    // once it is ready.
    val portrait by produceState<ImageBitmap?>(initialValue = null, photo) {
        value = photo?.let { uri ->
            withContext(Dispatchers.IO) {
                // Decoding runs on the IO dispatcher. A missing stream, an undecodable image or
                // any thrown exception all end as null, and null falls back to initials.
                runCatching {
                    context.contentResolver.openInputStream(uri)
                        ?.use { BitmapFactory.decodeStream(it) }
                        ?.asImageBitmap()
                }.getOrNull()
            }
        }
    }
    // The border is added only when ring is given. Clip comes before background, so both the tint
    // and the photo stay inside the circle.
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(tint)
            .let { m -> if (ring != null) m.border(1.dp, ring, CircleShape) else m },
        contentAlignment = Alignment.Center,
    ) {
        // Fallback order is photo, then initials, then the Person icon. A photo that loaded always
        // wins over the name.
        when {
            portrait != null ->
                Image(
                    portrait!!,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            // Converting 14.dp to sp through the current density cancels the user's font scale. At
            // scale 1.3 the sp value shrinks by that factor, so the letters still fill the same
            // circle.
            initials != null -> {
                // Fixed letter size, whatever the font scale.
                val letters = with(LocalDensity.current) { 14.dp.toSp() }
                Text(
                    initials,
                    color = onTint,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge.copy(fontSize = letters, lineHeight = letters),
                )
            }
            else -> Icon(
                Icons.Default.Person,
                null,
                Modifier.size(22.dp),
                tint = onTint,
            )
        }
    }
}

/** A caller's face that flips over to a check mark while it is selected. */
@Composable
fun SelectableAvatar(
    name: String?,
    photo: Uri?,
    selected: Boolean,
    size: Dp,
    tint: Color,
    onTint: Color,
    ring: Color?,
    onToggle: () -> Unit,
) {
    // Rotation eases from 0 to 180 degrees over 280 ms when selected and back when cleared.
    // Toggling mid-flight reverses from the current angle.
    val flip by animateFloatAsState(
        if (selected) 180f else 0f,
        tween(280, easing = FastOutSlowInEasing),
    )
    // The rotation layer sits outside clip and toggleable, so the whole coin turns, including its
    // touch area. The name becomes the spoken description only when it is not null.
    Box(
        Modifier
            .size(size)
            .graphicsLayer { rotationY = flip }
            .clip(CircleShape)
            .toggleable(value = selected, role = Role.Checkbox, onValueChange = { onToggle() })
            .semantics { name?.let { contentDescription = it } },
        contentAlignment = Alignment.Center,
    ) {
        // Past the half turn the back of the coin shows.
        if (flip <= 90f) {
            CallerAvatar(name, photo, size, tint, onTint, ring)
        } else {
            // The back face is counter-rotated by 180 so that, at a total of 180 degrees, the
            // check mark reads the right way round and not mirrored.
            Box(
                Modifier
                    .matchParentSize()
                    .graphicsLayer { rotationY = 180f }
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.Check,
                    null,
                    Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.onPrimary,
                )
            }
        }
    }
}

/** A black cover over the whole screen that swallows every touch while the phone is at the ear. */
@Composable
fun EarCover() {
    val activity = LocalActivity.current
    // Keyed on the activity. Without a window, nothing is changed and dispose does nothing.
    DisposableEffect(activity) {
        val window = activity?.window ?: return@DisposableEffect onDispose {}
        // The earlier button brightness is saved before it is forced to 0. onDispose puts it back,
        // so the change lasts only while the cover is in composition.
        val dimmed = window.attributes.buttonBrightness
        window.attributes = window.attributes.apply { buttonBrightness = 0f }
        onDispose { window.attributes = window.attributes.apply { buttonBrightness = dimmed } }
    }
    // clearAndSetSemantics with an empty block hides the cover and everything under it from
    // accessibility services.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .testTag("ear-cover")
            .clearAndSetSemantics {}
            .pointerInput(Unit) {
                // This loop never ends while the cover is shown. Every pointer change is consumed,
                // so nothing beneath gets a tap, scroll or drag.
                awaitPointerEventScope {
                    while (true) {
                        awaitPointerEvent().changes.forEach { it.consume() }
                    }
                }
            },
    )
}

/** Asks before the trash is emptied for good. */
@Composable
fun EmptyTrashDialog(count: Int, model: MainViewModel) {
    // Tapping outside the dialog and pressing Cancel both end up in cancelEmptyTrash. Only the
    // confirm button gives haptic feedback and then calls emptyTrash.
    val haptic = LocalHapticFeedback.current
    AlertDialog(
        onDismissRequest = model::cancelEmptyTrash,
        confirmButton = {
            TextButton(onClick = {
                haptic.performHapticFeedback(HapticFeedbackType.Confirm)
                model.emptyTrash()
            }) { Text("Delete forever") }
        },
        dismissButton = {
            TextButton(onClick = { model.cancelEmptyTrash() }) { Text("Cancel") }
        },
        title = {
            Text("Delete $count ${if (count == 1) "recording" else "recordings"} for good?")
        },
        text = {
            Text(
                "${if (count == 1) "It moves" else "They move"} to Android's trash, where the other apps send theirs, and is erased for real about a month later.",
            )
        },
    )
}

@Composable
fun TrashScreen(state: UiState, model: MainViewModel, modifier: Modifier) {
    val haptic = LocalHapticFeedback.current
    // The dialog opens on top of the list whenever the state says a confirmation is pending. Its
    // count is the number of trashed items at that moment.
    if (state.confirmingEmptyTrash) {
        EmptyTrashDialog(state.trashed.size, model)
    }
    LazyColumn(
        modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 16.dp),
    ) {
        // The header: what the trash is, with Restore all and Empty trash while it holds something.
        item { TrashSections(state, haptic, model, 0)(this) }
        val row = RecordingCardItem(state.trashed, haptic, model, state)
        // Rows are keyed by recording name, so names must be unique within trashed. Duplicate keys
        // make LazyColumn throw.
        items(state.trashed.size, key = { state.trashed[it].name }) { row(this, it) }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareSheets(state: UiState, model: MainViewModel) {
    val haptic = LocalHapticFeedback.current
    // The bottom sheet exists only while shareChoice is not null. Dismissing it asks the model to
    // clear that choice.
    state.shareChoice?.let { choice ->
        ModalBottomSheet(onDismissRequest = { model.dismissShareChoice() }) {
            ShareChoices(choice, haptic, model)
        }
    }
    // While converting, the dialog can be closed only by cancelling. Both dismissing and the
    // button call cancelConverting.
    if (state.converting) {
        AlertDialog(
            onDismissRequest = { model.cancelConversion() },
            confirmButton = {
                TextButton(onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.Reject)
                    model.cancelConversion()
                }) { Text("Cancel") }
            },
            text = { Text("Converting\u2026") },
        )
    }
}

/** What JemRec does to debugging when it is turned off. */
@Composable
fun WhenOffScreen(state: UiState, model: MainViewModel, modifier: Modifier = Modifier) {
    Column(modifier) {
        // selectableGroup tells accessibility services that the OffMode choices are one radio
        // group. Every enum entry gets a row, marked when it equals state.offMode.
        Column(Modifier.selectableGroup()) {
            SettingsGroup {
                OffMode.entries.forEach { mode ->
                    choice(offModeTitle(mode), selected = state.offMode == mode) { model.setOffMode(mode) }
                }
            }
        }
        // listOfNotNull drops the last message when JemRec is on. The list then becomes an array
        // for SettingsFooter's vararg. In the middle message, startWithoutWifi wins over portSet,
        // and the Wi-Fi hint shows only when neither is set.
        SettingsFooter(
            *listOfNotNull(
                "Some banking apps won't open while Developer options or debugging is on. Try Hide Developer options first; if your bank still refuses, Turn all debugging off. Turning JemRec back on switches back on what it switched off.",
                if (state.startWithoutWifi) {
                    "With Start without Wi-Fi on, debugging port 5555 stays open while JemRec is off, unless Turn all debugging off goes with it."
                } else if (state.portSet) {
                    "Debugging port 5555 stays open until the phone restarts - while JemRec is off too, unless Turn all debugging off goes with it."
                } else {
                    "To turn back on away from Wi-Fi after Turn all debugging off, switch on Start without Wi-Fi in Settings, under Debugging."
                },
                if (!state.enabled) "JemRec is off now, so a new choice applies the next time you turn it off." else null,
            ).toTypedArray(),
        )
    }
}

@Composable
fun MultitrackHeader(
    state: UiState,
    model: MainViewModel,
    answering: Boolean,
    middle: (@Composable () -> Unit)?,
) {
    val mt = multitrackColors()
    val haptic = LocalHapticFeedback.current
    // status, lights and need are worked out once per composition and shared by the word, the
    // tone, the marks and the spoken summary below.
    val status = recorderStatus(state)
    val lights = marks(state, answering)
    val need = instruction(state)
    val word = when (status) {
        RecorderStatus.OFF -> "DISARMED"
        RecorderStatus.STARTING -> "ARMING"
        RecorderStatus.CHECKING -> "CHECKING"
        RecorderStatus.READY -> "ARMED"
        // Under CANNOT the word depends on the instruction: "CAN'T ASK" when it sets cannotAsk,
        // otherwise "NO LINK".
        RecorderStatus.CANNOT -> if (need != null && need.cannotAsk) "CAN'T ASK" else "NO LINK"
    }
    val tone = when (status) {
        RecorderStatus.OFF -> mt.off
        RecorderStatus.STARTING, RecorderStatus.CHECKING -> mt.muted
        RecorderStatus.READY -> mt.armed
        RecorderStatus.CANNOT -> mt.cannot
    }
    // With a middle slot, the panel fills the height and multitrackPanel is told so. PanelMiddle
    // then sits between the top row and the tabs.
    Column(
        Modifier
            .fillMaxWidth()
            .then(if (middle != null) Modifier.fillMaxHeight() else Modifier)
            .multitrackPanel(mt, middle != null)
            .windowInsetsPadding(barInsets)
            .padding(start = 16.dp, top = 10.dp, end = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                Modifier
                    .size(48.dp)
                    .background(mt.disc, CircleShape)
                    .border(2.dp, mt.ring, CircleShape)
                    .recordToggle(state, model),
                contentAlignment = Alignment.Center,
            ) {
                // The inner dot takes the on colour only while state.enabled. The outer disc and
                // ring do not change.
                val dot = if (state.enabled) mt.recOn else mt.recOff
                Box(Modifier.size(24.dp).drawBehind { drawCircle(dot) })
            }
            // The text column is tappable only when the instruction has a tap action.
            // clearAndSetSemantics swaps the word and marks for the one sentence from
            // headerSpeech, so a screen reader hears a single summary.
            Column(
                Modifier
                    .weight(1f)
                    .then(if (need?.tap != null) instructionTap(model, need) else Modifier)
                    .clearAndSetSemantics { contentDescription = headerSpeech(state, lights) },
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                SteadyLine(
                    { MultiWord(word, tone, fit = false) },
                    Modifier,
                    { MultiWord(word, tone) },
                )
                // The first slot lists every mark as READY would light it. The last slot shows the
                // instruction note when there is one, and otherwise only the marks lit for the
                // real status.
                SteadyLine(
                    { MultiMarks(mt, headerMarks(lights, RecorderStatus.READY)) },
                    Modifier,
                    {
                        if (need != null) {
                            MultiNote(mt, multiWords(need))
                        } else {
                            MultiMarks(mt, litMarks(lights, status))
                        }
                    },
                )
            }
            SettingsGear(model, mt.control)
        }
        if (middle != null) {
            PanelMiddle(middle)
        }
        // Haptic feedback fires before showTab. MultiTabs calls this only for a tab that is not
        // already showing.
        MultiTabs(state, mt, Modifier.padding(end = 10.dp)) { tab ->
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            model.showTab(tab)
        }
    }
}

@Composable
fun MultiWord(word: String, color: Color, fit: Boolean = true) {
    Text(
        word,
        color = color,
        autoSize = if (fit) oneLineAutoSize(12.dp, 18.sp) else null,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = LookFonts.mono,
        letterSpacing = 0.08.em,
        maxLines = 1,
    )
}

@Composable
fun MultiNote(mt: MultitrackColors, note: String) {
    Text(
        note,
        color = mt.muted,
        fontSize = 10.sp,
        fontFamily = LookFonts.mono,
        letterSpacing = 0.06.em,
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MultiMarks(mt: MultitrackColors, marks: List<HeaderMark>) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        for (mark in marks) {
            MultitrackMark(mark, mt)
        }
    }
}

@Composable
fun MultitrackMark(mark: HeaderMark, mt: MultitrackColors) {
    Row(
        Modifier.testTag(markFaceTag(mark)),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Led(if (mark.lit) mt.ledOn else mt.ledOff, Modifier, 6.dp, mark.lit)
        Text(
            mark.label,
            color = if (mark.lit) mt.soft else mt.faint,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = LookFonts.mono,
            letterSpacing = 0.06.em,
            maxLines = 1,
        )
    }
}

@Composable
fun MultiTabs(
    state: UiState,
    mt: MultitrackColors,
    modifier: Modifier,
    onSelect: (HomeTab) -> Unit,
) {
    HomeTabRow(
        state,
        modifier,
        onSelect,
        face = { on ->
            drawBehind {
                // Underline for the tab that is showing.
                if (on) {
                    // The 3dp stroke is centred 3dp above the bottom edge and inset 8dp on
                    // each side. In a 44dp tall tab it sits at 41dp.
                    val at = size.height - 3.dp.toPx()
                    drawLine(mt.soft, Offset(8.dp.toPx(), at), Offset(size.width - 8.dp.toPx(), at), 3.dp.toPx())
                }
            }
        },
    ) { tab, on ->
        Text(
            tabLabel(tab).uppercase(Locale.ROOT),
            Modifier.weight(1f, fill = false),
            color = if (on) mt.text else mt.muted,
            autoSize = oneLineAutoSize(9.dp, 13.sp),
            fontFamily = LookFonts.mono,
            fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium,
            letterSpacing = 0.14.em,
            maxLines = 1,
        )
        // A tab with a null count shows no number. The count's description is set to
        // the bare number.
        tabCount(state, tab)?.let { count ->
            Text(
                "$count",
                Modifier.semantics { contentDescription = "$count" },
                color = if (on) mt.soft else mt.faint,
                fontSize = 12.sp,
                fontFamily = LookFonts.mono,
                maxLines = 1,
            )
        }
    }
}

/**
 * The home tabs side by side, [gap] apart, each at least 44dp high: [face] draws a tab as the one
 * showing or not, and [label] fills it, its parts [inner] apart. Tapping the tab that already
 * shows does nothing; onSelect runs only for another tab.
 */
@Composable
fun HomeTabRow(
    state: UiState,
    modifier: Modifier,
    onSelect: (HomeTab) -> Unit,
    gap: Dp = 0.dp,
    inner: Dp = 8.dp,
    face: Modifier.(on: Boolean) -> Modifier,
    label: @Composable RowScope.(tab: HomeTab, on: Boolean) -> Unit,
) {
    Row(
        modifier
            .fillMaxWidth()
            .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(gap),
    ) {
        for (tab in HomeTab.entries) {
            val on = tab == state.homeTab
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = 44.dp)
                    .face(on)
                    .selectable(
                        selected = on,
                        onClick = { if (!on) onSelect(tab) },
                        role = Role.Tab,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Row(
                    Modifier.padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(inner),
                ) {
                    label(tab, on)
                }
            }
        }
    }
}

fun offModeTitle(mode: OffMode): String =
    when (mode) {
        OffMode.KEEP_DEBUGGING -> "Keep debugging on"
        OffMode.HIDE_DEVELOPER -> "Hide Developer options"
        OffMode.TURN_ALL_OFF -> "Turn all debugging off"
    }

@Composable
fun rememberPermissionRequest(
    onDenied: (Context) -> Unit = ::openAppSettings,
    onResult: (Boolean) -> Unit,
): PermissionRequest {
    val context = LocalContext.current
    val activity = LocalActivity.current
    // When the last request went out.
    val askedAt = remember { LongArray(1) }
    // On a result, onResult always runs first. onDenied follows only for a refusal while an
    // activity is present, and so fast that Android showed no dialog at all.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val noDialog = SystemClock.elapsedRealtime() - askedAt[0] < 500L
        askedAt[0] = 0L
        onResult(granted)
        if (!granted && activity != null && noDialog) onDenied(context)
    }
    // The PermissionRequest is remembered per launcher, so callers get the same object across
    // recompositions.
    return remember(launcher) {
        PermissionRequest { permission ->
            askedAt[0] = SystemClock.elapsedRealtime()
            launcher.launch(permission)
        }
    }
}

/** The home screen with the recordings tab showing, unfiltered and with nothing selected. */
fun revealed(state: UiState): UiState =
    state.copy(
        screen = Screen.HOME,
        recordingsNarrowing = RecordingsNarrowing(),
        homeTab = HomeTab.RECORDINGS,
        selected = emptySet(),
        selecting = false,
    )

/** The selected recordings that the current filter still shows. */
fun stillShown(state: UiState): Set<String> {
    val selected = state.selected
    // An empty selection returns at once, so the filter never runs.
    if (selected.isEmpty()) return selected
    // Only names that the current narrowing still shows survive. A selected recording that the
    // filter hides drops out of the result.
    val shown = filterRecordings(state.recordings, state.recordingsNarrowing).map { it.name }.toSet()
    return selected intersect shown
}

/** Opens the app's page in the phone's settings, where a refused permission can be allowed. */
fun openAppSettings(context: Context) {
    context.startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}

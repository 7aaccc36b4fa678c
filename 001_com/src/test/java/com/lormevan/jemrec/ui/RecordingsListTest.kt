package com.lormevan.jemrec.ui

import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import android.view.HapticFeedbackConstants
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.AppLauncher
import com.lormevan.jemrec.ComposeTree
import com.lormevan.jemrec.MainActivity
import com.lormevan.jemrec.recordings.Recording
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import stubs.media.MediaStoreProvider

/**
 * The recordings list through the screen's own model, on recordings in the app's folder: browse by
 * day, narrow, keep; and a row's share and play from the app's start.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp-xxhdpi")
// The Android build of Conscrypt on the class path has no native library for this machine.
@ConscryptMode(ConscryptMode.Mode.OFF)
class RecordingsListTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val folder get() = File(app.getExternalFilesDir(null), "recordings")
    private val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
    private val now = System.currentTimeMillis()
    private val hour = 3_600_000L
    private var service: ServiceController<out Service>? = null
    private var screen: ActivityController<MainActivity>? = null

    @Before
    fun appStorageOnly() {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        folder.mkdirs()
    }

    @After
    fun tearDown() {
        screen?.pause()?.stop()?.destroy()
        service?.destroy()
    }

    /** A copy of the test call, made [ago] ms before now, going [way]. */
    private fun place(ago: Long, way: String = "in"): String {
        val name = stamp.format(Date(now - ago)) + "_$way.ogg"
        // Written when the call ended, as a saved recording is.
        File("src/test/data/call.ogg").copyTo(File(folder, name), overwrite = true).setLastModified(now - ago)
        return name
    }

    /** The model as the screen makes it, with the list read once. */
    private fun model(): MainViewModel = MainViewModel(app).also { model ->
        runBlocking { model.reading.now() }
    }

    private fun MainViewModel.shown(): List<Recording> =
        state.value.let { filterRecordings(it.recordings, it.recordingsNarrowing).take(it.visibleCount) }

    @Test
    fun rowsComeNewestFirstByDayAndShowMorePagesOn() {
        // Whatever the time of day: one since midnight, two the day before.
        val midnight = java.util.Calendar.getInstance().apply {
            timeInMillis = now
            set(java.util.Calendar.HOUR_OF_DAY, 0)
            set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0)
            set(java.util.Calendar.MILLISECOND, 0)
        }.timeInMillis
        val today = place((now - midnight) / 2)
        val yesterday = place(now - midnight + 11 * hour, "out")
        val older = place(now - midnight + 12 * hour)
        val model = model()

        // A day, its heading, its rows: newest first.
        val days = model.shown().byDay(now) { it.startedAtMillis }
        assertEquals(listOf(Day.TODAY, Day.YESTERDAY), days.map { it.first })
        assertEquals(listOf(listOf(today), listOf(yesterday, older)), days.map { day -> day.second.map { it.name } })
        assertEquals(listOf(true, false, true), model.shown().map { it.incoming })

        // Show more adds the next page.
        val page = model.state.value.visibleCount
        model.showMore()
        assertEquals(page + 20, model.state.value.visibleCount)
    }

    @Test
    fun theEmptyListIsEmptyAndNarrowingToNothingMatchesNothing() {
        val model = model()
        assertTrue(model.state.value.recordings.isEmpty())

        place(hour)
        runBlocking { model.reading.now() }
        model.tapRecordingsChip(ListChip(ChipKind.KEPT))
        assertEquals(1, model.state.value.recordings.size)
        assertTrue(model.shown().isEmpty())
    }

    @Test
    fun aSearchNarrowsToOneAndShowAllClearsIt() {
        place(hour)
        val wanted = place(2 * hour, "out")
        val model = model()
        val label = model.state.value.recordings.single { it.name == wanted }.whenLabel

        model.tapRecordingsChip(ListChip(ChipKind.SEARCH))
        assertTrue(model.state.value.recordingsNarrowing.searchOpen)
        model.setQuery(label)
        assertEquals(listOf(wanted), model.shown().map { it.name })
        assertEquals(listOf("\"$label\""), model.state.value.recordingsNarrowing.chipsOn().narrowedBy(label))

        model.showAllRecordings()
        assertEquals(RecordingsNarrowing(), model.state.value.recordingsNarrowing)
        assertEquals(2, model.shown().size)
    }

    @Test
    fun closingTheSearchDropsWhatWasTypedAndChipsOfOneKindAreAlternatives() {
        val model = model()
        model.tapRecordingsChip(ListChip(ChipKind.SEARCH))
        model.setQuery("Ann")
        model.tapRecordingsChip(ListChip(ChipKind.SEARCH))
        assertEquals(RecordingsNarrowing(), model.state.value.recordingsNarrowing)

        model.tapRecordingsChip(ListChip(ChipKind.SOURCE, PHONE_SOURCE))
        model.tapRecordingsChip(ListChip(ChipKind.SOURCE, "whatsapp"))
        assertEquals(setOf(PHONE_SOURCE, "whatsapp"), model.state.value.recordingsNarrowing.sources)
        model.tapRecordingsChip(ListChip(ChipKind.SOURCE, PHONE_SOURCE))
        assertEquals(setOf("whatsapp"), model.state.value.recordingsNarrowing.sources)
    }

    @Test
    fun keepSticksAfterAReload() {
        place(hour)
        val model = model()
        model.toggleKept(model.state.value.recordings.single())

        val reloaded = model()
        assertTrue(reloaded.state.value.recordings.single().kept)
    }

    @Test
    fun keepingASelectionKeepsAllUnlessAllAreKept() {
        val one = place(hour)
        val two = place(2 * hour)
        val model = model()
        model.startSelecting(model.state.value.recordings.first { it.name == one })
        model.toggleSelected(model.state.value.recordings.first { it.name == two })
        model.toggleKept(model.state.value.recordings.first { it.name == one })
        runBlocking { model.reading.now() }

        model.toggleKeepSelected()
        runBlocking { model.reading.now() }
        assertEquals(listOf(true, true), model.state.value.recordings.map { it.kept })

        model.toggleKeepSelected()
        runBlocking { model.reading.now() }
        assertEquals(listOf(false, false), model.state.value.recordings.map { it.kept })
    }

    @Test
    fun aRowsShareOffersTheOriginalOrM4aAndItsTapPlaysPausesResumesAndReplays() {
        val name = place(hour)
        // An outgoing call whose file was cut short.
        val cut = File(folder, place(3 * hour, "out"))
        cut.writeBytes(cut.readBytes().copyOf(300))
        app.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit().putBoolean("setup_complete", true).commit()
        // Frames come only as the test lets time pass: each would bring the next at once while the
        // playhead moves, and the recording would be over between two looks.
        ShadowChoreographer.setPaused(true)
        service = AppLauncher.bindsSessionService(app)
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val model = ViewModelProvider(screen!!.get())[MainViewModel::class.java]

        // The cut file cannot be played: the app says so and its row stops.
        ComposeTree.tap("Outgoing")
        ComposeTree.until { ComposeTree.shows("Could not play that recording") }
        assertNull(model.state.value.playingName)

        // A tap on another row plays it: the position moves on. Another pauses it, and there it stays.
        ComposeTree.tap("Incoming")
        ComposeTree.until { model.state.value.playing && model.state.value.position > 500 }
        assertEquals(name, model.state.value.playingName)
        ComposeTree.tap("Incoming")
        ComposeTree.until { !model.state.value.playing }
        val pausedAt = model.state.value.position
        assertTrue(pausedAt > 0)
        ComposeTree.settle(500)
        assertEquals(pausedAt, model.state.value.position)
        // The next tap resumes from there; played to its end, the recording is back at its start, and
        // a tap plays it again.
        ComposeTree.tap("Incoming")
        ComposeTree.until { model.state.value.playing }
        assertTrue(model.state.value.position >= pausedAt)
        ComposeTree.until { !model.state.value.playing }
        assertEquals(0, model.state.value.position)
        ComposeTree.tap("Incoming")
        ComposeTree.until { model.state.value.playing }
        assertEquals(name, model.state.value.playingName)

        // The row's Share opens the sheet; the original goes to the chooser with the bytes of that row's file.
        ComposeTree.tap("Share", exact = true, under = "row-$name")
        ComposeTree.tap("Share the original")
        assertFalse(ComposeTree.shows("Share as M4A"))
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("audio/ogg", send.type)
        val shared = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        val shown = app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)!!
            .use { it.moveToFirst(); it.getString(0) }
        assertEquals(name, shown)
        assertTrue(shared.contentEquals(File(folder, shown).readBytes()))

        // Back puts the sheet away without a choice.
        ComposeTree.tap("Share", exact = true)
        @Suppress("DEPRECATION")
        ShadowDialog.getLatestDialog().onBackPressed()
        assertFalse(ComposeTree.shows("Share the original"))

        // Every worker of Dispatchers.Default waits meanwhile, so the conversion cannot end before it is cancelled.
        val workers = Runtime.getRuntime().availableProcessors().coerceAtLeast(2)
        val started = CountDownLatch(workers)
        val hold = CountDownLatch(1)
        repeat(workers) { CoroutineScope(Dispatchers.Default).launch { started.countDown(); hold.await() } }
        assertTrue(started.await(10, TimeUnit.SECONDS))
        try {
            ComposeTree.tap("Share", exact = true)
            ComposeTree.tap("Share as M4A")
            assertTrue(ComposeTree.shows("Converting\u2026"))
            ComposeTree.tap("Cancel")
            assertFalse(ComposeTree.shows("Converting\u2026"))
            assertNull(model.sharing.conversionJob)
        } finally {
            hold.countDown()
        }

        // A long press starts selecting with that row; then a tap or a long press toggles a row, and
        // unselecting the last one leaves selection.
        ComposeTree.tap("Incoming", long = true)
        assertEquals(setOf(name), model.state.value.selected)
        ComposeTree.tap("Outgoing")
        assertEquals(setOf(name, cut.name), model.state.value.selected)
        // A finger's long press ends on the row's own feedback: the clickable adds none of its own.
        assertEquals(listOf(HapticFeedbackConstants.TOGGLE_OFF), ComposeTree.press("Outgoing"))
        assertEquals(setOf(name), model.state.value.selected)
        ComposeTree.tap("Incoming", long = true)
        assertFalse(model.state.value.selecting)
    }
}

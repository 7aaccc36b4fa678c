/*
 * Drives the recordings list and the trash through MainViewModel on real files in the app's own
 * recordings folder, then checks both the model's state and what is left on disk. Each test places
 * copies of one sample recording under dated names and opens a fresh model that reads them. It
 * then calls the model's actions and polls until the state settles. Trashed files stay in the same
 * folder under a trash name, which is why restoring brings back the original names. The keep-alive
 * worker is also run directly, to check that it applies the short-recording choice and purges old
 * trash.
 */
package com.lormevan.jemrec.ui

import android.app.Application
import android.os.Environment
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.capture.KeepAliveTest
import com.lormevan.jemrec.capture.RecorderKeepAlive
import com.lormevan.jemrec.capture.Trash
import com.lormevan.jemrec.recorder.OffMode
import com.lormevan.jemrec.recorder.Revive
import com.lormevan.jemrec.recordings.KeptStore
import com.lormevan.jemrec.recordings.Retention
import com.lormevan.jemrec.recordings.TrashNames
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import stubs.media.MediaStoreProvider

/**
 * The trash as the screen drives it, through MainViewModel: select and delete with the dialog,
 * restore one or all, delete one for good, empty the trash, auto-delete; and the when-off choice.
 */
@RunWith(RobolectricTestRunner::class)
class TrashJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * This is read fresh each time from the app's external files directory, so it points wherever
     * that directory is.
     */
    private val folder get() = File(app.getExternalFilesDir(null), "recordings")
    /**
     * This is milliseconds in a day, 24 × 60 × 60 × 1000. Because it is a Long, a product such as
     * 40 × day does not overflow Int.
     */
    private val day = 86_400_000L
    /**
     * This is set only by open, so every test calls open before it touches the model. A second
     * call to open replaces the model with a new one.
     */
    private lateinit var model: MainViewModel

    @Before
    fun appStorageOnly() {
        // The media stub answers the "media" authority, and shared storage reads as unmounted. The
        // folder is created here because place copies into it.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        folder.mkdirs()
    }

    /**
     * This copies the sample call.ogg under [name], replacing any file already there, and returns
     * the new file. It is used with onEach or also, so the caller keeps the name.
     */
    private fun place(name: String) = File(folder, name).also { File("src/test/data/call.ogg").copyTo(it, overwrite = true) }

    /**
     * The result is the local time [days] before now plus "_in.ogg" or "_out.ogg". For example,
     * days = 40 subtracts 3,456,000,000 ms before formatting as yyyyMMdd_HHmmss.
     */
    private fun daysAgo(days: Int, direction: String) =
        SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(System.currentTimeMillis() - days * day)) + "_$direction.ogg"

    /** Runs the main thread until [test] holds for the screen's state. */
    private fun until(what: String, test: (UiState) -> Boolean) {
        // The check throws with the model's log after 15 seconds, and each turn moves the looper's
        // clock on 20 ms.
        val end = System.currentTimeMillis() + 15_000
        while (!test(model.state.value)) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: ${model.state.value.log}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /**
     * Only the names are compared, as a set, so list order does not matter.
     */
    private fun names(of: (UiState) -> List<com.lormevan.jemrec.recordings.Recording>) = of(model.state.value).map { it.name }.toSet()

    /** The app's model with [count] recordings listed. */
    private fun open(count: Int) {
        model = MainViewModel(app)
        // This waits for the model's reading of the folder to finish, so the count below is not
        // checked against an empty list.
        runBlocking { model.reading.now() }
        assertEquals(count, model.state.value.recordings.size)
    }

    /** Selects [names] and deletes them through the dialog, as the list's selection bar does. */
    private fun deleteThroughTheDialog(names: Set<String>) {
        val rows = model.state.value.recordings.filter { it.name in names }
        // The first row starts selecting and the rest are toggled on. An empty [names] would throw
        // here.
        model.startSelecting(rows.first())
        rows.drop(1).forEach(model::toggleSelected)
        model.askDeleteSelected()
        assertTrue(model.state.value.confirmingDeleteSelected)
        model.deleteSelected()
        // The wait also needs the model not to be busy, so the next action does not start while
        // the move still runs.
        until("the trash") { s -> s.trashed.map { it.name }.containsAll(names) && !s.busy }
    }

    @Test
    fun selectedRowsGoToTheTrashOnceTheDialogSaysSoKeptOnesToo() {
        val (a, b, c) = listOf("20261101_101010_in.ogg", "20261102_111111_out.ogg", "20261103_121212_in.ogg").onEach(::place)
        // This marks b as kept. The test shows that being kept does not stop it from going to the
        // trash.
        KeptStore.set(app, listOf(b), true)
        open(3)

        // Long press on one, select all, then one off again.
        model.startSelecting(model.state.value.recordings.first { it.name == a })
        model.selectAll()
        assertEquals(setOf(a, b, c), model.state.value.selected)
        // Toggling c off after select all leaves a and b selected.
        model.toggleSelected(model.state.value.recordings.first { it.name == c })
        // The dialog's Cancel leaves the selection as it was.
        model.askDeleteSelected()
        assertTrue(model.state.value.confirmingDeleteSelected)
        model.cancelDeleteSelected()
        assertFalse(model.state.value.confirmingDeleteSelected)
        assertEquals(setOf(a, b), model.state.value.selected)
        // Cancelling moved nothing: all three files are still listed.
        assertEquals(setOf(a, b, c), names { it.recordings })

        model.askDeleteSelected()
        model.deleteSelected()

        // "All 2 of them go to Recently deleted": the kept one too.
        until("the trash") { it.trashed.size == 2 }
        assertEquals(setOf(a, b), names { it.trashed })
        assertEquals(setOf(c), names { it.recordings })
        assertFalse(model.state.value.selecting)
        assertEquals(emptySet<String>(), model.state.value.selected)
    }

    @Test
    fun deselectAllLeavesSelection() {
        listOf("20261101_101010_in.ogg", "20261102_111111_out.ogg").forEach(::place)
        open(2)
        model.selectAll()
        assertTrue(model.state.value.selecting)
        model.deselectAll()
        assertFalse(model.state.value.selecting)
        assertEquals(emptySet<String>(), model.state.value.selected)
    }

    @Test
    fun restoreOneThenAll() {
        val all = listOf("20261101_101010_in.ogg", "20261102_111111_out.ogg", "20261103_121212_in.ogg").onEach(::place).toSet()
        open(3)
        deleteThroughTheDialog(all)
        assertEquals(emptySet<String>(), names { it.recordings })

        // The first entry of the trashed list is the one restored, so the rest must stay trashed.
        val one = model.state.value.trashed.first()
        model.restore(one)
        until("one back") { it.recordings.map { r -> r.name } == listOf(one.name) }
        assertEquals(all - one.name, names { it.trashed })

        model.restoreAll()
        until("all back") { it.trashed.isEmpty() && it.recordings.size == 3 }
        // The folder holds the three original names again, so restoring renamed the trashed files
        // back.
        assertEquals(all, folder.list()!!.toSet())
    }

    @Test
    fun deleteOneForGood() {
        val (a, b) = listOf("20261101_101010_in.ogg", "20261102_111111_out.ogg").onEach(::place)
        open(2)
        deleteThroughTheDialog(setOf(a, b))

        // deleteForGood takes a list. The filter passes a list of one.
        model.deleteForGood(model.state.value.trashed.filter { it.name == a })

        until("one gone") { it.trashed.size == 1 && !it.busy }
        assertEquals(setOf(b), names { it.trashed })
        assertEquals(1, folder.list()!!.size)
        // The one file left carries a trash name, and parsing it gives back b's original name.
        assertEquals(b, TrashNames.parse(folder.list()!!.single())!!.first)
    }

    @Test
    fun emptyTrashAsksFirst() {
        val (a, b, c) = listOf("20261101_101010_in.ogg", "20261102_111111_out.ogg", "20261103_121212_in.ogg").onEach(::place)
        open(3)
        deleteThroughTheDialog(setOf(a, b))

        model.requestEmptyTrash()
        assertTrue(model.state.value.confirmingEmptyTrash)
        model.cancelEmptyTrash()
        assertFalse(model.state.value.confirmingEmptyTrash)
        assertEquals(2, model.state.value.trashed.size)

        model.requestEmptyTrash()
        model.emptyTrash()

        until("an empty trash") { it.trashed.isEmpty() && !it.busy }
        assertFalse(model.state.value.confirmingEmptyTrash)
        // After emptying, only the untouched c is still on disk.
        assertEquals(listOf(c), folder.list()!!.toList())
        assertEquals(setOf(c), names { it.recordings })
    }

    @Test
    fun theAutoDeleteChoiceMovesOldRecordingsToTheTrash() {
        val old = daysAgo(40, "in").also(::place)
        val fresh = daysAgo(2, "out").also(::place)
        open(2)

        // The assertion at the end shows that index 1 of AGE_CHOICES is 30 days here. So the
        // 40-day-old file goes to the trash and the 2-day-old one stays.
        model.setAutoDelete(days = Retention.AGE_CHOICES[1])

        until("the old one in the trash") { it.trashed.map { r -> r.name } == listOf(old) }
        assertEquals(setOf(fresh), names { it.recordings })
        assertEquals(30, model.state.value.autoDeleteAfterDays)
    }

    @Test
    fun theKeepAliveRunsAutoDeleteAndPurgesTheTrashAfterThirtyDays() {
        val now = System.currentTimeMillis()
        val short = "20261101_101010_in.ogg".also(::place) // 3 s
        // The times stamped in these two trash names are one day before now and 29 days after now.
        // The worker purges the first and leaves the second.
        val long = File(folder, TrashNames.nameFor(now - day, "20261001_101010_in.ogg")).apply { writeText("x") }
        val waiting = File(folder, Trash.nameFor(now + 29 * day, "20261002_101010_in.ogg")).apply { writeText("x") }
        // The short-recording choice is saved directly, without a model, so the worker alone must
        // act on it.
        Retention.save(app, "auto_delete_shorter_than", Retention.SHORT_CHOICES[1])

        // doWork runs the worker synchronously on this thread, so its effects are checked right
        // after it returns.
        RecorderKeepAlive(app, KeepAliveTest.parameters(androidx.work.Data.EMPTY)).doWork()

        assertFalse("past its 30 days", long.exists())
        assertTrue(waiting.exists())
        assertFalse(File(folder, short).exists())
        // No recordings remain listed. The trash holds the short one and the one still waiting.
        open(0)
        assertEquals(setOf(short, "20261002_101010_in.ogg"), names { it.trashed })
    }

    @Test
    fun theWhenOffChoiceIsWhatTurningOffUses() {
        open(0)
        model.setOffMode(OffMode.TURN_ALL_OFF)
        assertEquals(OffMode.TURN_ALL_OFF, model.state.value.offMode)
        // The choice is checked both in the state and where Revive reads it.
        assertEquals(OffMode.TURN_ALL_OFF, Revive.mode(app))

        // A new screen reads it back.
        open(0)
        assertEquals(OffMode.TURN_ALL_OFF, model.state.value.offMode)
    }
}

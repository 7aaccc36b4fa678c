/*
 * Drives the real MainActivity under Robolectric with three copies of one sample recording in the
 * app's recordings folder and setup marked done, so the app opens past setup. Each test acts
 * partly through MainViewModel and partly by tapping on-screen text through ComposeTree, then
 * polls the view model's state, settling the UI between checks, until it matches. Two tests move
 * all three recordings to the trash and then restore one and empty the rest, or restore all. The
 * third picks an option on the away-from-Wi-Fi screen and checks that Revive stores it and the
 * state mirrors it.
 */
package com.lormevan.jemrec.ui

import android.app.Application
import android.content.Context
import android.os.Environment
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.ComposeTree
import com.lormevan.jemrec.MainActivity
import com.lormevan.jemrec.recorder.OffMode
import com.lormevan.jemrec.recorder.Revive
import com.lormevan.jemrec.setup.SetupStep
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowEnvironment
import stubs.media.MediaStoreProvider

/** The trash and when-off screens as the app shows them, tapped as a user taps them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
// The Android build of Conscrypt on the class path has no native library for this machine.
@ConscryptMode(ConscryptMode.Mode.OFF)
class TrashScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Computed on each read, under the app's external files directory; the tests copy recordings
     * into it and count what is left.
     */
    private val folder get() = File(app.getExternalFilesDir(null), "recordings")
    private lateinit var model: MainViewModel

    @Before
    fun openTheApp() {
        // Registers the stub provider under the media store's authority, so the app's media
        // queries reach it.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        folder.mkdirs()
        // Each name carries a date, a time and in or out; all three are copies of the same sample,
        // overwritten if already present.
        listOf("20261101_101010_in.ogg", "20261102_111111_out.ogg", "20261103_121212_in.ogg")
            .forEach { File("src/test/data/call.ogg").copyTo(File(folder, it), overwrite = true) }
        // commit() writes at once, so the flag is stored before the activity is built and reads
        // it.
        app.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit().putBoolean("setup_complete", true).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The activity is the owner, so this is the view model scoped to that activity.
        model = ViewModelProvider(activity)[MainViewModel::class.java]
        // Setup is read as the screen opens; until then the app shows no screen but setup's.
        until("setup read") { it.step == SetupStep.READY }
    }

    private fun until(what: String, test: (UiState) -> Boolean) {
        // A 20-second deadline on the wall clock; check throws with the awaited condition named in
        // its message.
        val end = System.currentTimeMillis() + 20_000
        // The state is tested before any settling, so a condition that already holds returns at
        // once.
        while (!test(model.state.value)) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            ComposeTree.settle(100)
        }
    }

    @Test
    fun theTrashScreenRestoresARowAndEmptiesThroughItsDialog() {
        until("the list") { it.recordings.size == 3 }
        model.selectAll()
        // The confirmation names the count of selected rows, here 3; deleteSelected is then called
        // directly rather than tapped.
        model.askDeleteSelected()
        ComposeTree.settle()
        assertTrue(ComposeTree.shows("Delete 3 recordings?"))
        model.deleteSelected()
        // busy must also be false, so the move to the trash has finished before the trash screen
        // opens.
        until("the trash") { it.trashed.size == 3 && !it.busy }

        model.showTrash()
        assertTrue(ComposeTree.shows("Each recording here is removed for good 30 days after it was deleted."))
        // The first row's Restore.
        ComposeTree.tap("Restore", exact = true)
        // One restore leaves 2 in the trash and 1 back in the list.
        until("one back") { it.trashed.size == 2 && it.recordings.size == 1 && !it.busy }

        ComposeTree.tap("Empty trash")
        assertTrue(ComposeTree.shows("Delete 2 recordings for good?"))
        ComposeTree.tap("Delete forever")
        until("an empty trash") { it.trashed.isEmpty() && !it.busy }
        assertTrue(ComposeTree.shows("Nothing here."))
        // Three files were copied and two deleted for good, so only the restored recording's file
        // remains.
        assertEquals(1, folder.list()!!.size)
    }

    @Test
    fun restoreAllFromTheTrashScreen() {
        until("the list") { it.recordings.size == 3 }
        model.selectAll()
        model.askDeleteSelected()
        // Unlike the first test, the delete follows the ask with no settle in between.
        model.deleteSelected()
        until("the trash") { it.trashed.size == 3 && !it.busy }
        model.showTrash()

        ComposeTree.tap("Restore all")

        until("all back") { it.trashed.isEmpty() && it.recordings.size == 3 && !it.busy }
    }

    @Test
    fun theWhenOffScreenKeepsTheChoiceTapped() {
        model.showScreen(Screen.AWAY_FROM_WIFI)
        assertTrue(ComposeTree.shows("Some banking apps won't open while Developer options or debugging is on."))
        // The mode must differ from TURN_ALL_OFF first, so the later checks show that the tap
        // changed it.
        assertFalse(Revive.mode(app) == OffMode.TURN_ALL_OFF)

        ComposeTree.tap("Turn all debugging off")

        assertEquals(OffMode.TURN_ALL_OFF, Revive.mode(app))
        // The choice reaches both the stored mode and the screen's state.
        assertEquals(OffMode.TURN_ALL_OFF, model.state.value.offMode)
    }
}

/*
 * Checks the trash for recordings kept in the app's own folder: moving them in, restoring them,
 * deleting them for good, retention moving old or short ones in, purging trashed files whose time
 * is up, and the hidden trash name format. Setup registers a MediaStore stub under the "media"
 * authority, marks external storage unmounted and creates the folder. Each case then copies a
 * sample Ogg file under chosen names. It reads the result back through a fresh RecordingLibrary
 * scan, so every check sees what is on disk at that moment.
 */
package com.lormevan.jemrec.capture

import android.app.Application
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.recordings.RecordingLibrary
import com.lormevan.jemrec.recordings.Retention
import com.lormevan.jemrec.recordings.TrashNames
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment
import stubs.media.MediaStoreProvider

/** Recordings in the app's own storage go to the trash, come back, and leave it for good. */
@RunWith(RobolectricTestRunner::class)
class TrashTest {
    /**
     * Robolectric gives each test its own application, so preferences and files start over in
     * every case.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter rather than a stored value, so the path is worked out from the live context on each
     * use.
     */
    private val folder get() = File(app.getExternalFilesDir(null), "recordings")
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private val day = 86_400_000L

    @Before
    fun appStorageOnly() {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        // With external storage unmounted, the cases only touch the app-specific folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        folder.mkdirs()
    }

    /**
     * Every placed recording is a copy of the same sample clip, which later cases treat as 3 s
     * long. The timestamp and the in/out part of the name carry the meaning, and overwrite lets a
     * name be placed again.
     */
    private fun place(name: String) = File(folder, name).also { File("src/test/data/call.ogg").copyTo(it, overwrite = true) }
    /**
     * Both helpers scan anew on each call, so a check made after a change never sees an older
     * listing.
     */
    private fun listed() = RecordingLibrary.list(app, RecordingLibrary.scan(app), false)
    private fun trashed() = RecordingLibrary.trashed(app, RecordingLibrary.scan(app))

    @Test
    fun deleteTwoRestoreOneThenTheOtherGoesForGood() {
        place("20261101_101010_in.ogg")
        place("20261102_111111_out.ogg")
        place("20261103_121212_in.ogg")
        // The first two recordings are trashed and the 20261103 one stays as the control.
        val victims = listed().filter { it.name != "20261103_121212_in.ogg" }

        // As the list's delete does it.
        val result = Trash.inBulk(app, victims, true) { Trash.trash(app, it.uri, it.filePath, it.name) }
        assertEquals(2, result.deleted)
        assertEquals(listOf("20261103_121212_in.ogg"), listed().map { it.name })
        val bin = trashed()
        assertEquals(setOf("20261101_101010_in.ogg", "20261102_111111_out.ogg"), bin.map { it.name }.toSet())
        // Each waits 30 days from now.
        bin.forEach { assertTrue(it.expiresAtMillis!! in System.currentTimeMillis() + 30 * day - 60_000..System.currentTimeMillis() + 30 * day) }

        // Restore one from the trash screen: back in the list under its name.
        assertEquals(0, Trash.inBulk(app, bin.take(1), false) { TrashAction(app, false)(it) }.failed)
        assertEquals(2, listed().size)
        // The restored recording shows under the same name it had before it was trashed.
        assertEquals(bin.first().name in listed().map { it.name }, true)

        // The other goes for good.
        val rest = trashed().single()
        assertEquals(true, rest.location.deleteForGood(app))
        assertEquals(emptyList<Any>(), trashed())
        // Two files remain: the recording that was never trashed and the restored one. Nothing is
        // left of the file deleted for good.
        assertEquals(2, folder.listFiles()!!.size)
    }

    @Test
    fun autoDeleteMovesOldRecordingsToTheTrashAndSparesKeptOnes() {
        val now = System.currentTimeMillis()
        val stamp = java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.US)
        // Ages of 40, 50 and 2 days, with names in the same yyyyMMdd_HHmmss form the recordings
        // use.
        val old = stamp.format(java.util.Date(now - 40 * day)) + "_in.ogg"
        val keptOld = stamp.format(java.util.Date(now - 50 * day)) + "_out.ogg"
        val fresh = stamp.format(java.util.Date(now - 2 * day)) + "_in.ogg"
        listOf(old, keptOld, fresh).forEach(::place)
        // Marking the 50-day recording as kept is what must spare it from the age rule.
        com.lormevan.jemrec.recordings.KeptStore.set(app, listOf(keptOld), true)

        // As the settings' auto-delete choice does it.
        Retention.save(app, "auto_delete_after_days", Retention.AGE_CHOICES[1])
        val result = Retention.run(app)

        // AGE_CHOICES[1] is 30 days. Of 40, 50 (kept) and 2 days, only the 40-day recording is
        // moved.
        assertEquals(1, result.deleted)
        assertEquals(setOf(keptOld, fresh), listed().map { it.name }.toSet())
        assertEquals(listOf(old), trashed().map { it.name })
    }

    @Test
    fun theTrashIsPurgedOnceItsThirtyDaysAreUpAndNotBefore() {
        val now = System.currentTimeMillis()
        // Expired 1 s ago, written by TrashNames.
        val expired = File(folder, TrashNames.nameFor(now - 1000, "20261001_101010_in.ogg")).apply { writeText("x") }
        // Written by Trash.nameFor instead, with 30 days still to go, so both name writers are
        // exercised.
        val waiting = File(folder, Trash.nameFor(now + 30 * day, "20261002_101010_in.ogg")).apply { writeText("x") }
        // A file whose name is no trash name is never purged.
        val other = File(folder, ".trashed-soon-20261003_101010_in.ogg").apply { writeText("x") }

        Retention.run(app)

        assertEquals(false, expired.exists())
        assertTrue(waiting.exists())
        assertTrue(other.exists())
        // A run also stores the time of the run under "auto_delete_last_run".
        assertTrue(app.getSharedPreferences("jemrec", 0).getLong("auto_delete_last_run", 0) > 0)
    }

    @Test
    fun theShortRuleSparesMessagesAndRecordingsOfUnknownLength() {
        place("20261101_101010_in.ogg") // 3 s
        place("20261102_101010_in.ogg") // 3 s, a message
        // Plain text with no Ogg pages, so its length cannot be read.
        File(folder, "20261103_101010_in.ogg").writeText("no Ogg pages: length unknown")
        // commit() writes at once, so the message set is already stored when Retention runs.
        app.getSharedPreferences("jemrec", 0).edit().putStringSet("message_recordings", setOf("20261102_101010_in.ogg")).commit()

        // Under 5 s goes; 10 and 30 s would take it too; the first choice of each list is off.
        assertEquals(listOf(0, 5, 10, 30), Retention.SHORT_CHOICES)
        assertEquals(listOf(0, 30, 90, 180, 365), Retention.AGE_CHOICES)
        Retention.save(app, "auto_delete_shorter_than", 5)
        assertEquals(5, Retention.minSeconds(app))
        // Of the three, only the 3 s recording that is not a message is under 5 s. The message and
        // the one of unknown length stay.
        assertEquals(1, Retention.run(app).deleted)
        assertEquals(listOf("20261101_101010_in.ogg"), trashed().map { it.name })

        // Both rules off: nothing more is moved.
        Retention.save(app, "auto_delete_shorter_than", Retention.SHORT_CHOICES[0])
        place("20261104_101010_in.ogg")
        // With the short rule at 0, a new 3 s recording is left where it is.
        assertEquals(0, Retention.run(app).deleted)
    }

    @Test
    fun trashNamesRoundTripAndBothWritersReadAlike() {
        val at = 1_700_000_123_456L
        for (name in listOf("20231114_221320_in.ogg", "Ann Lee@+15550100_20240102030405.ogg", "a%40b_c-d.ogg", "+15550100_20240102030405.ogg")) {
            val hidden = TrashNames.nameFor(at, name)
            // 1,700,000,123,456 ms becomes 1,700,000,123 seconds in the name, and the 456 ms are
            // dropped.
            assertTrue(hidden.startsWith(".trashed-1700000123-"))
            // Whole seconds only.
            assertEquals(name to 1_700_000_123_000L, TrashNames.parse(hidden))
            // A name from Trash.nameFor parses to the same pair as one from TrashNames.
            assertEquals(name to 1_700_000_123_000L, TrashNames.parse(Trash.nameFor(at, name)))
        }
        // @ and _ are escaped in an Honor name, so the name Honor's Phone app reads is not seen.
        assertEquals(".trashed-1700000123-Ann Lee%40+15550100%5F20240102030405.ogg", TrashNames.nameFor(at, "Ann Lee@+15550100_20240102030405.ogg"))
        assertNull(TrashNames.parse("20231114_221320_in.ogg"))
        // A trash prefix with nothing after it, and seconds that are not a number, both parse to
        // null.
        assertNull(TrashNames.parse(".trashed-1700000123-"))
        assertNull(TrashNames.parse(".trashed-x-a.ogg"))
    }
}

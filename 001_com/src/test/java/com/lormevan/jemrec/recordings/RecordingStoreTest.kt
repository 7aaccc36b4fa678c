/*
 * RecordingStore.open is exercised on two fallback paths, and each test registers
 * MediaStoreProvider under the "media" authority before any open. In the first test a stored tree
 * URI points at a folder that cannot be reached, so open returns a MediaStore target. In the
 * second, external storage is unmounted, so open returns a plain file under the app's recordings
 * folder. In both, a byte is written through the target's descriptor and publish is called, so the
 * name is taken when a second open asks for it.
 */
package com.lormevan.jemrec.recordings

import android.app.Application
import android.content.Context
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment
import stubs.media.MediaStoreProvider

/** Where a recording goes: the chosen folder, else MediaStore's Recordings/JemRec, else the app's own storage. */
@RunWith(RobolectricTestRunner::class)
class RecordingStoreTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun aChosenFolderThatIsGoneFallsBackToMediaStore() {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // commit() writes the tree URI before open reads it; the URI names a folder that
        // folderReachable reports as unreachable, so open passes it over.
        app.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit()
            .putString("recordings_tree_uri", "content://com.android.externalstorage.documents/tree/primary%3AGone").commit()
        val target = RecordingStore.open(app, "20231114_221320_in.ogg")!!
        // The "media" authority and a null filePath together show that the MediaStore target was
        // chosen rather than a file.
        assertEquals("media", target.uri.authority)
        assertEquals(null, target.filePath)
        assertEquals(false, RecordingStore.folderReachable(app))
        // A name MediaStore already holds comes back as the name it gave.
        target.descriptor.fileDescriptor.let { java.io.FileOutputStream(it).write(1) }
        assertTrue(target.publish())
        val second = RecordingStore.open(app, "20231114_221320_in.ogg")!!
        assertTrue(second.publish())
        // Publishing a second entry with the same name through MediaStore ends with " (1)" added,
        // the name the provider gave back.
        assertEquals("20231114_221320_in (1).ogg", second.name)
    }

    @Test
    fun whenMediaStoreTakesNothingTheAppsOwnStorageTakesIt() {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        // With external storage unmounted, MediaStore takes nothing and the target is a file, so
        // filePath is non-null only on this path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        val first = RecordingStore.open(app, "20231114_221320_in.ogg")!!
        assertTrue(first.filePath!!.endsWith("/recordings/20231114_221320_in.ogg"))
        java.io.FileOutputStream(first.descriptor.fileDescriptor).write(1)
        assertTrue(first.publish())
        // A taken name gets the first free " (n)".
        val second = RecordingStore.open(app, "20231114_221320_in.ogg")!!
        // With the first name taken, the app-storage path skips to " (2)", so its numbering
        // differs from MediaStore's " (1)".
        assertEquals("20231114_221320_in (2).ogg", second.name)
        // abandon removes the unpublished second file, so the listing holds only the first
        // recording.
        second.abandon()
        assertEquals(listOf("20231114_221320_in.ogg"), RecordingStore.listAppStorage(app).map { it.name })

        // The list shows the app's own recording; a kept one shows as kept, and unkept again.
        val scan = { RecordingLibrary.list(app, RecordingLibrary.scan(app), false).single() }
        assertEquals(first.filePath, scan().filePath)
        // KeptStore is keyed by file name, and the same set call both marks and unmarks a
        // recording.
        KeptStore.set(app, listOf("20231114_221320_in.ogg"), true)
        assertTrue(scan().kept)
        KeptStore.set(app, listOf("20231114_221320_in.ogg"), false)
        assertEquals(false, scan().kept)
    }
}

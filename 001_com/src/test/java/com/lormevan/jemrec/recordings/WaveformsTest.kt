package com.lormevan.jemrec.recordings

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.audio.PcmDecoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.media.OggOpusExtractor
import stubs.media.OpusDecoding
import java.io.File

/**
 * The shape of a real Ogg Opus recording (1.5 s of a loud tone, then 1.5 s near silence), worked
 * out by the app's decoder through the stand-ins for the phone's extractor and Opus decoder, and
 * kept in the cache.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [OggOpusExtractor::class])
class WaveformsTest {
    private lateinit var app: Application
    private lateinit var recording: File
    private lateinit var uri: Uri

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        OpusDecoding.install()
        recording = File(app.filesDir, "20261020_165705_out.ogg")
        File("src/test/data/call.ogg").copyTo(recording, overwrite = true)
        uri = Uri.fromFile(recording)
        synchronized(WaveformCache.inMemory) { WaveformCache.inMemory.clear() }
        WaveformCache.writing.clear()
    }

    @Test
    fun shapeOfARecordingIsWorkedOutAndKept() {
        val levels = Waveforms.levels(app, recording.name, uri) { true }!!
        assertEquals(800, levels.size)
        assertTrue("the tone is full height", levels.subList(20, 380).all { it > 0.8f })
        assertTrue("the near silence is flat", levels.subList(420, 780).all { it < 0.1f })

        // Kept on disc, one byte a bar; read back once the audio and the memory are gone.
        assertEquals(800L, WaveformCache.cacheFile(app, recording.name).length())
        recording.delete()
        synchronized(WaveformCache.inMemory) { WaveformCache.inMemory.clear() }
        val kept = Waveforms.levels(app, recording.name, uri) { true }!!
        levels.indices.forEach { assertEquals(levels[it], kept[it], 1 / 255f) }
    }

    @Test
    fun noShapeWhileWrittenStoppedOrUnreadable() {
        WaveformCache.writing.add(recording.name)
        assertNull(Waveforms.levels(app, recording.name, uri) { true })
        WaveformCache.writing.clear()

        assertNull(Waveforms.levels(app, recording.name, uri) { false })
        assertTrue(!WaveformCache.cacheFile(app, recording.name).exists())

        File(app.filesDir, "broken.ogg").writeText("not audio")
        assertNull(Waveforms.levels(app, "broken.ogg", Uri.fromFile(File(app.filesDir, "broken.ogg"))) { true })
    }

    @Test
    fun partsDecodedAtOnceMatchOnePass() {
        // Three parts of a second: each later part starts a second early, so the part before must
        // reach to where its share ends for the overlap to cover the later part's first frames.
        val whole = PcmDecoder.decodeFrames(app, uri, 3_000_000L, 1) { true }
        val parts = PcmDecoder.decodeFrames(app, uri, 3_000_000L, 3) { true }
        whole.indices.forEach { assertEquals("frame $it", whole[it], parts[it], whole[it] / 100) }
    }
}

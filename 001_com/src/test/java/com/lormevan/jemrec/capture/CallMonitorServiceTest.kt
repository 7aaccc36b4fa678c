/*
 * Runs whole calls through InProcessDaemon and a CallMonitorService built by Robolectric. It
 * checks what ends up in the MediaStore that MediaStoreProvider serves, in the recordings list and
 * in the notices. daemon() gives app and daemon the same token, turns the recorder on, registers
 * the provider and starts the daemon. Each call then follows an order: send the mode, play a tone,
 * step through ringing and off-hook, wake the service, wait for captured audio, hang up, wake it
 * again. The saver works off the test thread, so waitFor polls results every 100 ms for up to a
 * minute.
 */
package com.lormevan.jemrec.capture

import com.lormevan.jemrec.ComposeTree
import com.lormevan.jemrec.RecordPromptActivity
import android.app.Application
import android.app.NotificationManager
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.content.Intent
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.audio.OggPages
import com.lormevan.jemrec.recorder.DaemonClient
import com.lormevan.jemrec.recorder.RecorderSwitch
import com.lormevan.jemrec.recordings.FileNames
import com.lormevan.jemrec.recordings.RecordingLibrary
import com.lormevan.jemrec.recordings.RecordingSaver
import com.lormevan.jemrec.recordings.SaveJournal
import com.lormevan.jemrec.recordings.SavePlan
import com.lormevan.jemrec.recordings.RecordingTags
import com.lormevan.jemrec.shell.InProcessDaemon
import io.github.jaredmdobson.concentus.OpusDecoder
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.media.MediaStoreProvider

/** Calls driven through the real daemon in-process, followed and saved by the app's call monitor. */
@RunWith(RobolectricTestRunner::class)
class CallMonitorServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** The recordings in MediaStore: each one's uri, display name, relative path and pending flag. */
    private fun stored(): List<List<Any?>> {
        // Every recording is looked up in the "external_primary" volume's audio collection.
        val collection = MediaStore.Audio.Media.getContentUri("external_primary")
        return app.contentResolver.query(collection, arrayOf("_id", "_display_name", "relative_path", "is_pending"), null, null, null)!!.use {
            buildList {
                // The columns are read by index in the order asked for. An is_pending value of 0
                // means the saved file is published.
                while (it.moveToNext()) add(listOf(ContentUris.withAppendedId(collection, it.getLong(0)), it.getString(1), it.getString(2), it.getInt(3)))
            }
        }
    }

    @Before
    fun daemon() {
        // Sends Robolectric's log output to standard out, where the service's and the daemon's
        // messages can be followed.
        org.robolectric.shadows.ShadowLog.stream = System.out
        app.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit()
            .putString("daemon_token", TOKEN).commit()
        RecorderSwitch.set(app, true)
        // The provider answers the "media" authority that the MediaStore queries and saves go to.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        // External storage must read as mounted for saves to shared storage to be attempted.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        InProcessDaemon.start(TOKEN)
    }

    /** Starts a call the daemon records, with [frames] of audio, and follows it. */
    private fun callWithAudio(monitor: ServiceController<CallMonitorService>, frames: Int): String {
        // The tone is queued before the call, so the recording has audio from its start.
        InProcessDaemon.tone(frames)
        InProcessDaemon.callState(TelephonyManager.CALL_STATE_RINGING)
        // Ringing then off-hook is an answered incoming call, which matches the incoming flag
        // passed to wake.
        InProcessDaemon.callState(TelephonyManager.CALL_STATE_OFFHOOK)
        // The name of the file the daemon started recording, or null if it held off.
        val name = InProcessDaemon.recording()
        assertNotNull("the daemon did not start recording", name)
        monitor.wake(CallMonitorService.CALL_STARTED, true, name)
        return name!!
    }

    /** A call recorded automatically, its mode handed to the daemon, with a second of audio; the monitor follows it. */
    private fun automaticCall(): Pair<ServiceController<CallMonitorService>, String> {
        // The mode has to reach the daemon, with sendMode reporting success, before the call
        // rings, since the daemon decides at the call whether to record.
        LastCallReport.set(app, RecordingMode.AUTOMATIC)
        assertTrue(runBlocking { DaemonClient.sendMode(app) })
        val monitor = Robolectric.buildService(CallMonitorService::class.java).create()
        // 48000 frames at the decoder's 48 kHz is one second of audio.
        return monitor to callWithAudio(monitor, 48000)
    }

    /** Ends the call once its audio is captured; the daemon's file then goes by [tagged] (a take of the answering machine's). */
    private fun endCall(monitor: ServiceController<CallMonitorService>, name: String, tagged: String = name) {
        // The tone has been captured once the daemon's file stops growing for a second.
        var size = -1L
        // Each pass sleeps a second and remembers the size. It is done once the file is over 2000
        // bytes and has not changed since the previous pass. A missing file counts as 0.
        waitFor("the call audio") {
            val now = InProcessDaemon.held().firstOrNull { it == name }?.let { File(System.getProperty("jemrec.folder"), it).length() } ?: 0L
            (now > 2000 && now == size).also { size = now; Thread.sleep(1000) }
        }
        InProcessDaemon.hangUp()
        // Renaming the daemon's file before CALL_ENDED gives it the answering machine's tag.
        if (tagged != name) assertTrue(File(System.getProperty("jemrec.folder"), name).renameTo(File(System.getProperty("jemrec.folder"), tagged)))
        // CALL_ENDED carries the file's final name, so the monitor saves the file that is actually
        // there.
        monitor.wake(CallMonitorService.CALL_ENDED, true, tagged)
    }

    @Test
    fun aCallIsRecordedSavedTaggedAndTold() {
        val (monitor, name) = automaticCall()
        endCall(monitor, name)

        // A finished save means the daemon holds no file and the service has stopped itself.
        waitFor("the saved recording") { InProcessDaemon.held().isEmpty() && shadowOf(monitor.get()).isStoppedBySelf }
        // In the shared Recordings/JemRec folder, published, named as the file-name setting says.
        val (uri, savedName, path, pending) = stored().single()
        assertEquals(Environment.DIRECTORY_RECORDINGS + "/JemRec", path)
        assertEquals(0, pending)
        val parsed = FileNames.parse(savedName as String)!!
        // Rebuilding the name from its parsed start time in DATE format must give back the same
        // name.
        assertEquals(savedName, FileNames.build(FileNames.Format.DATE, parsed.startedAt, true, null))
        // The saved audio is copied out of the provider into a temp file so it can be read as a
        // File twice.
        val saved = File.createTempFile("saved", ".ogg").apply {
            deleteOnExit()
            app.contentResolver.openInputStream(uri as Uri)!!.use { input -> outputStream().use { input.copyTo(it) } }
        }

        // Ogg Opus with JemRec's tags, and one second of the call's audio.
        val (headers, _) = FileInputStream(saved).use { RecordingTags.readHeaders(it.buffered()) }
        val tags = headers!!.tags
        // The comment fields start at bodyStart within the tags packet's bytes.
        val facts = RecordingTags.facts(RecordingTags.parseTags(tags.bytes.copyOfRange(tags.bodyStart, tags.bytes.size))!!.fields)!!
        assertEquals(true, facts.incoming)
        // Start times are compared in whole seconds, as the file name may not hold milliseconds.
        assertEquals(parsed.startedAt / 1000, facts.startedAt!! / 1000)
        val decoded = decodedFrames(saved)
        // One second is 48000 frames. The check allows from one 960-frame Opus packet short to two
        // over.
        assertTrue("$decoded frames", decoded in 48000 - 960..48000 + 2 * 960)

        // The recordings list shows it: who, which way, when and how long.
        val listed = RecordingLibrary.list(app, RecordingLibrary.scan(app), false).single()
        assertEquals(savedName, listed.name)
        assertEquals(true, listed.incoming)
        assertEquals(facts.startedAt, listed.startUtc)
        // One second of audio must list as 980 to 1060 ms.
        assertTrue("${listed.durationMillis} ms", listed.durationMillis in 980L..1060L)

        // The after-call notice tells of it.
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // The after-call notice text starts with the recorded length in minutes and seconds, 0:01
        // for this call.
        assertTrue(notices.any { shadowOf(it).contentText.toString().startsWith("Recorded, 0:01") })
    }

    @Test
    fun aCallTheAnsweringMachineTookIsSavedAndListedAsAMessage() {
        val (monitor, name) = automaticCall()
        // The daemon tags the machine's take with where the message starts, 1.2 s in.
        endCall(monitor, name, name.replace("_in.dat", "_msg1200_in.dat"))
        waitFor("the saved message") { InProcessDaemon.held().isEmpty() && shadowOf(monitor.get()).isStoppedBySelf }
        // The tag in the name is what makes the listed recording a message.
        assertTrue(RecordingLibrary.list(app, RecordingLibrary.scan(app), false).single().message)
    }

    /** Ask first: the call raises the record prompt; its answer comes back with the prompt's ticket. */
    private fun askedCall(monitor: ServiceController<CallMonitorService>, answer: String) {
        // ON_DEMAND is the ask-first mode. It is sent to the daemon before the call, like the
        // automatic one.
        LastCallReport.set(app, RecordingMode.ON_DEMAND)
        assertTrue(runBlocking { DaemonClient.sendMode(app) })
        InProcessDaemon.tone(48000)
        InProcessDaemon.callState(TelephonyManager.CALL_STATE_RINGING)
        InProcessDaemon.callState(TelephonyManager.CALL_STATE_OFFHOOK)
        // The daemon holds off and wakes the app with no recording's name.
        assertEquals(null, InProcessDaemon.recording())
        // The name extra becomes "" since there is no recording yet.
        monitor.wake(CallMonitorService.CALL_STARTED, true, null)
        // The service raised the prompt as an activity start, which Robolectric records instead of
        // running.
        val prompt = shadowOf(app).nextStartedActivity
        assertEquals("com.lormevan.jemrec.RecordPromptActivity", prompt.component!!.className)
        // The user answers on the prompt; its answer reaches the service with the prompt's ticket.
        Robolectric.buildActivity(RecordPromptActivity::class.java, prompt).setup()
        ComposeTree.tap(answer)
        // The tap asks to start the service again. That intent is replayed into this same
        // controller with start id 2, after wake's 1.
        monitor.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    }

    @Test
    fun askFirstRecordStartsTheRecordingAndSavesIt() {
        val monitor = Robolectric.buildService(CallMonitorService::class.java).create()
        askedCall(monitor, "Record")
        // The daemon starts recording only after the Record answer reaches it.
        waitFor("the daemon's on-demand start") { InProcessDaemon.recording() != null }
        waitFor("the call's notice to say it records") {
            shadowOf(monitor.get()).lastForegroundNotification?.let { shadowOf(it).contentText } == "Recording this call"
        }
        // The recording's name comes from the daemon, since the wake carried none.
        endCall(monitor, InProcessDaemon.recording()!!)
        waitFor("the saved recording") { InProcessDaemon.held().isEmpty() && shadowOf(monitor.get()).isStoppedBySelf }
        assertEquals(1, stored().size)
    }

    @Test
    fun askFirstDontRecordSavesNothing() {
        val monitor = Robolectric.buildService(CallMonitorService::class.java).create()
        askedCall(monitor, "Don't record")
        // Gives a wrongly sent start time to reach the daemon before checking that none did.
        Thread.sleep(1000)
        assertEquals(null, InProcessDaemon.recording())
        InProcessDaemon.hangUp()
        monitor.wake(CallMonitorService.CALL_ENDED, true, null)
        waitFor("the monitor to stop") { shadowOf(monitor.get()).isStoppedBySelf }
        // Nothing is left with the daemon and nothing was saved.
        assertEquals(emptyList<String>(), InProcessDaemon.held())
        assertEquals(emptyList<Any>(), stored())
    }

    @Test
    fun aSaveCutOffAfterPublishingOnlyDeletesTheDaemonsCopy() {
        val (monitor, name) = automaticCall()
        InProcessDaemon.hangUp()
        // The journal says every file of it was published before the process went.
        val published = SaveJournal.Publishing(
            name,
            listOf(SaveJournal.Part(SaveJournal.Place(Uri.parse("content://media/external_primary/audio/media/9"), null),
                "20231114_221320_in.ogg", 1_700_000_000_000, true, 1, true, false, true, -1, false)),
            null, emptyList(),
        )
        // The plan is stored under the daemon's name for the recording.
        SavePlan.put(app, name, published)

        // reconcile reports one triple per recording it found: the name, a flag and the outcome.
        val outcomes = runBlocking { RecordingSaver.reconcile(app) }
        assertEquals(listOf(Triple(name, true, RecordingSaver.Outcome.Skipped)), outcomes)
        // The daemon's copy is gone, the store holds nothing new, and the plan has been removed.
        assertEquals(emptyList<String>(), InProcessDaemon.held())
        assertEquals(emptyList<Any>(), stored())
        assertEquals(null, SavePlan.of(app, name))
    }

    /** Decodes every audio packet of an Ogg Opus file; the frames less the pre-skip. */
    private fun decodedFrames(file: File): Int {
        val input = file.inputStream().buffered()
        // Decodes at 48 kHz in stereo.
        val decoder = OpusDecoder(48000, 2)
        // 5760 samples per channel is the longest Opus frame, 120 ms at 48 kHz.
        val pcm = ShortArray(5760 * 2)
        var preSkip = 0
        var frames = 0
        var packet = java.io.ByteArrayOutputStream()
        var index = 0
        while (true) {
            val page = OggPages.next(input).page ?: break
            var at = page.bodyStart
            for (i in 0 until page.segments) {
                // The lacing table starts right after the 27-byte page header.
                val length = page.bytes[27 + i].toInt() and 0xff
                packet.write(page.bytes, at, length)
                at += length
                // A lacing value under 255 ends a packet. A value of 255 means the packet carries
                // on into the next segment.
                if (length < 255) {
                    val bytes = packet.toByteArray()
                    packet = java.io.ByteArrayOutputStream()
                    when (index++) {
                        // The first packet is OpusHead, whose pre-skip is a little-endian 16-bit
                        // value at offset 10. The second, OpusTags, holds no audio.
                        0 -> preSkip = ByteBuffer.wrap(bytes, 10, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt()
                        1 -> {}
                        else -> frames += decoder.decode(bytes, 0, bytes.size, pcm, 0, 5760, false)
                    }
                }
            }
        }
        // The pre-skip samples are decoder warm-up, so they are not counted as audio.
        return frames - preSkip
    }

    companion object {
        const val TOKEN = "0123456789abcdef0123456789abcdef"

        /** The daemon's wake, as its `am start-foreground-service` delivers it. */
        fun ServiceController<CallMonitorService>.wake(action: String, incoming: Boolean, name: String?, token: String = TOKEN) =
            withIntent(Intent(action).putExtra("token", token).putExtra("incoming", incoming).putExtra("name", name ?: ""))
                .startCommand(0, 1)

        /**
         * Polls every 100 ms and fails the test once 60 s pass without check returning true.
         */
        fun waitFor(what: String, check: () -> Boolean) {
            val until = System.currentTimeMillis() + 60_000
            while (!check()) {
                assertTrue("timed out waiting for $what", System.currentTimeMillis() < until)
                Thread.sleep(100)
            }
        }
    }
}

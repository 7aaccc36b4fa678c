package com.lormevan.jemrec.ui

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.shell.InProcessDaemon
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

private fun clip(app: Application): String =
    app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

/** "Copy a report": the daemon's call report (`C`) and the app's settings, on the clipboard. */
@RunWith(RobolectricTestRunner::class)
class CopyCallReportTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun theDaemonsReportLandsOnTheClipboard() = runBlocking {
        app.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit().putString("daemon_token", TOKEN).commit()
        InProcessDaemon.start(TOKEN)
        callReportToClipboard(app)
        val lines = clip(app).lines()
        assertTrue(lines[0], lines[0].startsWith("JemRec ") && lines[0].endsWith(" - call report"))
        assertTrue(lines[1], lines[1].startsWith("Phone: "))
        assertEquals("Settings: messenger calls off; exact call tracking on; answering machine off", lines[2])
        // The rest is the daemon's own answer.
        assertTrue(lines[3], lines[3].startsWith("Recorder: build "))
    }

    companion object {
        val TOKEN = "c0pyca11" + java.lang.Long.toHexString(System.nanoTime())
    }
}

/** The call report when the daemon cannot be asked (a class, and so a JVM, of its own: the client keeps the token it read). */
@RunWith(RobolectricTestRunner::class)
class CopyCallReportUnaskedTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun aDaemonThatCannotBeAskedIsSaid() = runBlocking {
        // Another token fails the handshake, as an older or stopped daemon gives no answer.
        app.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit().putString("daemon_token", "0ther")
            .putBoolean("call_tracking", false).commit()
        CopyCallReport(app).run()
        val lines = clip(app).lines()
        assertEquals("Settings: messenger calls off; exact call tracking off; answering machine off", lines[2])
        assertEquals("Recorder: could not be asked - it is not running, or it is older than this app.", lines[3])
    }
}

package com.lormevan.jemrec.adb

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

/** Pairing and a shell command through the app's adb layer, against the adbd stand-in. */
@RunWith(RobolectricTestRunner::class)
class AdbTransportTest {
    private fun freePort() = ServerSocket(0).use { it.localPort }

    @Test
    fun pairsWithTheCodeThenRunsAShellCommand() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        AdbTransport.close() // another test's connection may still stand in this process
        val port = freePort()
        val pairPort = freePort()
        Thread {
            stubs.adbd.Adbd.main(arrayOf("--port", "$port", "--pair-port", "$pairPort", "--pin", "482913"))
        }.apply { isDaemon = true }.start()
        Thread.sleep(300)

        assertTrue(AdbTransport.pair(context, "127.0.0.1", pairPort, "111111").isFailure)
        assertTrue(AdbTransport.connect(context, "127.0.0.1", port).isFailure)
        AdbTransport.pair(context, "127.0.0.1", pairPort, "482913").getOrThrow()
        AdbTransport.connect(context, "127.0.0.1", port).getOrThrow()
        assertEquals("hi", AdbTransport.exec("echo hi").getOrThrow().trim())
        // The phone's shell ends under a command: the next command opens a fresh one.
        assertTrue(AdbTransport.exec("kill -9 \$\$").isFailure)
        assertEquals("again", AdbTransport.exec("echo again").getOrThrow().trim())
    }
}

package com.lormevan.jemrec.adb

import android.content.Context
import android.util.Log

import io.github.muntashirakon.adb.AdbInputStream
import io.github.muntashirakon.adb.AdbOutputStream
import io.github.muntashirakon.adb.AdbStream
import io.github.muntashirakon.adb.android.AdbMdns

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * One shared ADB connection for the app.
 */
object AdbTransport {
    /**
     * Serializes exec and restartAdbd, because they share one shell stream and its reader.
     */
    private val mutex = Mutex()

    /** Port of the last successful connect, or 0. */
    @Volatile
    var connectedPort: Int = 0
        internal set

    /**
     * NONE also remains after an autoConnect that threw before any port was tried.
     */
    enum class ConnectOutcome {
        NONE,

        /** Connected, via the mDNS-advertised port or 5555. */
        CONNECTED,

        /** No mDNS advertisement was found. */
        NOT_FOUND,

        /** The mDNS-advertised port did not accept our connection. */
        REFUSED,
    }

    /** What the last autoConnect attempt found. */
    @Volatile
    var lastConnect: ConnectOutcome = ConnectOutcome.NONE

    /** Last observed connection state, updated by [isConnected]. */
    @Volatile var lastKnownConnected: Boolean = false
    @Volatile internal var manager: JemAdbConnectionManager? = null
    @Volatile internal var shell: ShellSession? = null

    fun manager(context: Context): JemAdbConnectionManager {
        val m = manager
        if (m != null) return m
        // The first caller's context creates the manager; later contexts are ignored. The
        // application context keeps this object from holding an Activity.
        return synchronized(this) {
            manager ?: JemAdbConnectionManager(context.applicationContext).also { manager = it }
        }
    }

    /**
     * Any exception from the manager counts as disconnected.
     */
    fun isConnected(): Boolean =
        try {
            (manager?.isConnected == true).also { lastKnownConnected = it }
        } catch (_: Throwable) {
            lastKnownConnected = false
            false
        }

    /** Pairs with adbd using a wireless-debugging pairing code. */
    suspend fun pair(context: Context, host: String, pairingPort: Int, code: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching { manager(context).pair(host, pairingPort, code) }
                .map { Unit }
        }

    /** Connect to the local adbd: first on the port advertised over mDNS as
     *  `adb-tls-connect`, then on the legacy fixed port 5555. The result is
     *  also recorded in [lastConnect].
     *
     *      Result.success       → connected
     *      Result.failure(...)  → not connected, message tells the user why
     */
    suspend fun autoConnect(context: Context, timeout: Long): Result<Unit> =
        withContext(Dispatchers.IO) {
            // Reset first so an attempt that throws early never leaves an earlier CONNECTED
            // behind.
            lastConnect = ConnectOutcome.NONE
            runCatching {
                val m = manager(context)
                if (m.isConnected) {
                    Log.i("JemRec", "autoConnect: already connected")
                    lastConnect = ConnectOutcome.CONNECTED
                    return@runCatching
                }

                // The shell session belongs to the old connection; drop it.
                runCatching { shell?.close() }
                shell = null

                // 1. mDNS discovery of the current wireless-debugging port.
                val discovered = discoverPort(context, "adb-tls-connect", timeout)
                if (discovered != null) {
                    Log.i("JemRec", "autoConnect: mDNS found connect port $discovered")
                    val ok = runCatching { m.connect("127.0.0.1", discovered) }
                        .onFailure { Log.w("JemRec", "autoConnect: port $discovered refused us - ${it.message}") }
                        .getOrDefault(false)
                    // connect can return false or throw while the manager still reports a live
                    // connection, so isConnected is checked as well.
                    if (ok || m.isConnected) {
                        lastConnect = ConnectOutcome.CONNECTED
                        connectedPort = discovered
                        return@runCatching
                    }
                    Log.w("JemRec", "autoConnect: mDNS port $discovered did not accept us")
                    // REFUSED or NOT_FOUND stays recorded if 5555 also fails. This tells the
                    // caller which way mDNS went wrong.
                    lastConnect = ConnectOutcome.REFUSED
                } else {
                    Log.i("JemRec", "autoConnect: no mDNS advertisement (Wi-Fi off, Wireless debugging off, or not allowed on this Wi-Fi)")
                    lastConnect = ConnectOutcome.NOT_FOUND
                }

                // 2. Legacy fixed port.
                Log.i("JemRec", "autoConnect: trying fixed port 5555")
                // A throw here is not caught locally and becomes the Result failure.
                if (m.connect("127.0.0.1", 5555) || m.isConnected) {
                    lastConnect = ConnectOutcome.CONNECTED
                    connectedPort = 5555
                } else {
                    error("no adbd found by mDNS, and nothing listening on 5555")
                }
            }
        }

    /** Connect to a known host and port. */
    suspend fun connect(context: Context, host: String, port: Int): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching<Unit> {
                val m = manager(context)
                if (m.isConnected) {
                    Log.i("JemRec", "connect: already connected")
                } else {
                    Log.i("JemRec", "connect: $host:$port")
                    runCatching { shell?.close() }
                    shell = null
                    if (!m.connect(host, port) && !m.isConnected) {
                        error("connect refused by adbd at $host:$port")
                    }
                    // Only reached after a successful connect. An already-connected manager leaves
                    // connectedPort unchanged.
                    connectedPort = port
                    Log.i("JemRec", "connect: established")
                }
            }
        }

    /** Run a shell command. That [timeout] (ms) is a WALL-CLOCK bound: if the
     *  command hasn't finished within it, the exec is abandoned and the shell
     *  session (or, without one, the ADB connection) is closed so a wedged
     *  read can never block the mutex. */
    suspend fun exec(command: String, timeout: Long = 15_000L): Result<String> =
        withContext(Dispatchers.IO) {
            // Checked before the mutex, so a disconnected call fails at once instead of queueing
            // behind a running exec.
            val m = manager
            if (m == null || !m.isConnected) {
                return@withContext Result.failure(IllegalStateException("ADB is not connected"))
            }
            mutex.withLock {
                runCatching {
                    // The watchdog closes this exec's session. If it fires before a session was
                    // opened, it closes the whole ADB connection instead.
                    var session = shell
                    watched(timeout, watchdog = {
                        // watchdog: close the wedged session so the next exec
                        // opens a fresh one instead of inheriting a hung read.
                        Log.w("JemRec", "exec: '${command.substringBefore(' ')} ...' timed out after ${timeout}ms")
                        runCatching { session?.close() ?: m.close() }
                        shell = null
                    }) {
                        // Reuse the persistent shell session, opening it lazily.
                        val s = session ?: ShellSession(m.openStream("shell:")).also {
                            session = it
                            shell = it
                        }
                        try {
                            s.run(command)
                        } catch (t: Throwable) {
                            // A failed session is dropped so the next exec opens a fresh one.
                            runCatching { s.close() }
                            shell = null
                            throw t
                        }
                    }
                }
            }
        }

    /** Run [command] to restart adbd, after dropping the shell session that
     *  it would kill. Bounded by [timeout] ms; on time-out the connection is
     *  closed. */
    suspend fun restartAdbd(command: String, timeout: Long): Result<Unit> =
        withContext(Dispatchers.IO) {
            val m = manager
            if (m == null || !m.isConnected) {
                return@withContext Result.failure(IllegalStateException("ADB is not connected"))
            }
            mutex.withLock {
                runCatching { shell?.close() } // the channel we're about to kill
                shell = null
                watched(timeout, watchdog = {
                    runCatching { m.close() }
                }) {
                    runCatching {
                        // Only the stream open is awaited; the command's output is never read.
                        m.openStream("shell:$command")
                        Unit
                    }
                }
            }
        }

    suspend fun close() = withContext(Dispatchers.IO) {
        // The shell is closed under the mutex so it cannot be closed halfway through an exec. The
        // manager is closed after the lock is released.
        mutex.withLock { runCatching { shell?.close() } }
        shell = null
        manager?.close()
        manager = null
        connectedPort = 0
    }

    // ── mDNS discovery ──────────────────────────────────────────────

    /** Waits up to [timeoutMs] for an mDNS advertisement of [serviceType] and
     *  returns its port, or null if none arrived. */
    internal suspend fun discoverPort(context: Context, serviceType: String, timeoutMs: Long): Int? =
        withContext(Dispatchers.IO) {
            // -1 means nothing found. compareAndSet keeps only the first positive port, and later
            // callbacks cannot overwrite it.
            val found = AtomicInteger(-1)
            val latch = CountDownLatch(1)
            val mdns = AdbMdns(
                context.applicationContext,
                serviceType,
            ) { _, port ->
                if (port > 0 && found.compareAndSet(-1, port)) latch.countDown()
            }
            // AdbMdns does its NsdManager work asynchronously.
            mdns.start()
            try {
                if (latch.await(timeoutMs, TimeUnit.MILLISECONDS)) found.get().takeIf { it > 0 } else null
            } finally {
                // Runs whether the wait succeeded, timed out or was interrupted, so discovery
                // never keeps running.
                mdns.stop()
            }
        }

    internal class ShellSession(private val stream: AdbStream) {
        /**
         * The marker is random per session, so a command's own output is unlikely to print a line
         * equal to the begin or end token.
         */
        private val marker = "__jemrec_" + UUID.randomUUID().toString().take(12) + "__"
        private val out = AdbOutputStream(stream)
        private val reader = BufferedReader(
            InputStreamReader(
                AdbInputStream(stream),
                Charsets.UTF_8
            ),
            8192
        )

        init {
            // Disable input echo and drop the prompt, then discard whatever the
            // shell prints during the next 400 ms.
            try {
                val init = "stty -echo 2>/dev/null; PS1=''\n".toByteArray(Charsets.UTF_8)
                out.write(init, 0, init.size); out.flush()
                // Byte-by-byte drain for 400 ms. ready() avoids a blocking read, and the 20 ms
                // sleep avoids a busy spin when nothing is pending.
                val end = System.currentTimeMillis() + 400
                while (System.currentTimeMillis() < end) {
                    if (reader.ready()) reader.read() else Thread.sleep(20)
                }
            } catch (_: Throwable) { }
        }

        fun close() {
            try { out.flush() } catch (_: Throwable) { }
            // Separate try blocks, so a failed flush still lets the stream close. An
            // already-closed stream is not closed again.
            try { if (!stream.isClosed) stream.close() } catch (_: Throwable) { }
        }

        /** Run one command line; returns its output, or throws if the stream closes. */
        fun run(cmd: String): String {
            val beginTok = "$marker-BEGIN"
            val endTok = "$marker-END"
            // Join the command's lines with ';' and wrap it in parens so the
            // whole thing is ONE line between the begin and end markers.
            val oneLine = cmd.replace('\n', ';')
            // For cmd "a\nb" this sends "echo M-BEGIN; ( a;b ) ; echo M-END", where M is the
            // marker. The subshell keeps an exit or cd inside the command from skipping the end
            // echo or changing later commands.
            val wrapped = "echo $beginTok; ( $oneLine ) ; echo $endTok\n"
            val bytes = wrapped.toByteArray(Charsets.UTF_8); out.write(bytes, 0, bytes.size); out.flush()
            // Discard until our begin marker (skips any banner / motd).
            while (true) {
                val l = reader.readLine() ?: error("shell stream closed")
                // trimEnd lets a token line still match when the terminal appends '\r' or spaces.
                if (l.trimEnd() == beginTok) break
            }
            val sb = StringBuilder()
            while (true) {
                val l = reader.readLine() ?: error("shell stream closed")
                if (l.trimEnd() == endTok) break
                sb.append(l).append('\n')
            }
            // Trailing newlines are dropped, so a command with no output returns "".
            return sb.toString().trimEnd()
        }
    }

}

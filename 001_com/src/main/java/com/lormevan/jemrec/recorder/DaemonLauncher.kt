package com.lormevan.jemrec.recorder

import android.content.Context
import android.util.Log
import com.lormevan.jemrec.Prefs
import com.lormevan.jemrec.adb.AdbTransport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Starts the recorder's daemon over the app's adb connection, as the shell user with
 * app_process, and tells whether it runs.
 */
object DaemonLauncher {

    /** The daemon's start class, which app_process runs from the app's own package. */
    const val MAIN = "com.lormevan.jemrec.shell.Main"

    /** Whether the daemon answers a ping over the handshake now. */
    fun isRunning(context: Context): Boolean = DaemonClient.probe(context) != null

    /** Whether the daemon answers, asking again for a few seconds before saying no. */
    suspend fun isRunningConfirmed(context: Context): Boolean = withContext(Dispatchers.IO) {
        repeat(3) { attempt ->
            if (DaemonClient.probe(context) != null) return@withContext true
            if (attempt < 2) delay(1_000L)
        }
        false
    }

    /** Whether the daemon reports a call in progress; false when it does not answer. */
    fun callInProgress(context: Context): Boolean = DaemonClient.watch(context)?.inCall == true

    /** Runs a shell command over the app's adb connection. */
    suspend fun exec(command: String): Result<String> = AdbTransport.exec(command)

    /**
     * The shell command that starts the daemon in the background: the app's package as its
     * class path, the app's token (and the messenger apps it follows) in its environment.
     */
    fun command(context: Context): String =
        "JEMREC_TOKEN=" + DaemonClient.token(context) +
            " JEMREC_VOIP='" + Prefs.voipApps(context).joinToString(" ") + "'" +
            " CLASSPATH=" + context.applicationInfo.sourceDir +
            " nohup app_process /system/bin " + MAIN + " > /dev/null 2>&1 &"

    /**
     * Starts the daemon unless it already answers, then waits up to [waitMs] for it to answer.
     * The caller holds the lifecycle lock and an adb connection.
     */
    suspend fun ensureRunningLocked(context: Context, waitMs: Long = 60_000L): Result<String> =
        withContext(Dispatchers.IO) {
            if (DaemonClient.probe(context) != null) return@withContext Result.success("already running")
            exec(command(context)).onFailure {
                Log.w("JemRec", "daemon: could not launch - ${it.message}")
                return@withContext Result.failure(it)
            }
            val until = System.currentTimeMillis() + waitMs
            while (System.currentTimeMillis() < until) {
                DaemonClient.probe(context)?.let { answer ->
                    Log.i("JemRec", "daemon: started, build ${answer.build}")
                    return@withContext Result.success("started")
                }
                delay(500L)
            }
            Result.failure(IllegalStateException("the recorder did not answer after its start"))
        }
}

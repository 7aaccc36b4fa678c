package com.lormevan.jemrec.recorder

import android.content.Context
import android.provider.Settings
import android.util.Log
import androidx.core.content.edit
import com.lormevan.jemrec.Prefs
import com.lormevan.jemrec.adb.AdbTransport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.atomic.AtomicReference

/**
 * Brings the recorder back: connects to the phone's adb, starts the daemon and hands it the app's
 * settings; and, when the recorder is switched off, switches off with it the debugging the chosen
 * [OffMode] names, and back on again.
 */
object Revive {

    /** Why a revive runs: on its own, because the user asked, or to allow Wireless debugging on this Wi-Fi. */
    enum class Request { ROUTINE, USER, ALLOW_WIFI }

    /** The adb port the last revive connected on. */
    private const val ADB_PORT = "adb_port"

    /** The debugging switches JemRec switched off, by name, comma-separated. */
    private const val SWITCHES_OFF = "debug_switches_off"

    /** Whether any debugging is recorded as switched off. */
    private const val SWITCHED_OFF = "debug_switched_off"

    /** Set while a switch-off waits for the daemon to be free. */
    private const val LEFT_UNDONE = "off_left_undone"

    /** The chosen off mode; [OffMode.KEEP_DEBUGGING] when unset or unknown. */
    fun mode(context: Context): OffMode {
        val name = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).getString("off_mode", null)
        return OffMode.entries.firstOrNull { it.name == name } ?: OffMode.KEEP_DEBUGGING
    }

    /** The debugging switches JemRec switched off and has not put back. */
    fun switchedOff(context: Context): Set<DebugSwitch> =
        context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).getString(SWITCHES_OFF, null)
            ?.split(',')?.mapNotNull { name -> DebugSwitch.entries.firstOrNull { it.name == name } }
            ?.toSet() ?: emptySet()

    private fun record(context: Context, switches: Set<DebugSwitch>) {
        context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit {
            if (switches.isEmpty()) remove(SWITCHES_OFF) else putString(SWITCHES_OFF, switches.joinToString(",") { it.name })
            putBoolean(SWITCHED_OFF, switches.isNotEmpty())
        }
    }

    /** Writes a debugging switch's global setting; false when the system refuses. */
    private fun put(context: Context, switch: DebugSwitch, on: Boolean): Boolean =
        runCatching { Settings.Global.putInt(context.contentResolver, switch.setting, if (on) 1 else 0) }
            .onFailure { Log.w("JemRec", "revive: cannot write ${switch.setting} - ${it.javaClass.simpleName}") }
            .getOrDefault(false)

    /**
     * Follows the recorder switch under the lifecycle lock: on brings the recorder up, off takes it
     * down as the off mode says. A switch turned again meanwhile is left to the run that turn started.
     */
    suspend fun onSwitch(context: Context, on: Boolean) {
        withContext(Dispatchers.IO) {
            RecorderLifecycle.lifecycle.withLock {
                if (RecorderSwitch.isOn(context) != on) return@withLock
                if (on) {
                    if (switchedOff(context).isNotEmpty()) switchBackOn(context)
                    reviveLocked(ReviveWorld.Live(context), null, Request.USER, AtomicReference(AdbTransport.ConnectOutcome.NONE))
                } else {
                    switchOff(context)
                }
            }
        }
    }

    /**
     * Revives with the lifecycle lock held; [connect] gets what the connect found. Returns
     * whether the recorder is up.
     */
    suspend fun reviveLocked(
        world: ReviveWorld.Live,
        onPortChange: Prefs.OnPortChange?,
        request: Request,
        connect: AtomicReference<AdbTransport.ConnectOutcome>,
    ): Boolean {
        val up = steps(world, { port -> onPortChange?.changed(port) }, request)
        connect.set(AdbTransport.lastConnect)
        return up
    }

    /**
     * The revive's steps: a daemon that answers only gets the settings again; otherwise connect
     * to adb (the port of the last revive first, then as [AdbTransport.autoConnect] finds it,
     * telling [onPort] of a new one), start the daemon and hand it the settings.
     */
    suspend fun steps(world: ReviveWorld.Live, onPort: (Int) -> Unit, request: Request): Boolean {
        val context = world.context
        if (DaemonLauncher.isRunning(context)) {
            DaemonClient.pushMode(context)
            return true
        }
        // Switching Wireless debugging on makes Android ask whether to allow it on this Wi-Fi.
        if (request == Request.ALLOW_WIFI && put(context, DebugSwitch.WIRELESS_DEBUGGING, true)) {
            NetworkRevive.noteHere(context, "wireless_debugging_switched_on")
        }
        if (!AdbTransport.isConnected()) {
            val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
            val stored = prefs.getInt(ADB_PORT, 0)
            if (stored <= 0 || world.connect(stored).isFailure) {
                // The user waits for a revive they asked for, so mDNS gets longer then.
                val found = world.autoConnect(if (request == Request.ROUTINE) 3_000L else 8_000L)
                if (found.isFailure) {
                    Log.w("JemRec", "revive: no adb - ${found.exceptionOrNull()?.message}")
                    return false
                }
                val port = AdbTransport.connectedPort
                if (port != stored) {
                    prefs.edit { putInt(ADB_PORT, port) }
                    onPort(port)
                }
            }
        }
        val started = world.start()
        if (started.isFailure) {
            Log.w("JemRec", "revive: the recorder did not start - ${started.exceptionOrNull()?.message}")
            return false
        }
        DaemonClient.pushMode(context)
        return true
    }

    /**
     * Takes the recorder down as the off mode says. With USB debugging to go, the daemon turns
     * Wireless and USB debugging off itself once no call needs it, which ends it too; otherwise it
     * switches Wireless debugging off if asked and quits. The app writes what is left. A daemon
     * busy with a call is told it is off and the rest is left for [finishOffLeftUndone].
     */
    suspend fun switchOff(context: Context) {
        withContext(Dispatchers.IO) {
            val off = switchesOff(mode(context))
            val reply = if (DebugSwitch.USB_DEBUGGING in off) DaemonClient.debuggingOff(context, false) else null
            var undone = reply?.kind == DaemonClient.OffReply.Kind.AFTER_CALL
            var wireless: String? = null
            if (reply == null) {
                if (DebugSwitch.WIRELESS_DEBUGGING in off) wireless = DaemonClient.wirelessOff(context)
                val quit = DaemonClient.quitReply(context)
                if (quit == DaemonClient.QuitReply.BUSY) {
                    DaemonClient.sendMode(context)
                    undone = true
                }
                // The daemon says bye before it exits: it is waited for (10 s at most), so that a
                // turn on after this one starts a new daemon rather than finding this one going.
                if (quit == DaemonClient.QuitReply.BYE) {
                    withTimeoutOrNull(10_000) { while (DaemonLauncher.isRunning(context)) delay(100) }
                }
            }
            val switched = if (undone) {
                off.filterTo(mutableSetOf()) { it == DebugSwitch.WIRELESS_DEBUGGING && wireless == "WIRELESS off" }
            } else off.filterTo(mutableSetOf()) { switch ->
                when {
                    reply != null && switch != DebugSwitch.DEVELOPER_OPTIONS -> true
                    switch == DebugSwitch.WIRELESS_DEBUGGING &&
                        (wireless == "WIRELESS off" || wireless == "WIRELESS already-off") -> true
                    else -> put(context, switch, false)
                }
            }
            record(context, switchedOff(context) + switched)
            context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit { putBoolean(LEFT_UNDONE, undone) }
            Log.i("JemRec", "revive: switched off ${mode(context)}" + (if (undone) ", the rest after the call" else ""))
        }
    }

    /** Finishes a switch-off that waited for the daemon, while the recorder is still switched off. */
    suspend fun finishOffLeftUndone(context: Context) {
        val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
        if (prefs.getBoolean(LEFT_UNDONE, false) && !RecorderSwitch.isOn(context)) switchOff(context)
    }

    /** Puts back the debugging switches JemRec switched off; those the system refuses stay recorded. */
    suspend fun switchBackOn(context: Context) {
        withContext(Dispatchers.IO) {
            record(context, switchedOff(context).filterTo(mutableSetOf()) { !put(context, it, true) })
            context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit { remove(LEFT_UNDONE) }
        }
    }

    /** Before a reset: puts back the debugging JemRec switched off, and forgets the rest. */
    suspend fun openForReset(context: Context) {
        switchBackOn(context)
        forget(context)
    }

    /**
     * At a reset: closes adb's TCP port 5555 when JemRec opened it in this boot, restarting adbd
     * over the connection. True when it was closed.
     */
    suspend fun closeForReset(context: Context): Boolean {
        if (!StartWithoutWifi.inThisBoot(context, "port_opened_boot")) return false
        return AdbTransport.restartAdbd("setprop service.adb.tcp.port -1; setprop ctl.restart adbd", 5000L).isSuccess
    }

    /** Forgets what was switched off, without putting it back. */
    fun forget(context: Context) {
        record(context, emptySet())
        context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit { remove(LEFT_UNDONE) }
    }
}

/*
 * Drives a Quick Settings tile that shows and flips the recorder switch. Each time the tile
 * becomes visible, it redraws from RecorderSwitch and from what Revive reports as switched off. A
 * tap, once the device is unlocked, goes through toggle. toggle either opens the app, when setup
 * is unfinished or the user must confirm, or calls turn. turn redraws the tile at once, stores the
 * switch and hands the follow-up work to Revive.onSwitch on RecorderSwitch.background.
 */
package com.lormevan.jemrec.ui

import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.lormevan.jemrec.DeepLink
import com.lormevan.jemrec.recorder.DebugSwitch
import com.lormevan.jemrec.recorder.NetworkRevive
import com.lormevan.jemrec.recorder.OffMode
import com.lormevan.jemrec.recorder.RecorderSwitch
import com.lormevan.jemrec.recorder.Revive
import com.lormevan.jemrec.recorder.StartWithoutWifi
import com.lormevan.jemrec.recorder.switchesOff
import com.lormevan.jemrec.setup.Setup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Quick Settings tile. It turns call recording on and off from the shade
 * without opening the app.
 *
 * Android's tile has two states, active and not active, and those are used
 * for on and off, with the subtitle saying which.
 */
class RecorderTile : TileService() {

    // A tile's job is only ever alive while the service is. One scope for its life.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // One decision in flight at a time. A second tap while the first is still
    // choosing would otherwise start turning things off twice.
    private var deciding = false

    override fun onStartListening() {
        // Runs every time the tile becomes visible, so the tile is marked as
        // added and redrawn from the current switch state.
        setAdded(this, true)
        // The debugging flag comes from what Revive says it actually switched off, not from the
        // saved mode, so a later redraw reflects real state.
        show(RecorderSwitch.isOn(this), Revive.switchedOff(this).contains(DebugSwitch.USB_DEBUGGING))
    }

    override fun onTileAdded() {
        // Remember that the user has put the tile in the shade.
        setAdded(this, true)
    }

    /**
     * Clears the flag that onTileAdded and onStartListening set.
     */
    override fun onTileRemoved() = setAdded(this, false)

    override fun onClick() {
        // Nothing runs while the device is locked: the tap asks to unlock
        // first and toggles afterwards.
        if (isLocked) unlockAndRun(::toggle) else toggle()
    }

    private fun toggle() {
        // Until setup is complete, a tap opens the app instead of recording.
        if (!Setup.isComplete(this)) {
            val home = DeepLink.home(this)
            // From API 34, startActivityAndCollapse takes a PendingIntent, and the Intent overload
            // is deprecated, so the old call is kept only for earlier releases.
            if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startActivityAndCollapse(
                    PendingIntent.getActivity(
                        this, 0, home,
                        PendingIntent.FLAG_IMMUTABLE,
                    ),
                )
            } else {
                @Suppress("DEPRECATION")
                startActivityAndCollapse(home)
            }
            return
        }

        // Turning on needs no question, so it runs straight away and is not guarded by deciding.
        if (!RecorderSwitch.isOn(this)) {
            turn(on = true)
            return
        }

        // With two quick taps while on, the first sets deciding and suspends in withContext, and
        // the second returns here. The finally block clears the flag even if onDestroy cancels the
        // coroutine.
        if (deciding) return
        deciding = true
        scope.launch {
            try {
                // Turning all debugging off away from WiFi, with nothing ready
                // to start again without it, needs the user's answer first.
                val asks = withContext(Dispatchers.IO) {
                    // The && short-circuits, so the WiFi and readiness checks run only when the
                    // mode is TURN_ALL_OFF.
                    Revive.mode(this@RecorderTile) == OffMode.TURN_ALL_OFF &&
                            !NetworkRevive.onWifi(this@RecorderTile) &&
                            !StartWithoutWifi.readyForUser(this@RecorderTile)
                }
                if (asks) {
                    // The app asks; the tile only opens it.
                    val home = DeepLink.home(this@RecorderTile)
                    if (Build.VERSION.SDK_INT >=
                        Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        startActivityAndCollapse(
                            PendingIntent.getActivity(
                                this@RecorderTile, 0, home,
                                PendingIntent.FLAG_IMMUTABLE,
                            ),
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        startActivityAndCollapse(home)
                    }
                } else {
                    turn(on = false)
                }
            } finally {
                deciding = false
            }
        }
    }

    private fun turn(on: Boolean) {
        // Turning on always shows the plain recording subtitle, so the debugging flag does not
        // matter and is false.
        val usbDebugging = if (on) {
            false
        } else {
            // The saved off mode, falling back to keeping debugging on.
            val name = getSharedPreferences("jemrec", Context.MODE_PRIVATE).getString("off_mode", null)
            // A missing or unknown stored name matches no entry and falls back to KEEP_DEBUGGING.
            // A stored "TURN_ALL_OFF" gives "Off, debugging off" only if switchesOff for that
            // mode includes USB_DEBUGGING.
            val mode = name?.let { saved -> OffMode.entries.firstOrNull { it.name == saved } }
                ?: OffMode.KEEP_DEBUGGING
            DebugSwitch.USB_DEBUGGING in switchesOff(mode)
        }
        // The tile is redrawn before the switch is stored, so the tap shows its result at once.
        show(on, usbDebugging)
        val context = applicationContext
        RecorderSwitch.set(context, on)
        // The follow-up runs on RecorderSwitch.background rather than this service's scope, so
        // cancelling scope in onDestroy does not stop it. It is given the application context, not
        // the service.
        val app = context.applicationContext
        RecorderSwitch.background.launch {
            Revive.onSwitch(app, on)
        }
    }

    private fun show(on: Boolean, usbDebugging: Boolean) {
        // With no tile object, nothing is drawn and the call does nothing.
        val tile = qsTile ?: return
        tile.state = if (on) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.label = LABEL
        tile.subtitle = if (on) SUBTITLE_ON else if (usbDebugging) SUBTITLE_OFF_WITH_DEBUGGING else SUBTITLE_OFF
        // Spell out for screen readers what the state alone does not say.
        tile.contentDescription = when {
            on -> SUBTITLE_ON_LONG
            usbDebugging -> SUBTITLE_OFF_WITH_DEBUGGING_LONG
            else -> SUBTITLE_OFF_LONG
        }
        tile.updateTile()
    }

    override fun onDestroy() {
        // Cancelling stops a pending off decision, and its finally block still resets deciding.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * The short subtitles sit under the label, and the long forms repeat the label because they
     * stand alone as the content description.
     */
    private companion object {
        const val LABEL = "JemRec"
        const val SUBTITLE_ON = "Recording calls"
        const val SUBTITLE_OFF = "Off"
        const val SUBTITLE_OFF_WITH_DEBUGGING = "Off, debugging off"
        const val SUBTITLE_ON_LONG = "JemRec, recording calls"
        const val SUBTITLE_OFF_LONG = "JemRec, off"
        const val SUBTITLE_OFF_WITH_DEBUGGING_LONG =
            "JemRec, off, with debugging off"
    }
}

fun setAdded(context: Context, added: Boolean) {
    // Mode 0 is MODE_PRIVATE. apply writes to disk in the background, while the in-memory value
    // changes at once.
    context.getSharedPreferences("jemrec", 0)
        .edit()
        .putBoolean("qs_tile_added", added)
        .apply()
}

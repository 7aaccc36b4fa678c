package com.lormevan.jemrec.capture

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.os.IBinder
import android.telecom.Call
import android.util.Log
import com.lormevan.jemrec.calls.AfterCall
import com.lormevan.jemrec.recorder.DaemonClient
import com.lormevan.jemrec.recorder.DaemonContextLambda
import com.lormevan.jemrec.recorder.DaemonLauncher
import com.lormevan.jemrec.recorder.RecorderHealth
import com.lormevan.jemrec.recorder.RecorderLifecycle
import com.lormevan.jemrec.recorder.Revive
import com.lormevan.jemrec.recordings.AfterSave
import com.lormevan.jemrec.recordings.LostMessages
import com.lormevan.jemrec.recordings.RecordingSaver
import com.lormevan.jemrec.recordings.SavePlan
import com.lormevan.jemrec.recordings.reactToCall
import com.lormevan.jemrec.system.BatteryHealth
import com.lormevan.jemrec.ui.CallMonitorModeListener
import com.lormevan.jemrec.ui.SettingsClickAction
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Follows a call in the foreground while the daemon records it. The daemon wakes it when a call starts
 * and ends, and when the answering machine's message starts or the user takes the call (with its
 * token); in ask-first mode it raises the record prompt and, on "Record", has the daemon start ('S');
 * after the call it saves what the daemon holds and tells the user.
 */
class CallMonitorService : Service() {

    /** Guards the call state below. */
    val standDown = Any()
    var callInProgress = false
    var recordingNow = false
    var notRecording = false
    var callStarts = 0
    var callEnds = 0
    val callFiles = ArrayList<String>()
    var lastStartAtMs = 0L
    var phoneOutAt = -1
    var phoneOutAtMs = 0L

    /** The ticket of the record prompt now open, or null. */
    var askTicket: String? = null

    /** The messenger app whose call is followed, as the daemon's wake names it; null for a phone call. */
    var callApp: String? = null

    /** An answer waiting while a call rings (false: refused), or null. */
    var askAnswer: Boolean? = null

    /** The check that a messenger's call is over, which its mode coming back cancels. */
    var messengerOut: Job? = null

    /** Why the recording stopped before the call did, for the notice. */
    var stopped = CallNotice.Stopped.NO

    /** The recorder was lost during the call: [callStarts] then, and whether it is back since. */
    var lostRecorder = false
    var startsAtLoss = 0
    var backSinceLoss = false

    /** A message the answering machine is taking: its ticket, its greeting's start, its call's time, a test or not. */
    var messageTicket: String? = null
    var messageStartedAt = 0L
    var messageCall: Long? = null
    var testing = false

    /** The watch on the recorder while a call is followed. */
    private var watch: Job? = null

    private val modes = CallMonitorModeListener(this)

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Saves running after a call. */
    private val saves = ArrayList<Job>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
        getSystemService(AudioManager::class.java)?.addOnModeChangedListener(mainExecutor, modes)
    }

    override fun onDestroy() {
        running = false
        getSystemService(AudioManager::class.java)?.removeOnModeChangedListener(modes)
        scope.cancel()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A foreground start must be answered with a notice at once, whatever it asked for.
        startForegroundCompat()
        val action = intent?.action
        Log.i("JemRec", "monitor: $action")
        when (action) {
            STOP -> if (intent.getStringExtra("token") == DaemonClient.token(this)) {
                finishIfIdle(null)
            }
            CALL_STARTED -> if (fromDaemon(intent)) callStarted(intent)
            CALL_ENDED -> if (fromDaemon(intent)) callEnded()
            // Outside a followed call, the message's start follows its call; its being taken leaves the
            // monitor idle, as any other wake does. A followed call the user took goes on recorded, so a
            // recorder lost after that is asked to record the rest.
            MESSAGE_STARTED -> {
                if (fromDaemon(intent)) messageStarted(intent.getBooleanExtra("test", false))
                finishIfIdle(null)
            }
            MESSAGE_TAKEN -> {
                if (fromDaemon(intent)) synchronized(standDown) { messageTicket = null; recordingNow = recordingNow || callInProgress }
                startForegroundCompat()
                finishIfIdle(null)
            }
            YES, NO -> answered(intent.getStringExtra("ticket"), action == YES)
            else -> finishIfIdle(null)
        }
        return START_NOT_STICKY
    }

    /** A wake carries the daemon's token, which is this app's. */
    private fun fromDaemon(intent: Intent): Boolean =
        (intent.getStringExtra("token") == DaemonClient.token(this)).also {
            if (!it) Log.w("JemRec", "monitor: a wake without the recorder's token, ignored")
        }

    /**
     * The answering machine's greeting starts, and the message with it: the one a loss of the recorder notes.
     * The daemon wakes no call start for the call it takes a message in, so that call is followed from here.
     */
    private fun messageStarted(test: Boolean) {
        val follow = synchronized(standDown) {
            messageTicket = UUID.randomUUID().toString()
            messageStartedAt = System.currentTimeMillis()
            messageCall = LiveCalls.calls().firstOrNull()?.details?.creationTimeMillis
            testing = test
            (!callInProgress).also {
                if (it) {
                    phoneOutAt = -1
                    lastStartAtMs = messageStartedAt
                    callInProgress = true
                }
            }
        }
        if (!follow) return
        startForegroundCompat()
        watchTheRecorder()
    }

    private fun callStarted(intent: Intent) {
        val name = intent.getStringExtra("name")
        val incoming = intent.getBooleanExtra("incoming", false)
        val ask = synchronized(standDown) {
            callStarts++
            // A new call, or the call going on with nothing recorded once the daemon has split the
            // message off, closes the message the answering machine was taking.
            if (!callInProgress || name.isNullOrEmpty()) messageTicket = null
            if (!callInProgress) {
                phoneOutAt = -1
                lastStartAtMs = System.currentTimeMillis()
            }
            callInProgress = true
            callApp = intent.getStringExtra("app")
            if (!name.isNullOrEmpty()) {
                if (name !in callFiles) callFiles.add(name)
                heldNow = callFiles.toSet()
                recordingNow = true
                notRecording = false
            }
            // Ask first: the daemon holds off until it is told to start.
            name.isNullOrEmpty() && LastCallReport.of(this) == RecordingMode.ON_DEMAND && askTicket == null
        }
        if (ask) askFirst(incoming, intent.getStringExtra("app"))
        startForegroundCompat()
        watchTheRecorder()
    }

    /**
     * Watches the recorder while the call is followed: the call's end that no recorder tells, the recorder
     * lost ([recorderLost]) and brought back.
     */
    fun watchTheRecorder() {
        synchronized(standDown) {
            if (watch?.isActive == true) return
            val check = { kind: Byte -> DaemonContextLambda(this, kind).invoke() as Boolean }
            watch = scope.launch {
                RecorderWatch(
                    { check(DaemonClient.ContextCheck.MODE_LIVE) },
                    { check(DaemonClient.ContextCheck.HOOKED) },
                    { check(DaemonClient.ContextCheck.SWITCHED) },
                    { DaemonLauncher.isRunningConfirmed(this@CallMonitorService) },
                    { RecorderLifecycle.revive(this@CallMonitorService, null, Revive.Request.ROUTINE) },
                    { recorderLost() },
                    { callEnded() },
                    { Log.i("JemRec", it) },
                    { synchronized(standDown) { callStarts } },
                    { false },
                    {
                        val (recording, app) = synchronized(standDown) {
                            backSinceLoss = true
                            stopped = CallNotice.Stopped.NO
                            recordingNow to callApp
                        }
                        startForegroundCompat()
                        // The revived recorder joined the call before the app's recording mode reached
                        // it, so it records none of it by itself: it is asked to record the rest, a
                        // recording start that counts as the one its wake would have told.
                        if (recording) scope.launch {
                            startOnDemand(this@CallMonitorService)?.takeIf { it.isNotBlank() }?.let { rest ->
                                callStarted(Intent().putExtra("name", rest).putExtra("app", app))
                            }
                        }
                    },
                ).run()
            }
        }
    }

    /**
     * The stand-down when the recorder is lost during a call: the notice tells it is being started again, the
     * loss is marked for the mode listener, and a message being taken is noted as lost and hung up.
     */
    fun recorderLost() {
        var stopMessage: LostMessages.Lost? = null
        var standingDown = false
        // The call state is read and changed under the lock on standDown. The note and hang-up
        // after the block use only what was captured here, so they run outside the lock.
        synchronized(standDown) {
            if (callInProgress) {
                standingDown = true
                stopped = CallNotice.Stopped.TRYING
                startsAtLoss = callStarts
                backSinceLoss = false
                lostRecorder = true
                val open = messageTicket
                if (open != null) {
                    // Clearing the ticket inside the lock means one open message yields at most one Lost
                    // record, even if this runs twice.
                    messageTicket = null
                    recordingNow = true
                    stopMessage = LostMessages.Lost(messageStartedAt, messageCall, testing, true)
                    messageCall = null
                }
            }
        }
        // The note, the hang-up and the foreground restart happen only when a call was in progress
        // at the moment the lock was held.
        if (standingDown) {
            stopMessage?.let {
                LostMessages.note(this, it)
                // The machine takes only incoming calls; the t: note keeps AfterCall.check from also
                // reporting the call as not recorded.
                SettingsClickAction(it, this, Date(it.greetingAt), true).invoke()
                hangUpTheMessage(decide(it.callAt, LiveCalls.calls.invoke(), microphoneMuted()))
            }
            startForegroundCompat()
        }
    }

    /** Whether the phone's microphone is muted. */
    fun microphoneMuted(): Boolean = getSystemService(AudioManager::class.java)?.isMicrophoneMute == true

    /**
     * The call the recorder was lost in seems over (no call started since the loss): a messenger's call gets a
     * moment first, which a mode back in a call cancels. Then the recorder, when it is back since the loss,
     * else the phone, says whether a call is still on; if none is, the call ends here as the recorder's own
     * end would end it.
     */
    suspend fun callMaybeOver(backSinceLoss: Boolean, viaApp: Boolean, callStarts: Int) {
        if (viaApp) delay(5_000)
        val on = if (backSinceLoss) DaemonLauncher.callInProgress(this)
        else LiveCalls.live.isNotEmpty() || DaemonContextLambda(this, DaemonClient.ContextCheck.MODE_LIVE).invoke() as Boolean
        if (on) {
            Log.i("JemRec", "monitor: a call is still on; the recorder lost in it is still waited for")
            return
        }
        if (synchronized(standDown) { !callInProgress || this.callStarts != callStarts }) return
        Log.i("JemRec", "monitor: the call the recorder was lost in is over")
        callEnded()
    }

    /** Raises the record prompt over whatever is on screen. */
    private fun askFirst(incoming: Boolean, app: String?) {
        val ticket = UUID.randomUUID().toString()
        synchronized(standDown) { askTicket = ticket }
        val prompt = Intent().setClassName(this, "com.lormevan.jemrec.RecordPromptActivity")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("incoming", incoming)
            .putExtra("app", app)
            .putExtra("ticket", ticket)
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(NotificationChannel(ASK_CHANNEL, "Record this call?", NotificationManager.IMPORTANCE_HIGH))
        val open = PendingIntent.getActivity(this, 3701, prompt, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notice = Notification.Builder(this, ASK_CHANNEL)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("Record this call?")
            .setContentIntent(open)
            .setFullScreenIntent(open, true)
            .setCategory(Notification.CATEGORY_CALL)
            .setAutoCancel(true)
            .build()
        manager.notify(ASK_ID, notice)
        runCatching { startActivity(prompt) }
    }

    /** The prompt's answer: "Record" starts the daemon's recording, "Don't record" leaves the call be. */
    private fun answered(ticket: String?, record: Boolean) {
        val current = synchronized(standDown) {
            (ticket != null && ticket == askTicket).also { if (it) askTicket = null }
        }
        getSystemService(NotificationManager::class.java)?.cancel(ASK_ID)
        if (!current) {
            Log.w("JemRec", "monitor: an answer to a prompt no longer open, ignored")
            return
        }
        if (!record) {
            Log.i("JemRec", "monitor: not recording this call, as asked")
            synchronized(standDown) { notRecording = true }
            return
        }
        val epoch = synchronized(standDown) { callEnds }
        scope.launch {
            val started = startOnDemand.invoke(this@CallMonitorService)
            if (started.isNullOrBlank()) {
                Log.w("JemRec", "monitor: on-demand start did not take (call over?)")
                return@launch
            }
            Log.i("JemRec", "monitor: on-demand recording started -> $started")
            synchronized(standDown) {
                if (callEnds == epoch) {
                    if (started !in callFiles) callFiles.add(started)
                    heldNow = callFiles.toSet()
                    callInProgress = true
                    recordingNow = true
                    notRecording = false
                }
            }
            startForegroundCompat()
        }
    }

    private fun callEnded() {
        synchronized(standDown) {
            callEnds++
            callInProgress = false
            recordingNow = false
            callApp = null
            lostRecorder = false
            stopped = CallNotice.Stopped.NO
            watch?.cancel()
            messengerOut?.cancel()
            callFiles.clear()
            heldNow = emptySet()
            askTicket = null
            messageTicket = null
        }
        getSystemService(NotificationManager::class.java)?.cancel(ASK_ID)
        val job = scope.launch {
            val outcomes = RecordingSaver.reconcile(this@CallMonitorService)
            val cue = { reason: String -> AfterCall.postNotRecorded(this@CallMonitorService, reason, "Call not recorded") }
            reactToCall(
                SavePlan(), this@CallMonitorService, outcomes, null,
                AfterSave.Collector.HANG_UP, cue, AfterSave.Collector.RECONCILE, cue,
            )
            // With the call over, a problem told silently during it is told again, and a restriction told.
            RecorderHealth.callOver(this@CallMonitorService)
            BatteryHealth.tellIfRestricted(this@CallMonitorService)
        }
        synchronized(saves) { saves += job }
        job.invokeOnCompletion { finishIfIdle(job) }
    }

    /** Stops once no call is in progress and no save but [done] is running. */
    fun finishIfIdle(done: Job?) {
        val busy = synchronized(saves) {
            saves.removeAll { it === done || it.isCompleted }
            saves.isNotEmpty()
        }
        if (busy || synchronized(standDown) { callInProgress }) return
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** Goes (or stays) foreground with the notice for the call state. */
    fun startForegroundCompat() {
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(NotificationChannel(CallNotice.CHANNEL, "Call recorder", NotificationManager.IMPORTANCE_LOW))
        val text = synchronized(standDown) {
            when {
                stopped == CallNotice.Stopped.TRYING -> "Starting the recorder again"
                recordingNow -> "Recording this call"
                callInProgress -> "Following this call"
                else -> "Saving the recording"
            }
        }
        val notice = Notification.Builder(this, CallNotice.CHANNEL)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("JemRec")
            .setContentText(text)
            .setOngoing(true)
            .build()
        startForeground(CallNotice.ID, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
    }

    companion object {
        const val STOP = "com.lormevan.jemrec.STOP_MONITOR"
        const val CALL_STARTED = "com.lormevan.jemrec.CALL_STARTED"
        const val CALL_ENDED = "com.lormevan.jemrec.CALL_ENDED"
        const val MESSAGE_STARTED = "com.lormevan.jemrec.MESSAGE_STARTED"
        const val MESSAGE_TAKEN = "com.lormevan.jemrec.MESSAGE_TAKEN"
        const val YES = "jemrec.YES"
        const val NO = "jemrec.NO"
        const val ASK_CHANNEL = "jemrec.ask.v2"
        const val ASK_ID = 37

        /** Whether the monitor is up. */
        @Volatile
        var running = false

        /** When telecom last saw the last call go. */
        @Volatile
        var telecomOutAtMs = 0L

        /** The daemon files of the call in progress. */
        @Volatile
        var heldNow: Set<String> = emptySet()

        /** Hangs up the live call [callId] names (its creation time); false when it is not live. */
        fun hangUpTheMessage(callId: Long?): Boolean {
            val call = LiveCalls.live[callId ?: return false] ?: return false
            call.disconnect()
            return true
        }

        /** Has the daemon start recording the call in progress ('S'); its file name, or "" or null when it did not. */
        val startOnDemand: suspend (CallMonitorService) -> String? = { service ->
            DaemonClient.ask(service, 'S'.code.toByte(), DaemonClient.EMPTY, 5000)
        }
    }
}

/**
 * The call of a message lost with the recorder: the live call made at [callAt], while the microphone is
 * still muted for the message; null when there is none.
 */
private fun decide(callAt: Long?, calls: List<Call>, muted: Boolean): Long? =
    if (!muted) null else calls.map { it.details.creationTimeMillis }.firstOrNull { it == callAt }

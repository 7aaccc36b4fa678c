package com.lormevan.jemrec.capture

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log

import androidx.core.content.edit
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import com.lormevan.jemrec.recorder.Admit
import com.lormevan.jemrec.recorder.DaemonLauncher
import com.lormevan.jemrec.recorder.RecorderLifecycle
import com.lormevan.jemrec.recorder.Revive
import com.lormevan.jemrec.recorder.ReviveLog
import com.lormevan.jemrec.recorder.StartWithoutWifi
import com.lormevan.jemrec.recorder.Trigger
import com.lormevan.jemrec.recordings.RecordingSaver
import com.lormevan.jemrec.recordings.Retention
import com.lormevan.jemrec.system.UsbDefault

import kotlinx.coroutines.runBlocking

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The recorder's keep-alive: checks that the daemon answers, revives it when it does not, saves
 * what it holds once it is up, and runs auto-delete. Runs every 15 minutes ([heartbeat]) and once
 * on demand ([runOnce]), on a network unless starting without Wi-Fi is set up.
 */
class RecorderKeepAlive(appContext: Context, params: WorkerParameters) : Worker(appContext, params) {

    override fun doWork(): Result {
        val context = applicationContext
        // A run asked for by Wi-Fi coming back is that trigger's; any other is the keep-alive's.
        val trigger = if (inputData.getBoolean("for_wifi", false)) Trigger.WIFI_BACK else Trigger.KEEP_ALIVE
        val retry = runBlocking {
            if (RecorderLifecycle.admit(context, trigger) !is Admit.Go) return@runBlocking false
            val up = DaemonLauncher.isRunning(context) || run {
                Log.i("JemRec", "keepalive: the recorder does not answer, reviving it")
                ReviveLog.note(context, "keepalive: recorder down")
                RecorderLifecycle.revive(context, null, Revive.Request.ROUTINE)
            }
            val needsWifi = !StartWithoutWifi.readyForUser(context)
            val followUp = RecorderLifecycle.followUp(context, Trigger.KEEP_ALIVE, up, needsWifi, inForeground(context))
            if (followUp.collect) runCatching { RecordingSaver.reconcile(context) }
                .onFailure { Log.w("JemRec", "keepalive: could not save the recorder's recordings", it) }
            // With the recorder up, its Default USB configuration is read and warned about.
            if (up) runCatching { UsbDefault.check(context) }.onFailure { Log.w("JemRec", "keepalive: USB default check failed", it) }
            followUp.retry
        }
        runCatching { Retention.run(context) }.onFailure { Log.w("JemRec", "keepalive: auto-delete failed", it) }
        return if (retry) Result.retry() else Result.success()
    }

    companion object {
        /** A network, with or without internet. */
        val NETWORK: Constraints by lazy {
            Constraints.Builder()
                .setRequiredNetworkRequest(
                    NetworkRequest.Builder().removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                    NetworkType.CONNECTED,
                )
                .build()
        }

        /** The run names with a decision under way in [runOnce]. */
        val deciding: MutableSet<String> = ConcurrentHashMap.newKeySet()

        /** Where [runOnce] looks at the work already there and enqueues, one at a time. */
        val looks: Executor = Executors.newSingleThreadExecutor()

        /** Whether the app is in front or runs a foreground service: then it is busy with the recorder itself. */
        val inForeground: (Context) -> Boolean = { context ->
            try {
                val runningAppProcessInfo = ActivityManager.RunningAppProcessInfo()
                ActivityManager.getMyMemoryState(runningAppProcessInfo)
                // Lower importance means closer to the user. 125 is
                // IMPORTANCE_FOREGROUND_SERVICE, so a foreground app (100) or a foreground
                // service counts as true.
                runningAppProcessInfo.importance <= 125
            } catch (th: Throwable) {
                // A failed lookup counts as not in the foreground.
                false
            }
        }

        /**
         * Counts as connected when the service is missing or the check throws; only unrestricted, trusted
         * networks count.
         */
        fun networkNow(context: Context): Boolean = runCatching {
            val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return true
            connectivity.allNetworks.any { network ->
                val capabilities = connectivity.getNetworkCapabilities(network)
                capabilities != null &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
            }
        }.getOrDefault(true)

        internal fun runConstraints(context: Context, forWifi: Boolean, checkNetwork: Boolean): Constraints {
            // With no network right now the run is not held back by a network constraint.
            if (checkNetwork && !forWifi && !networkNow(context)) {
                return Constraints.NONE
            }
            if (!forWifi) {
                val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
                if (prefs.getBoolean("start_without_wifi", false)) {
                    // Without a stored port state, the flag for this boot decides.
                    val portOpened = StartWithoutWifi.portSet() ?: StartWithoutWifi.inThisBoot(context, "port_opened_boot")
                    if (!portOpened) {
                        return RecorderKeepAlive.NETWORK
                    }
                    if (networkNow(context)) {
                        return RecorderKeepAlive.NETWORK
                    }
                    return Constraints.NONE
                }
            }
            return RecorderKeepAlive.NETWORK
        }

        /**
         * 15 minutes is the shortest period WorkManager allows for periodic work.
         */
        fun heartbeat(context: Context) {
            val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
            val builder = PeriodicWorkRequestBuilder<RecorderKeepAlive>(15, TimeUnit.MINUTES)
                .addTag("jemrec.keepalive.periodic")
            val constraints = if (prefs.getBoolean("start_without_wifi", false)) {
                Constraints.NONE
            } else {
                RecorderKeepAlive.NETWORK
            }
            val request = builder.setConstraints(constraints).build()

            // Heartbeats enqueued before version 3 are cancelled and enqueued again.
            val current = prefs.getInt("heartbeat_version", 0) >= 3
            val withoutWifi = prefs.getBoolean("start_without_wifi", false)
            val portWithoutWifi = prefs.getBoolean("heartbeat_port", false)
            // An older heartbeat is replaced, a changed wifi setting updates the running one
            val policy = when {
                !current -> ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE
                portWithoutWifi != withoutWifi -> ExistingPeriodicWorkPolicy.UPDATE
                else -> ExistingPeriodicWorkPolicy.KEEP
            }
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("jemrec.keepalive.periodic", policy, request)

            prefs.edit {
                if (!current) {
                    putInt("heartbeat_version", 3)
                }
                // The wifi setting the request was built with is kept, so the next call can tell whether
                // it changed.
                putBoolean("heartbeat_port", withoutWifi)
            }
        }

        fun runOnce(context: Context, name: String, forWifi: Boolean, checkNetwork: Boolean?) {
            fun work(forWifi: Boolean, constraints: Constraints): OneTimeWorkRequest =
                OneTimeWorkRequestBuilder<RecorderKeepAlive>()
                    .setInputData(workDataOf("for_wifi" to forWifi))
                    .setConstraints(constraints)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .build()

            // After-call runs queue behind one another; other names keep work already enqueued.
            val policy = if (name == "jemrec.keepalive.aftercall") ExistingWorkPolicy.APPEND_OR_REPLACE
            else ExistingWorkPolicy.KEEP
            val app = context.applicationContext
            val workManager = WorkManager.getInstance(context)
            // Another decision for this name is under way
            if (!RecorderKeepAlive.deciding.add(name)) {
                // This path does not wait for the work's state, so a null checkNetwork counts as false.
                RecorderKeepAlive.looks.execute {
                    workManager.enqueueUniqueWork(
                        name, policy, work(forWifi, runConstraints(app, forWifi, checkNetwork ?: false)),
                    )
                }
                return
            }

            val infos = workManager.getWorkInfosForUniqueWork(name)
            infos.addListener({
                try {
                    // True also when no work exists for the name; a null checkNetwork then follows it.
                    val idle = infos.get().all { it.state.isFinished }
                    workManager.enqueueUniqueWork(
                        name, policy, work(forWifi, runConstraints(app, forWifi, checkNetwork ?: idle)),
                    )
                } finally {
                    // The name is released even when the lookup or enqueue throws, so later calls can
                    // decide again.
                    RecorderKeepAlive.deciding.remove(name)
                }
            }, RecorderKeepAlive.looks)
        }
    }
}

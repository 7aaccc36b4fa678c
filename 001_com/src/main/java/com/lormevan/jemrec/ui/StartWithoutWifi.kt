package com.lormevan.jemrec.ui

import com.lormevan.jemrec.recorder.DaemonLauncher
import com.lormevan.jemrec.recorder.StartWithoutWifi.PortStep
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
     * Seed the "start without Wi-Fi" steps, revive the port and check it.
     * If the check says [PortStep.CLOSE], wait and revive the port once more.
     */
    private suspend fun RecorderAndSetup.setStartWithoutWifiSteps() {
        withContext(Dispatchers.IO) { seedStartWithoutWifi() }
        reviveForThePort()
        val port = withContext(Dispatchers.IO) { checkStartWithoutWifiPort() }
        // Any result other than CLOSE ends after a single revive.
        if (port != PortStep.CLOSE) return
        // Give the port ten seconds, then revive it once more.
        delay(10_000L)
        reviveForThePort()
    }

    /** Suspend until the recorder's daemon reports running, checking every second. */
    private suspend fun RecorderAndSetup.waitForDaemon() {
        // No limit here; startRecordingWithin caps the wait at thirty seconds.
        while (!DaemonLauncher.isRunning(app)) delay(1_000L)
    }

    /**
     * Wait up to thirty seconds for the daemon to run, then take a reading.
     * [awaitingRecorder] is cleared and [starts] ended afterwards, whether
     * this finishes or fails.
     */
    private suspend fun RecorderAndSetup.startRecordingWithin() {
        try {
            // A timeout yields null rather than throwing, so the reading is taken even if the
            // daemon never starts.
            withTimeoutOrNull(30_000L) { waitForDaemon() }
            reading.now()
        } catch (e: Throwable) {
            // Cancellation also lands here; cleanup runs, then the exception is rethrown
            // unchanged.
            awaitingRecorder.set(false)
            starts.end()
            throw e
        }
        awaitingRecorder.set(false)
        starts.end()
    }

package com.lormevan.jemrec.ui

import android.util.Log

import com.lormevan.jemrec.recorder.RecorderLifecycle

import java.util.concurrent.CancellationException

/**
 * Asks [RecorderLifecycle.askToAllowNetwork] to allow the current network for
 * Wireless debugging, then refreshes the reading. Failures are logged and
 * reported; `askingForWifi` is cleared and the start slot released in any case.
 */
internal suspend fun RecorderAndSetup.allowThisWifi() {
    try {
        val success = RecorderLifecycle.askToAllowNetwork(app)
        // A false result is not an exception, so it is reported here and not by the catch below.
        if (!success) {
            log.say("could not switch Wireless debugging - open it in Developer options and allow this network")
        }
        // Refresh the reading whatever happened.
        reading.now()
    } catch (cancelled: CancellationException) {
        // Cancellation is not a failure; pass it on unreported.
        throw cancelled
    } catch (t: Throwable) {
        Log.w("JemRec", "allow this Wi-Fi failed", t)
        // A null message prints as "null"; the class name keeps the line useful.
        log.say("allow this Wi-Fi failed: ${t.javaClass.simpleName}: ${t.message}")
    } finally {
        // Runs on success, failure and cancellation, so a later request can ask again.
        askingForWifi.set(false)
        starts.end()
    }
}

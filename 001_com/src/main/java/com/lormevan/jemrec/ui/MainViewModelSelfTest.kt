package com.lormevan.jemrec.ui

import android.app.Application
import com.lormevan.jemrec.recorder.SelfTest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Runs the [SelfTest] battery off the main thread, clears the log text,
 * writes the report to the log and stamps the time of the run.
 */
suspend fun MainViewModel.runSelfTest() {
    val r = withContext(Dispatchers.IO) { SelfTest.run(getApplication<Application>()) }
    // Cleared only after the run returns, so the previous log stays visible while the tests run.
    _state.update { it.copy(log = "") }
    log.say(r.report.trimEnd())
    _state.update { it.copy(selfTestShown = System.currentTimeMillis()) }
}

package com.lormevan.jemrec.capture

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Whether adbd is running, read from the `init.svc.adbd` service property through
 * [AudioCheck.read].
 */
object AdbdState {
    enum class State { RUNNING, STOPPED, UNKNOWN }

    fun read(): State = when (AudioCheck.read("init.svc.adbd")) {
        "running" -> State.RUNNING
        "stopped" -> State.STOPPED
        // An empty value counts as stopped when init.svc.zygote has a value, otherwise as unknown.
        "" -> if (AudioCheck.read("init.svc.zygote").isNullOrEmpty()) State.UNKNOWN else State.STOPPED
        else -> State.UNKNOWN // no property, or any other value
    }

    /**
     * Returns [first] unless it is STOPPED; a STOPPED reading is polled through [read] for up
     * to [timeoutMillis], and [first] comes back when that time runs out.
     */
    internal suspend fun settled(
        first: State,
        timeoutMillis: Long,
        read: () -> State,
    ): State {
        // Any reading other than STOPPED is returned as is, with no polling.
        if (first != State.STOPPED) return first
        return withTimeoutOrNull(timeoutMillis) {
            var confirmedStopped = false
            var settledState: State? = null
            // Polls every 80 ms. RUNNING is taken at once. STOPPED counts only after two polls in
            // a row read it, so the earliest STOPPED answer comes after about 160 ms. An UNKNOWN
            // reading resets that count.
            while (settledState == null) {
                delay(80)
                when (read()) {
                    State.RUNNING -> settledState = State.RUNNING
                    State.STOPPED -> if (confirmedStopped) settledState = State.STOPPED
                        else confirmedStopped = true
                    State.UNKNOWN -> confirmedStopped = false
                }
            }
            // The loop exits only with a non-null state. A null here comes only from the timeout,
            // which then falls back to first.
            settledState
        } ?: first
    }
}

package com.lormevan.jemrec.ui

import com.lormevan.jemrec.setup.SetupStep
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Maps each UI state to whether setup is ready on the Home screen, the
 * daemon is not running and the recorder cannot start, the device is on
 * Wi-Fi and pairing was refused.
 */
internal fun Flow<UiState>.offersPairingRetry(): Flow<Boolean> = map { state ->
    state.step == SetupStep.READY && state.screen == Screen.HOME &&
        !state.daemonRunning && recorderStatus(state) == RecorderStatus.CANNOT &&
        state.onWifi && state.pairingRefused
}

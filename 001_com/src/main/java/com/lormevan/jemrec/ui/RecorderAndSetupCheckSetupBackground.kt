package com.lormevan.jemrec.ui

import com.lormevan.jemrec.recorder.StartWithoutWifi
import com.lormevan.jemrec.system.AutoStart

/** Background part of `checkSetup`: the auto-start screen [AutoStart] finds for this device. */
internal suspend fun RecorderAndSetup.checkSetupScreen() = AutoStart.screen(app)

/** Background part of `checkSetup`: the current [StartWithoutWifi] step. */
internal suspend fun RecorderAndSetup.checkSetupStep() =
    StartWithoutWifi.step(app)

/*
 * Runs one of four suspending jobs, picked by the id byte. Each job casts the untyped input it is
 * given: an automatic connection attempt that reports whether it succeeded, a frame loop, a check
 * whether the daemon is running, or a setup grant.
 */
package com.lormevan.jemrec.ui

import android.app.Application
import android.content.Context

import androidx.compose.runtime.withFrameNanos

import com.lormevan.jemrec.adb.AdbTransport
import com.lormevan.jemrec.recorder.DaemonLauncher
import com.lormevan.jemrec.setup.Setup

import kotlin.io.accessCommand

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal class MainViewModelTask(private val id: Byte) {

    suspend operator fun invoke(input: Any?): Any? = when (id.toInt()) {
        0 -> AdbTransport.autoConnect(input as Application, 6_000L).isSuccess
        1 -> {
            val scope = input as CoroutineScope
            // Keep asking for frames for as long as the scope lives.
            while (scope.isActive) {
                // withFrameNanos suspends until the next frame. The loop therefore waits on every
                // frame until the scope is cancelled, and only then returns Unit.
                withFrameNanos { }
            }
            Unit
        }
        2 -> DaemonLauncher.isRunning(input as Context)
        else -> {
            val context = input as Context
            Setup.grantOver(Setup.LiveProbe(context, 3, false), accessCommand(context, true))
        }
    }
}

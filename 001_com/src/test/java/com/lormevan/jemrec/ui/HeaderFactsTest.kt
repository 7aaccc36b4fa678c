package com.lormevan.jemrec.ui

import com.lormevan.jemrec.calls.NotificationHealth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** What every look's header says: the recorder's state, what to do next, and the settings it marks. */
class HeaderFactsTest {
    private val ready = UiState(enabled = true, daemonRunning = true, automatic = true)

    @Test
    fun theStateComesFirstAndTheFirstUnmetNeedNamesWhatToDo() {
        assertEquals(RecorderStatus.READY, recorderStatus(ready))
        assertNull(instruction(ready))

        val off = ready.copy(enabled = false, starting = true)
        assertEquals(RecorderStatus.OFF, recorderStatus(off))
        assertEquals(Instruction.SWITCH_ON, instruction(off))
        // Debugging off and no port: switching on needs Wi-Fi.
        assertEquals(Instruction.SWITCH_ON_OVER_WIFI, instruction(off.copy(debuggingOff = true)))

        assertEquals(RecorderStatus.STARTING, recorderStatus(ready.copy(starting = true, daemonRunning = false)))

        // No daemon: Wi-Fi first, then Android's network permission, then pairing, then a new start.
        val noDaemon = ready.copy(daemonRunning = false)
        assertEquals(RecorderStatus.CANNOT, recorderStatus(noDaemon))
        assertEquals(Instruction.JOIN_WIFI, instruction(noDaemon.copy(onWifi = false, pairingRefused = true)))
        assertEquals(Instruction.PAIR_AGAIN, instruction(noDaemon.copy(pairingRefused = true)))
        assertEquals(Instruction.START_AGAIN, instruction(noDaemon))

        // Ask first cannot ask without its notification, nor with background use restricted.
        val askFirst = ready.copy(automatic = false, notificationsOff = NotificationHealth.Off.ASK_FIRST)
        assertEquals(RecorderStatus.CANNOT, recorderStatus(askFirst))
        assertEquals(Instruction.TURN_ON_NOTIFICATIONS, instruction(askFirst))
        assertTrue(instruction(askFirst)!!.cannotAsk)
        val restricted = ready.copy(automatic = false, batteryRestricted = true, callTracking = false)
        assertEquals(Instruction.ALLOW_BACKGROUND, instruction(restricted))
        // Exact call tracking excuses a restricted battery; recording automatically needs neither.
        assertEquals(RecorderStatus.READY, recorderStatus(restricted.copy(callTracking = true)))
        assertEquals(RecorderStatus.READY, recorderStatus(askFirst.copy(automatic = true)))
        assertFalse(Instruction.JOIN_WIFI.cannotAsk)
    }

    @Test
    fun marksLightOnlyForSettingsThatAreOnAndNoneWhileChecking() {
        val marks = marks(ready.copy(autoDeleteAfterDays = 180), answering = true)
        assertEquals(
            listOf("AUTO" to true, "ANS" to true, "MSG" to false, "DEL 6M" to true),
            headerMarks(marks, RecorderStatus.READY).map { it.label to it.lit },
        )
        assertEquals(listOf("AUTO", "ANS", "DEL 6M"), litMarks(marks, RecorderStatus.READY).map { it.label })
        assertEquals(emptyList<HeaderMark>(), litMarks(marks, RecorderStatus.CHECKING))
        // Off keeps the settings lit but not the recording mode; asking first reads ASK.
        val off = marks(ready.copy(automatic = false), answering = true)
        assertEquals(listOf("ANS"), litMarks(off, RecorderStatus.OFF).map { it.label })
        assertEquals("ASK", headerMark(Marked.AUTO, off, RecorderStatus.OFF).label)
        // The answering machine stays dark while debugging is off.
        assertFalse(marks(ready.copy(debuggingOff = true), answering = true).answering)
        assertEquals(
            "Ready to record. Records every call. Answering machine and auto-delete after 6 months are on.",
            headerSpeech(ready.copy(autoDeleteAfterDays = 180), marks),
        )
    }
}

package com.lormevan.jemrec.ui

import com.lormevan.jemrec.calls.NotificationHealth
import java.util.Locale

/** Where the recorder stands, from the UI state. */
fun recorderStatus(state: UiState): RecorderStatus =
    when {
        // Checks run in order, and the first match wins. Off beats starting, and starting beats
        // checking, so an enabled recorder that is still starting never reads as CHECKING.
        !state.enabled -> RecorderStatus.OFF
        state.starting -> RecorderStatus.STARTING
        state.listUnread -> RecorderStatus.CHECKING
        // && binds tighter than ||. A missing daemon always means CANNOT. The notification and
        // battery checks apply only in ask mode, that is, when automatic is false.
        // batteryRestricted == true treats a null as not restricted, and call tracking excuses a
        // restricted battery.
        !state.daemonRunning || !state.automatic &&
        (state.notificationsOff == NotificationHealth.Off.ALL ||
            state.notificationsOff == NotificationHealth.Off.ASK_FIRST ||
            state.batteryRestricted == true && !state.callTracking) -> RecorderStatus.CANNOT
        else -> RecorderStatus.READY
    }

fun headerSpeech(state: UiState, marks: Marks): String {
    val status = when (recorderStatus(state)) {
        // The same debuggingOff, portSet and listUnread test as in instruction picks the Wi-Fi
        // variant, so the spoken text matches the SWITCH_ON_OVER_WIFI note.
        RecorderStatus.OFF -> if (state.debuggingOff && !state.portSet && !state.listUnread) {
            "Off, with debugging off. Calls are not recorded; turning on needs Wi-Fi."
        } else if (state.debuggingOff) {
            "Off, with debugging off. Calls are not recorded."
        } else {
            "Off. Calls are not recorded."
        }
        RecorderStatus.STARTING -> "Starting."
        RecorderStatus.READY -> if (marks.automatic) "Ready to record. Records every call." else "Ready to record. Asks before each call."
        RecorderStatus.CHECKING -> "Checking."
        // A null instruction and SWITCH_ON share the Join Wi-Fi sentence with JOIN_WIFI. The other
        // cases name the one thing the user must do.
        RecorderStatus.CANNOT -> when (instruction(state)) {
            null, Instruction.JOIN_WIFI -> "Cannot record. Join any Wi-Fi; it resumes on its own."
            Instruction.ALLOW_WIFI -> "Cannot record. Android has not allowed this Wi-Fi."
            Instruction.PAIR_AGAIN -> "Cannot record. Wireless debugging turns JemRec away; pair again."
            Instruction.START_AGAIN -> "Cannot record. The recorder did not start; start it again."
            Instruction.TURN_ON_NOTIFICATIONS -> "Cannot record. Ask first asks in a notification, and it is off."
            Instruction.ALLOW_BACKGROUND -> "Cannot record. With the battery use Restricted, Ask first cannot ask."
            Instruction.SWITCH_ON, Instruction.SWITCH_ON_OVER_WIFI -> "Cannot record. Join any Wi-Fi; it resumes on its own."
        }
    }
    // Only settings that are on get listed: the answering machine, messenger calls, and
    // auto-delete when its day count is above zero.
    val later = buildList {
        if (marks.answering) add("answering machine")
        if (marks.messengers) add("messenger calls")
        marks.autoDeleteDays.takeIf { it > 0 }?.let { add("auto-delete after ${ageWords(it)}") }
    }
    val changes = when (later.size) {
        0 -> ""
        // Examples: one item gives " Answering machine is on." Three items, with a 30 day delete,
        // give " Answering machine, messenger calls and auto-delete after 30 days are on." The
        // last item is joined with "and", and only the first letter is made upper case.
        1 -> " ${later[0].replaceFirstChar { it.uppercase(Locale.ROOT) }} is on."
        else -> " ${later.dropLast(1).joinToString(", ").let { "$it and ${later.last()}" }.replaceFirstChar { it.uppercase(Locale.ROOT) }} are on."
    }
    return status + changes
}

/** What the user has to do next, if anything. */
fun instruction(state: UiState): Instruction? =
    when (recorderStatus(state)) {
        // While off, the Wi-Fi variant is chosen only when debugging is off, no port is set and
        // the list has been read.
        RecorderStatus.OFF -> if (state.debuggingOff && !state.portSet && !state.listUnread) Instruction.SWITCH_ON_OVER_WIFI else Instruction.SWITCH_ON
        RecorderStatus.CANNOT -> if (!state.daemonRunning) {
            // With no daemon, the first unmet need wins: Wi-Fi, then network permission, then
            // pairing. Only then does it fall to START_AGAIN.
            if (!state.onWifi) Instruction.JOIN_WIFI else if (state.networkNotAllowed) Instruction.ALLOW_WIFI else if (state.pairingRefused) Instruction.PAIR_AGAIN else Instruction.START_AGAIN
        } else {
            // With the daemon running, CANNOT came from ask mode. Notifications that are off take
            // priority, and otherwise the cause was a restricted battery.
            if (state.notificationsOff == NotificationHealth.Off.ALL || state.notificationsOff == NotificationHealth.Off.ASK_FIRST) Instruction.TURN_ON_NOTIFICATIONS else Instruction.ALLOW_BACKGROUND
        }
        else -> null
    }

/**
 * Upper-case notes for the header. Every Instruction has one, so the when needs no else.
 */
fun multiWords(instruction: Instruction): String =
    when (instruction) {
        Instruction.SWITCH_ON -> "TAP THE BUTTON TO RECORD CALLS"
        Instruction.SWITCH_ON_OVER_WIFI -> "DEBUGGING OFF \u00b7 ON NEEDS WI-FI"
        Instruction.ALLOW_WIFI -> "TAP TO ALLOW THIS WI-FI"
        Instruction.JOIN_WIFI -> "JOIN ANY WI-FI \u00b7 RESUMES ITSELF"
        Instruction.PAIR_AGAIN -> "TAP TO PAIR AGAIN"
        Instruction.START_AGAIN -> "TAP TO START IT AGAIN"
        Instruction.TURN_ON_NOTIFICATIONS -> "TAP TO TURN ON NOTIFICATIONS"
        Instruction.ALLOW_BACKGROUND -> "TAP TO ALLOW BACKGROUND USE"
    }

/** Which settings the header lights up. */
fun marks(state: UiState, answering: Boolean): Marks {
    // Messengers count only once the list is read, VoIP is supported, and at least one installed
    // package is among the enabled ones.
    val messengers = !state.listUnread && state.voipSupported &&
        state.voipInstalled.any { it.pkg in state.voipEnabled }
    // Arguments are positional, so their order must follow Marks' constructor: days, automatic,
    // answering, messengers. Answering stays dark while debugging is off or the list is unread.
    return Marks(
        state.autoDeleteAfterDays,
        state.automatic,
        answering && !state.debuggingOff && !state.listUnread,
        messengers,
    )
}

/** One setting's mark in the header; nothing is lit while the recorder is still checking. */
fun headerMark(marked: Marked, marks: Marks, status: RecorderStatus): HeaderMark {
    // While checking, every mark is dark. AUTO is also dark while off, but its label still says
    // AUTO or ASK.
    val notChecking = status != RecorderStatus.CHECKING
    return when (marked) {
        Marked.AUTO -> {
            HeaderMark(
                marked,
                if (marks.automatic) "AUTO" else "ASK",
                notChecking && status != RecorderStatus.OFF,
                0,
            )
        }

        Marked.ANSWERING -> {
            HeaderMark(
                marked,
                "ANS",
                notChecking && marks.answering,
                0,
            )
        }

        Marked.MESSENGERS -> {
            HeaderMark(
                marked,
                "MSG",
                notChecking && marks.messengers,
                0,
            )
        }

        // The label shortens known periods: 180 gives "DEL 6M", 365 gives "DEL 1Y", and 30 gives
        // "DEL 30D". Zero shows a dark "DEL". The last field carries the day count, and the other
        // marks pass 0.
        Marked.AUTO_DELETE -> {
            HeaderMark(
                marked,
                if (marks.autoDeleteDays > 0) {
                    "DEL " + when (marks.autoDeleteDays) {
                        180 -> "6M"
                        365 -> "1Y"
                        else -> "${marks.autoDeleteDays}D"
                    }
                } else {
                    "DEL"
                },
                notChecking && marks.autoDeleteDays > 0,
                marks.autoDeleteDays,
            )
        }
    }
}

/**
 * Marks follow the declaration order of Marked.entries, and each one passes through headerMark.
 */
fun headerMarks(marks: Marks, status: RecorderStatus): List<HeaderMark> =
    Marked.entries.map { headerMark(it, marks, status) }

/**
 * Same order as headerMarks, but only the lit marks are kept.
 */
fun litMarks(marks: Marks, status: RecorderStatus): List<HeaderMark> =
    headerMarks(marks, status).filter { it.lit }

/**
 * Test tag made of the mark's setting and its lit or dark face, so tests can check both at once.
 */
fun markFaceTag(mark: HeaderMark): String =
    "markface-${mark.setting}-${if (mark.lit) "lit" else "dark"}"

/**
 * Same 180 and 365 cases as the mark label, written out in words; 30 gives "30 days".
 */
fun ageWords(days: Int): String =
    when (days) {
        180 -> "6 months"
        365 -> "1 year"
        else -> "$days days"
    }

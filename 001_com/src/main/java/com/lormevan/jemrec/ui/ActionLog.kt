package com.lormevan.jemrec.ui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.update

/**
 * The two ways we talk to the user, bundled together: a growing log panel (newest first, capped
 * at 8000 characters) and one-shot popups.
 */
class ActionLog(val state: MutableStateFlow<UiState>) {

    /** One-shot notices for the root to raise; a few can wait in the buffer until collected. */
    val _notices = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val notices: SharedFlow<String> = _notices.asSharedFlow()

    /** Record a line in the log panel (newest first). */
    fun say(msg: String) {
        val ts = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        // The new entry goes in front, then only the first 8000 characters are kept, so the oldest
        // text is cut from the end.
        state.update { it.copy(log = ("[$ts] $msg\n\n" + it.log).take(8000)) }
    }

    /** Say it, and raise it as a one-shot popup in the same breath. */
    fun tell(msg: String) {
        say(msg)
        // tryEmit never suspends: a popup is dropped when the 8-slot buffer is full, but its log
        // line stays.
        _notices.tryEmit(msg.replaceFirstChar(Char::uppercase))
    }
}

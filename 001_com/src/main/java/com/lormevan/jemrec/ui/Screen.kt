package com.lormevan.jemrec.ui

/** Which corner of the app is showing: home, settings, or one of the screens settings opens. */
enum class Screen {
    HOME,
    DAY,
    SETTINGS,
    RECORDING_RULES,
    CHAT_HEADS,
    DIAGNOSTICS,
    TRASH,
    ANSWERING_MACHINE,
    THEME,
    AWAY_FROM_WIFI,
}

/** The home screen's two tabs. */
enum class HomeTab { RECORDINGS, CALLS }

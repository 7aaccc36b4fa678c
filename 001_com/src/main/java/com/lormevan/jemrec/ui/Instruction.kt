package com.lormevan.jemrec.ui

/**
 * What the user has to do next for JemRec to record, as the header says it. [tap] names what
 * tapping the header does about it, and is null where only waiting helps.
 */
enum class Instruction(val tap: String?) {
    SWITCH_ON("record calls"),
    SWITCH_ON_OVER_WIFI(null),
    ALLOW_WIFI("allow this Wi-Fi"),
    JOIN_WIFI(null),
    PAIR_AGAIN("pair again"),
    START_AGAIN("start it again"),
    TURN_ON_NOTIFICATIONS("turn on notifications"),
    ALLOW_BACKGROUND("allow background use"),
    ;

    /** Whether recording is blocked because Ask first cannot ask (its notification or background use). */
    val cannotAsk: Boolean get() = this == TURN_ON_NOTIFICATIONS || this == ALLOW_BACKGROUND
}

package com.lormevan.jemrec.recorder

/** What switching the recorder off also switches off, stored by name under "off_mode". */
enum class OffMode {
    /** Nothing else: debugging stays on and the recorder comes back instantly, anywhere. */
    KEEP_DEBUGGING,

    /** Developer options and Wireless debugging; back on instantly, anywhere. */
    HIDE_DEVELOPER,

    /** Developer options, Wireless debugging and USB debugging; back on in about 15 s. */
    TURN_ALL_OFF,
}

/** A debugging switch JemRec may turn off with the recorder, by its global setting. */
enum class DebugSwitch(val setting: String) {
    DEVELOPER_OPTIONS("development_settings_enabled"),
    WIRELESS_DEBUGGING("adb_wifi_enabled"),
    USB_DEBUGGING("adb_enabled"),
}

/** The switches [mode] turns off with the recorder. */
fun switchesOff(mode: OffMode): Set<DebugSwitch> = when (mode) {
    OffMode.KEEP_DEBUGGING -> emptySet()
    OffMode.HIDE_DEVELOPER -> setOf(DebugSwitch.DEVELOPER_OPTIONS, DebugSwitch.WIRELESS_DEBUGGING)
    OffMode.TURN_ALL_OFF -> setOf(DebugSwitch.DEVELOPER_OPTIONS, DebugSwitch.WIRELESS_DEBUGGING, DebugSwitch.USB_DEBUGGING)
}

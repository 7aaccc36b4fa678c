package com.lormevan.jemrec.capture

/**
 * Watches for a cable during a call; [Step] is where the watch stands.
 */
class CableWatch {
    enum class Step { WAIT, REVIVE, DONE }
}

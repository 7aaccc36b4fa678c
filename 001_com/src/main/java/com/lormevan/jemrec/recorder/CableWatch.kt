/*
 * Declares a three-state step enum nested in an otherwise empty class.
 */
package com.lormevan.jemrec.recorder

class CableWatch {
    enum class Step { WAIT, REVIVE, DONE }
}

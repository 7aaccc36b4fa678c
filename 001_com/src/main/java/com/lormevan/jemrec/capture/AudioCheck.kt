package com.lormevan.jemrec.capture

/** What is known about whether call audio comes through on this phone. */
object AudioCheck {
    /** A recording's audio: it works, likely works, can't tell, or fails (silence). */
    enum class Verdict { WORKS, LIKELY, INCONCLUSIVE, FAILS }
}

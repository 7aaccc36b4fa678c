package com.lormevan.jemrec.ui.theme

/** A chosen look + appearance. */
data class LookChoice(val look: Look, val lightDark: LightDark)

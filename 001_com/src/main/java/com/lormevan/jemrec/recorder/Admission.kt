package com.lormevan.jemrec.recorder

/**
 * Decides what a [trigger] may do, given the [gates]: nothing before setup; turning off only
 * while the switch is off; with the switch on, go, putting back first whatever debugging JemRec
 * recorded as switched off. With the switch off, a trigger other than turning on stands down
 * (finishing an off left undone) unless debugging is already recorded off, when it skips.
 */
fun admit(trigger: Trigger, gates: Gates): Admit = when {
    !gates.setUp -> Admit.Skip.INSTANCE
    trigger == Trigger.TURN_OFF -> if (gates.switchOn) Admit.Skip.INSTANCE else Admit.Go(false)
    gates.switchOn -> Admit.Go(gates.recorded)
    trigger == Trigger.TURN_ON -> Admit.Skip.INSTANCE
    gates.recorded -> Admit.Skip.INSTANCE
    else -> Admit.StandDown.INSTANCE
}

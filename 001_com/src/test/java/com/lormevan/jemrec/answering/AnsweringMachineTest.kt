/*
 * Feeds AnsweringMachine.decide a Ringing value built from ok, in which every condition allows
 * answering. Each case changes one or two fields with copy. A go-ahead comes back as Answer
 * carrying the delay, and a refusal as No carrying the reason text.
 */
package com.lormevan.jemrec.answering

import org.junit.Assert.assertEquals
import org.junit.Test

class AnsweringMachineTest {
    /**
     * ok has the greeting, recorder and tracking on, no other calls, and a delay of 20. Each test
     * copies it and changes only what it is about.
     */
    private val ok = AnsweringMachine.Ringing(
        enabled = true, greeting = true, recorderOn = true, trackingOn = true, otherCalls = 0,
        roaming = false, rulesKeep = true, dndSilences = false, delay = 20, dndShort = true,
        simAllowed = true, otherAppCall = false, emergencyCallback = false, emergencyPaused = false,
    )

    @Test
    fun answersWithTheChosenDelay() {
        assertEquals(AnsweringMachine.Decision.Answer(20), AnsweringMachine.decide(ok))
    }

    @Test
    fun doNotDisturbShortensTheDelay() {
        // With do-not-disturb silencing and dndShort on, the delay of 20 drops to 5. With dndShort
        // off it stays 20.
        assertEquals(AnsweringMachine.Decision.Answer(5), AnsweringMachine.decide(ok.copy(dndSilences = true)))
        assertEquals(AnsweringMachine.Decision.Answer(20), AnsweringMachine.decide(ok.copy(dndSilences = true, dndShort = false)))
    }

    @Test
    fun firstFailingGateNamesTheReason() {
        // With two conditions failing at once, the reason given is one condition's only, here
        // "switched off".
        assertEquals("switched off", (AnsweringMachine.decide(ok.copy(enabled = false, greeting = false)) as AnsweringMachine.Decision.No).why)
        assertEquals(AnsweringMachine.Decision.No("an emergency service may be calling back"),
            AnsweringMachine.decide(ok.copy(emergencyCallback = true, emergencyPaused = true)))
        // rulesKeep is a nullable Boolean. null and false give different reasons.
        assertEquals(AnsweringMachine.Decision.No("the caller could not be identified"), AnsweringMachine.decide(ok.copy(rulesKeep = null)))
        assertEquals(AnsweringMachine.Decision.No("whose calls to keep leaves this caller out"), AnsweringMachine.decide(ok.copy(rulesKeep = false)))
    }
}

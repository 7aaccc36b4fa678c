/*
 * Checks admit, which turns a Trigger and a set of Gates into Skip, StandDown or Go. Go's Boolean
 * marks the cases the tests describe as putting debugging back first.
 */
package com.lormevan.jemrec.recorder

import org.junit.Assert.assertEquals
import org.junit.Test

/** What each trigger may do, by the gates. */
class AdmissionTest {
    /**
     * The arguments go to Gates by position. Unless a case overrides them, gates are set up,
     * switch off, nothing recorded and nothing gone.
     */
    private fun gates(setUp: Boolean = true, on: Boolean = false, recorded: Boolean = false, gone: Boolean = false) =
        Gates(setUp, on, recorded, gone)

    @Test
    fun nothingHappensBeforeSetup() {
        // Every trigger is tried, and its name becomes the failure message, so a failure shows
        // which one broke.
        for (trigger in Trigger.entries) {
            assertEquals(trigger.name, Admit.Skip.INSTANCE, admit(trigger, gates(setUp = false, on = true)))
        }
    }

    @Test
    fun turningOffGoesOnlyWhileTheSwitchIsOff() {
        assertEquals(Admit.Go(false), admit(Trigger.TURN_OFF, gates(on = false)))
        // With the switch on, TURN_OFF is skipped.
        assertEquals(Admit.Skip.INSTANCE, admit(Trigger.TURN_OFF, gates(on = true)))
    }

    @Test
    fun withTheSwitchOnDebuggingRecordedOffIsPutBackFirst() {
        // REVIVE with debugging recorded as off and something gone gets Go(true). A plain TURN_ON
        // gets Go(false).
        assertEquals(Admit.Go(true), admit(Trigger.REVIVE, gates(on = true, recorded = true, gone = true)))
        assertEquals(Admit.Go(false), admit(Trigger.TURN_ON, gates(on = true)))
    }

    @Test
    fun withTheSwitchOffAnOffLeftUndoneIsFinishedUnlessDebuggingIsAlreadyOff() {
        // With the switch off and nothing recorded as switched off, KEEP_ALIVE stands down. Once
        // something is recorded, it is skipped.
        assertEquals(Admit.StandDown.INSTANCE, admit(Trigger.KEEP_ALIVE, gates(on = false)))
        assertEquals(Admit.Skip.INSTANCE, admit(Trigger.KEEP_ALIVE, gates(on = false, recorded = true)))
        assertEquals(Admit.Skip.INSTANCE, admit(Trigger.TURN_ON, gates(on = false)))
    }
}

/*
 * Checks the output AtTheEar.update picks from a Facts snapshot and a time in milliseconds. The
 * near flag, set between calls, stands for the proximity reading.
 */
package com.lormevan.jemrec.playback

import org.junit.Assert.assertEquals
import org.junit.Test

class AtTheEarTest {
    /**
     * Baseline: playback wanted and on screen, no headphones, the loudspeaker-and-ear choice, a
     * sensor present, and no call holding the audio.
     */
    private val facts = AtTheEar.Facts(
        recording = "a", wanted = true, onScreen = true, headphones = false,
        playThrough = PlayThrough.LOUDSPEAKER_AND_EAR, sensor = true, heldByCall = false,
    )

    @Test
    fun earpieceChoiceGoesToTheEarpiece() {
        val wants = AtTheEar().update(facts.copy(playThrough = PlayThrough.EARPIECE), 0)
        assertEquals(Output.EARPIECE, wants.output)
    }

    @Test
    fun raisingMovesToTheEarpieceOnlyAfterTheHold() {
        val ear = AtTheEar()
        assertEquals(Output.SPEAKER, ear.update(facts, 1000).output)
        ear.near = true
        // Near has been seen, but by 1400 the hold has not passed. By 1500 it has, and output
        // moves to the earpiece.
        assertEquals(Output.SPEAKER, ear.update(facts, 1400).output)
        assertEquals(Output.EARPIECE, ear.update(facts, 1500).output)
    }

    @Test
    fun loudspeakerNeverMoves() {
        val ear = AtTheEar()
        ear.update(facts.copy(playThrough = PlayThrough.LOUDSPEAKER), 0)
        ear.near = true
        assertEquals(Output.SPEAKER, ear.update(facts.copy(playThrough = PlayThrough.LOUDSPEAKER), 5000).output)
    }
}

/*
 * Runs Greeting.assess over raw PCM byte arrays, either zeros or tone() from AnswerControllerTest,
 * and checks the Take it returns. A null input gives null, and otherwise the result is Silent,
 * TooShort or Usable with its length in seconds.
 */
package com.lormevan.jemrec.answering

import com.lormevan.jemrec.ui.AnswerControllerTest.Companion.tone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** How a take the recorder sent back is judged. */
class GreetingTakeTest {
    @Test
    fun aTakeIsJudgedByItsSoundAndLength() {
        assertNull("nothing came", Greeting.assess(null))
        // 96000 bytes is one second here, so this is 3 s of zeros.
        assertEquals(Greeting.Take.Silent.INSTANCE, Greeting.assess(ByteArray(96000 * 3)))
        // Under -45 dBFS throughout is no sound.
        assertEquals(Greeting.Take.Silent.INSTANCE, Greeting.assess(tone(3.0, level = 100.0)))
        // Half a second of tone is TooShort, while 2.5 s below is Usable.
        assertEquals(Greeting.Take.TooShort.INSTANCE, Greeting.assess(tone(0.5)))

        val usable = Greeting.assess(tone(2.5)) as Greeting.Take.Usable
        assertEquals(2.5, usable.seconds, 0.0)
        // 240000 bytes is 2.5 × 96000, the same rate the zero-filled takes assume.
        assertEquals(240000, usable.pcm.size)
    }

    @Test
    fun aShortSoundInALongerTakeIsEnough() {
        val take = ByteArray(96000 * 2)
        // Only 0.1 s of tone sits at the one-second mark. The take's length is still the whole 2
        // s, so length comes from the take, not from the sound in it.
        tone(0.1).copyInto(take, destinationOffset = 96000)
        assertEquals(2.0, (Greeting.assess(take) as Greeting.Take.Usable).seconds, 0.0)
    }
}

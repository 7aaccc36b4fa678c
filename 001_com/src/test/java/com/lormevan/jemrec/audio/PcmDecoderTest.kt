package com.lormevan.jemrec.audio

import com.lormevan.jemrec.recordings.WaveformDecoder
import org.junit.Assert.assertArrayEquals
import org.junit.Test

/** How the parts of a long recording, decoded at once, are joined into one row of frame levels. */
class PcmDecoderTest {
    /** Loud and quiet by turns every five frames. */
    private fun sound(from: Int, until: Int) = FloatArray(until - from) { if (((from + it) / 5) % 2 == 0) 1000f else 10f }

    @Test
    fun partsAreJoinedWhereTheirSoundLinesUp() {
        // The second part starts a second early (frame 50) but its timestamps put it 2 frames late:
        // over the overlap it is slid back into line, and fills on from where the first ended.
        val first = WaveformDecoder.Part(0, sound(0, 100))
        val late = WaveformDecoder.Part(52, sound(50, 150))
        assertArrayEquals(sound(0, 150), PcmDecoder.place(150, listOf(first, late)), 0f)

        // Over a quiet overlap nothing is matched: the part stays where its timestamps put it.
        val quiet = FloatArray(100) { 10f }
        val placed = PcmDecoder.place(150, listOf(WaveformDecoder.Part(0, quiet), WaveformDecoder.Part(52, sound(50, 150))))
        assertArrayEquals(sound(50, 150).copyOfRange(48, 98), placed.copyOfRange(100, 150), 0f)
    }
}

/*
 * Checks DaemonFile.parse, which reads tags from a daemon file name: start time, direction, early,
 * msg, from, joined and a voip messenger. Tags that are missing come back as null.
 */
package com.lormevan.jemrec.recordings

import org.junit.Assert.assertEquals
import org.junit.Test

class DaemonFileTest {
    @Test
    fun readsTheTagsOfADaemonFileName() {
        // Tags appear in the name in a different order from the constructor. Here early300,
        // msg1200 and from500 fill their own fields.
        assertEquals(
            DaemonFile(1700000000000, true, DaemonFile.Message.Starts(1200), 500, null, null, 300, false),
            DaemonFile.parse("jemrec_rec_1700000000000_early300_msg1200_from500_in.dat"),
        )
        assertEquals(
            DaemonFile(7, false, DaemonFile.Message.None, null, null, null, null, false),
            DaemonFile.parse("jemrec_rec_7_msgnone_out.dat"),
        )
        assertEquals(DaemonFile.Message.Failed, DaemonFile.parse("jemrec_rec_7_msgfail_in.dat").message)
        assertEquals(
            DaemonFile(7, true, null, null, null, null, null, true),
            DaemonFile.parse("jemrec_rec_7_joined_in.dat"),
        )
        // A voip tag after the direction gives the messenger name and an incoming flag. With no
        // direction, the flag is null.
        val app = DaemonFile.parse("jemrec_rec_7_in_voip-signal.dat")
        assertEquals("signal" to true, app.messenger to app.messengerIncoming)
        assertEquals(null, DaemonFile.parse("jemrec_rec_7_voip-signal.dat").messengerIncoming)
    }
}

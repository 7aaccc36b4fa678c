package com.lormevan.jemrec.recordings

import org.junit.Assert.assertEquals
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Locale

class FileNamesTest {
    private val at = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse("20240102030405")!!.time
    private val party = FileNames.Party("+1 (555) 0100", "Ann: Lee", "us")

    private fun roundTrip(format: FileNames.Format, incoming: Boolean, party: FileNames.Party?) =
        FileNames.build(format, at, incoming, party).let { it to FileNames.parse(it) }

    @Test
    fun eachFormatNamesTheCallAndParsesBack() {
        val (date, plain) = roundTrip(FileNames.Format.DATE, true, party)
        assertEquals("20240102_030405_in.ogg", date)
        assertEquals(FileNames.Parsed(at, true, null), plain)

        val (named, caller) = roundTrip(FileNames.Format.DATE_CALLER, false, party)
        assertEquals("20240102_030405_out_Ann Lee.ogg", named)
        assertEquals(FileNames.Parsed(at, false, "Ann Lee"), caller)

        // The dialled number's post-dial part is dropped; with no E.164 form the digits are used.
        val (dialled, number) = roundTrip(FileNames.Format.DIALLED, true, FileNames.Party("5550100,,12", null, null))
        assertEquals("20240102_030405_in_5550100.ogg", dialled)
        assertEquals(FileNames.Parsed(at, true, "5550100"), number)

        val (folder, honor) = roundTrip(FileNames.Format.FOLDER, true, party)
        assertEquals("Ann Lee@+15550100_20240102030405.ogg", folder)
        assertEquals(FileNames.Parsed(at, null, "Ann Lee", "+15550100"), honor)
        assertEquals("+15550100", FileNames.read(folder))

        // Without a name or number to add, every format falls back to the DATE name.
        FileNames.Format.values().forEach { assertEquals(date, FileNames.build(it, at, true, null)) }
        // A taken-name copy parses as the original.
        assertEquals(honor, FileNames.parse("Ann Lee@+15550100_20240102030405 (2).ogg"))
    }
}

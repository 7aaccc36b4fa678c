/*
 * Builds a fixed home-screen state from a hand-written set of recordings, with no real files
 * behind them. The init block first fixes a reference moment and copies it into `now`. A local
 * `call` helper then dates each recording by whole days back from that moment and encodes the day,
 * time, direction and optional app into its file name. The list then feeds three outputs: the
 * `UiState` with a single known app marked installed, the filter chips, and the recordings grouped
 * by day relative to `now`.
 */
package com.lormevan.jemrec.ui

import android.net.Uri
import com.lormevan.jemrec.calls.VoipApps
import com.lormevan.jemrec.recordings.Recording
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Home list state built from invented recordings only. */
class InventedHome {
    val state: UiState
    val chips: List<ListChip>
    val days: ArrayList<Pair<Day, MutableList<Recording>>>
    val now: Long

    init {
        val dayFmt = SimpleDateFormat("yyyyMMdd", Locale.US)
        // Recordings are dated by whole days back from this fixed moment.
        val cursor = Calendar.getInstance().apply {
            // Clearing every field first zeroes the seconds and milliseconds that `getInstance`
            // carries, so `now` is the same on every run.
            clear()
            set(2026, Calendar.OCTOBER, 21, 18, 0, 0)
        }
        now = cursor.timeInMillis
        fun call(daysAgo: Int, time: String, incoming: Boolean, caller: String,
                 length: String, app: String? = null, webrtc: Boolean = false,
                 integrated: Boolean = false): Recording {
            // A clone is offset, so `cursor` itself never moves and each recording counts its days
            // back from the same moment.
            val day = (cursor.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -daysAgo) }
            val dir = if (incoming) "in" else "out"
            val appPart = app?.let { "_$it" } ?: ""
            // For example, a call with `daysAgo = 0`, time "152400", outgoing and app "whatsapp"
            // is named as that day's yyyyMMdd date followed by "_152400_out_whatsapp.ogg".
            return Recording(
                uri = Uri.EMPTY,
                name = "${dayFmt.format(day.time)}_${time}_$dir$appPart.ogg",
                incoming = incoming,
                durationLabel = length,
                sizeLabel = "",
                whenLabel = "",
                caller = caller,
            )
        }
        val recordings = listOf(
            call(0, "160200", incoming = true, caller = "Olivia Bennett", length = "4:12", webrtc = true, integrated = true),
            call(0, "152400", incoming = false, caller = "Marcus Chen", length = "12:05", app = "whatsapp"),
            call(0, "101100", incoming = true, caller = "+44 7700 900461", length = "0:47"),
            call(1, "141600", incoming = false, caller = "Priya Raman", length = "2:38"),
            call(2, "131600", incoming = true, caller = "Daniel Okafor", length = "41:02", integrated = true),
        )
        // Only entries tagged "whatsapp" are kept, so the state lists just that app as installed,
        // or none if `KNOWN` has no such tag.
        val apps = VoipApps.KNOWN.filter { it.tag == "whatsapp" }
        state = UiState(
            recordings = recordings,
            voipInstalled = apps,
            canReadAudio = true,
            canReadCallLog = true,
        )
        chips = chipsFor(recordings.map { it.chipFacts() }, emptySet())
        // Grouping is done against the fixed `now` rather than the clock, so the day headings stay
        // the same from run to run.
        days = recordings.byDay(now) { it.startedAtMillis }
    }
}

package com.lormevan.jemrec.ui

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import androidx.lifecycle.viewmodel.internal.CloseableCoroutineScope
import com.lormevan.jemrec.adb.AdbTransport
import com.lormevan.jemrec.calls.AfterCall
import com.lormevan.jemrec.calls.CallHistory
import com.lormevan.jemrec.recordings.Recording
import com.lormevan.jemrec.recordings.RecordingLibrary
import com.lormevan.jemrec.ui.theme.Look
import com.lormevan.jemrec.ui.theme.Looks
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class Reading(
	private val app: Application,
	private val scope: CloseableCoroutineScope,
	private val state: MutableStateFlow<UiState>,
	private val answer: AnswerController,
	private val playback: Playback,
	private val fill: WaveformFill,
) {
	private var started = 0L
	private var applied = 0L

	/** Starts one pass on the scope. */
	fun refresh(): Job = scope.launch { now() }

	/**
	 * One full pass: the library, the calls, the caller colours and the settings are
	 * read on the IO thread, then the state is updated in one go.
	 */
	suspend fun now() {
		// Each pass is numbered before its IO work, so a pass that finishes late can tell it is
		// stale.
		val mine = ++started
		val (lists, writes) = withContext(Dispatchers.IO) {
			val recordings = RecordingLibrary.scan(app)
			val all = RecordingLibrary.list(app, recordings, includeHidden = true)
			val trashed = RecordingLibrary.trashed(app, recordings)
			val phonePermission =
				app.checkSelfPermission(Manifest.permission.READ_CALL_LOG) ==
						PackageManager.PERMISSION_GRANTED
			// The call list is only read while the calls tab is showing.
			val afterCall = when {
				state.value.homeTab != HomeTab.CALLS -> null
				else -> AfterCall.load(app, all, trashed)
			}
			val callsRead = afterCall != null && phonePermission
			// Give every caller one of six colours: saved ones are kept, a new caller
			// gets one of the least used colours, and new picks are saved.
			val colours = if (Looks.choice(app).look == Look.MULTITRACK) {
				// A recording without a start time counts as seen at 0, so it ranks as earliest.
				val called = all.map { it.caller to (it.startedAtMillis ?: 0L) }
				// When the calls tab isn't showing, the calls already in the state are used.
				val live = (afterCall ?: state.value.calls).map { it.label to it.at }
				val seen = called + live
				val prefs = app.getSharedPreferences("jemrec_colours", Context.MODE_PRIVATE)
				val saved = prefs.all.mapNotNull { (key, value) -> (value as? Int)?.let { key to it } }.toMap()
				// Only names with a letter in them; the earliest seen first, then the most seen.
				val ranked = seen
					.filter { it.first?.any { c -> c.isLetter() } == true }
					.groupBy { it.first!! }
					.entries
					.sortedWith(
						compareBy<Map.Entry<String, List<Pair<String?, Long>>>> { entry -> entry.value.minOf { it.second } }
							.thenByDescending { it.value.size }
					)
					.map { it.key }
					.distinct()
				// Every saved colour is kept, even for callers not seen in this pass.
				val assigned = LinkedHashMap(saved)
				// How many of these callers already use each colour.
				val uses = IntArray(6)
				for (caller in ranked) {
					val colour = saved[CallerColours.keyOf(caller)]
					// Saved values outside 0..5 are not counted.
					if (colour != null && colour >= 0 && colour < 6) uses[colour]++
				}
				for (caller in ranked) {
					val key = CallerColours.keyOf(caller)
					if (!assigned.containsKey(key)) {
						val fewest = uses.min()
						val least = (0..5).filter { uses[it] == fewest }
						// % 6 of a hash lies in -5..5, so abs gives 0..5. Say uses is
						// [2,1,1,2,0,0]: the least-used colours are 4 and 5, so a hash giving 5
						// keeps 5 and one giving 2 falls back to 4.
						val preferred = abs(caller.lowercase(Locale.ROOT).hashCode() % 6)
						val colour = if (preferred in least) preferred else least.first()
						assigned[key] = colour
						uses[colour]++
					}
				}
				// Only the new picks are written; saved entries are never rewritten.
				val fresh = assigned.filterKeys { it !in saved }
				if (fresh.isNotEmpty()) {
					val editor = prefs.edit()
					for ((key, colour) in fresh) editor.putInt(key, colour)
					editor.apply()
				}
				assigned
			} else emptyMap()
			val writes = SETTINGS.map { it(app) }
			Lists(all, trashed, afterCall, colours, callsRead) to writes
		}
		// Only the newest pass applies — a slow one must not paint over a fresher one.
		if (mine < applied) return
		applied = mine
		state.update { before ->
			val next = writes.fold(before) { accumulated, write -> write(accumulated) }
			val read = asSaved(app, next).copy(
				adbConnected = AdbTransport.lastKnownConnected,
				recordings = lists.recordings,
				trashed = lists.trashed,
				calls = lists.calls ?: before.calls,
				callerColours = lists.colours,
				// Reading the calls clears the unread mark.
				callsUnread = before.callsUnread && !lists.callsRead,
			)
			// Worked out from the finished state, so it sees the new recordings and calls.
			read.copy(shownAvatars = stillShown(read))
		}
		answer.reload()
		// Safety net: if the file backing the open player landed in the bin or got
		// deleted, close the player instead of leaving it pointing at nothing.
		val live = playback.state
		val current = live.value
		if (current.playingName != null && lists.recordings.none { it.name == current.playingName }) {
			playback.stopPlayback()
		}
		// Load the open recording's waveform when it isn't loaded and nothing is loading it.
		val snapshot = live.value
		if (snapshot.playingName != null && snapshot.waveform == null) {
			val loading = playback.waveformJob
			if (loading == null || !loading.isActive) {
				snapshot.recordings.find { it.name == snapshot.playingName }?.let { playback.loadWaveform(it) }
			}
		}
		// Fill in any waveform preview that's still missing, off the main thread; a fill
		// that is already running is asked to go again instead.
		val mark = Any()
		// Checking and claiming under the lock keeps two passes from both starting a loop; mark
		// tells this loop apart from any later one.
		val busy = synchronized(fill.lock) {
			if (fill.looping != null && fill.fillingIn?.isActive == true) {
				fill.fillAgain = true
				true
			} else {
				fill.looping = mark
				fill.fillAgain = false
				false
			}
		}
		if (!busy) {
			fill.fillingIn = fill.scope.launch(Dispatchers.IO) { fill.waveformFillLoop(mark) }
		}
	}

	/** Everything one pass reads on the IO thread. */
	private class Lists(
		val recordings: List<Recording>,
		val trashed: List<Recording>,
		val calls: List<CallHistory.Call>?,
		val colours: Map<String, Int>,
		val callsRead: Boolean,
	)
}

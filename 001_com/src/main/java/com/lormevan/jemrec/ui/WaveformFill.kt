package com.lormevan.jemrec.ui

import android.app.Application
import android.os.SystemClock
import com.lormevan.jemrec.recordings.WaveformCache
import com.lormevan.jemrec.recordings.Waveforms
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Works through [state]'s recordings in the background, decoding those whose levels are
    not cached yet, and drops cached levels of recordings that are gone (recordings + trash). */
class WaveformFill(
    private val app: Application,
    val scope: CoroutineScope,
    private val state: StateFlow<UiState>,
) {
    /**
     * Guards looping and fillAgain; both are read and written only while holding this monitor.
     */
    val lock = Any()
    var looping: Any? = null
    var fillAgain = false
    var fillingIn: Job? = null

    // Files that didn't decode, remembered with the elapsed realtime (ms) of the attempt,
    // so they are tried again after 30 minutes.
    private val undecodable = ConcurrentHashMap<String, Long>()

    /** One run: drops orphaned cache entries (only while audio can be read), then decodes the
        recordings that have no complete cache file yet. Stops as soon as [alive] says so. */
    fun pass(alive: () -> Boolean) {
        val snapshot = state.value
        if (snapshot.canReadAudio) {
            // Trashed names count as kept, so their levels survive in the cache.
            val names = (snapshot.recordings + snapshot.trashed).map { it.name }
            val dir = File(app.cacheDir, "waveforms-v2")
            val keep = names.toHashSet()
            // Keys are removed through the iterator under the map's monitor, so the walk never
            // sees the map change underneath it.
            synchronized(WaveformCache.inMemory) {
                val keys = WaveformCache.inMemory.keys.iterator()
                while (keys.hasNext()) {
                    if (keys.next() !in keep) keys.remove()
                }
            }
            val keepFiles = HashSet<String>()
            // Cache files are named by the hash of the recording name plus ".lvl".
            for (name in names) keepFiles.add(WaveformCache.hashOf(name) + ".lvl")
            // Wall-clock time, because lastModified is wall-clock, unlike the elapsed realtime
            // kept in undecodable.
            val now = System.currentTimeMillis()
            // listFiles gives null when the folder doesn't exist, and then nothing is swept.
            dir.listFiles()?.forEach { file ->
                // Only files untouched for ten minutes are removed.
                if (file.name !in keepFiles && now - file.lastModified() > 600_000L) {
                    // A failed delete is ignored; the next pass tries again.
                    runCatching { file.delete() }
                }
            }
        }
        // Only live recordings are decoded; trashed ones are only kept from the sweep.
        for (recording in snapshot.recordings) {
            if (!alive()) break
            val name = recording.name
            val failedAt = undecodable[name]
            // 1_800_000 ms is 30 minutes. Elapsed realtime is used so clock changes don't shorten
            // or stretch the wait.
            if (failedAt != null && SystemClock.elapsedRealtime() - failedAt < 1_800_000L) continue
            // Only an 800-byte file counts as complete. A missing file has length 0, so it is
            // decoded like a partial one.
            if (!Waveforms.isBeingWritten(name) && WaveformCache.cacheFile(app, name).length() != 800L) {
                // A null after being told to stop, or while the cache file is being written,
                // doesn't mark the file as undecodable.
                if (Waveforms.levels(app, name, recording.uri, alive) == null && alive() &&
                    !WaveformCache.writing.contains(name)
                ) {
                    undecodable[name] = SystemClock.elapsedRealtime()
                    continue
                }
                // A successful decode clears any earlier failure.
                undecodable.remove(name)
            }
        }
    }

    // Runs after each finished fill.
    private val afterRun: () -> Unit = {}

    // At most one run at a time; a request during a run makes it go once more afterwards.
    fun start() {
        // A fresh token per run, so only this run can clear looping.
        val run = Any()
        synchronized(lock) {
            if (looping != null) {
                // Requests during a run coalesce: any number of them gives one more pass.
                fillAgain = true
                return
            }
            looping = run
        }
        fillingIn = scope.launch(Dispatchers.IO) {
            try {
                while (true) {
                    pass(ScopeActiveCheck(this))
                    val active = isActive
                    val again = synchronized(lock) {
                        // A cancelled coroutine never loops again, even when another pass was
                        // asked for.
                        if (fillAgain && active) {
                            fillAgain = false
                            true
                        } else {
                            // Cleared in the same lock as the fillAgain check, so a start() after
                            // this point launches a new run instead of setting a flag no one
                            // reads.
                            if (looping === run) looping = null
                            false
                        }
                    }
                    if (!again) break
                }
            } finally {
                // A cancelled run must not leave the flag set.
                synchronized(lock) {
                    if (looping === run) looping = null
                }
            }
            // Reached only when the loop ends without throwing.
            afterRun()
        }
    }
}

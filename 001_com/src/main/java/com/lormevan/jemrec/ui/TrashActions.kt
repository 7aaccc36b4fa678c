package com.lormevan.jemrec.ui

import android.app.Application
import android.content.IntentSender
import android.provider.MediaStore
import android.util.Log

import com.lormevan.jemrec.recordings.BulkDeleteResult
import com.lormevan.jemrec.recordings.DeleteResult
import com.lormevan.jemrec.calls.AfterCall
import com.lormevan.jemrec.capture.Trash
import com.lormevan.jemrec.recordings.FileNames
import com.lormevan.jemrec.recordings.Recording

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * The bin actions. Restoring can need the person's consent from Android. That request goes out through
 * [askAndroid], one at a time, and any request that arrives while another is on screen waits its turn.
 */
internal class TrashActions(
    private val app: Application,
    val state: MutableStateFlow<UiState>,
    private val log: ActionLog,
    private val actions: Actions,
    private val reading: Reading,
) {
    /** What the consent request on screen covers. Non-null while one is waiting. */
    var asking: List<Any>? = null
    /** What to say if the person turns the request on screen down. */
    var refusedAs: String = "deletion cancelled"
    /** Consent requests that arrived while another was on screen. */
    val questions = ArrayDeque<Triple<IntentSender, List<Any>, String>>()

    val claims = Claims()

    /**
     * Logs how a batch went, and hands any consent request Android made to [askAndroid].
     */
    private fun report(
        total: Int,
        result: BulkDeleteResult,
        removed: (Int) -> String,
        nothing: (Int) -> String = { "could not do $it" },
        /** Whether the consent request covers the result's disputed entries. */
        disputed: Boolean = false,
        /** What to say if the person turns the consent request down. */
        refused: String = "deletion cancelled",
    ) {
        val deleted = result.deleted
        val failed = result.failed
        // Entries neither deleted nor failed are counted as waiting on consent, e.g. 5 total, 2
        // deleted, 1 failed leaves 2 to ask about.
        val toAsk = total - deleted - failed

        // Only non-zero parts are joined, so a batch with nothing to report gives an empty
        // message.
        val msg = listOfNotNull(
            removed(deleted).takeIf { deleted > 0 },
            "asking Android about $toAsk".takeIf { result.needsConsent != null && toAsk > 0 },
            nothing(failed).takeIf { failed > 0 },
        ).joinToString(", ")
        // Any failure raises the whole message through tell; an empty message logs nothing.
        if (failed > 0) log.tell(msg) else if (msg.isNotEmpty()) log.say(msg)
        // Disputed entries ride along only when the caller asks for them, otherwise the request
        // covers an empty list.
        result.needsConsent?.let { askAndroid(it, if (disputed) result.disputed else emptyList(), refused) }
    }

    /**
     * Puts a consent request on screen, or queues it behind the one already there.
     */
    fun askAndroid(sender: IntentSender, asking: List<Any>, refusedAs: String) {
        // Only null means nothing is on screen; an empty list still marks a request as showing.
        if (this.asking != null) {
            questions.addLast(Triple(sender, asking, refusedAs))
            return
        }
        this.asking = asking
        this.refusedAs = refusedAs
        state.update {
            it.copy(deleteConsent = sender)
        }
    }

    fun restore(recording: Recording) {
        actions.run(Action.RESTORE) {
            when (val result = withContext(Dispatchers.IO) { Trash.restore(app, recording) }) {
                is DeleteResult.Deleted -> log.say("restored ${recording.name}")
                is DeleteResult.NeedsConsent -> askAndroid(result.request, emptyList(), "restore cancelled")
                is DeleteResult.Failed -> log.tell("could not restore ${recording.name}: ${result.error.message}")
            }
            reading.now()
        }
    }

    fun restoreAll() {
        actions.run(Action.RESTORE_ALL) {
            // The bin is read once here, so entries trashed later are not restored by this call.
            val items = state.value.trashed
            if (items.isEmpty()) return@run
            val result = withContext(Dispatchers.IO) { Trash.inBulk(app, items, false) { Trash.restore(app, it) } }
            report(items.size, result, { "restored $it" }, refused = "restore cancelled")
            reading.now()
        }
    }

    /**
     * Deletes [recordings] from the trash for good; those the app may not delete itself are put to
     * the person through Android's delete request.
     */
    suspend fun deleteForGood(recordings: List<Recording>) {
        val result = withContext(Dispatchers.IO) {
            // Files the app may not delete itself; the user is asked about them.
            val needAsking = ArrayList<Recording>()
            var deleted = 0
            var failed = 0
            for (recording in recordings) {
                // true means deleted, false means failed or threw, and null means the user has to
                // be asked.
                val gone: Boolean? = try {
                    recording.location.deleteForGood(app)
                } catch (e: Throwable) {
                    Log.w("JemRec", "trash: could not delete " + FileNames.forLog(recording.name) + " for good", e)
                    false
                }
                when (gone) {
                    true -> {
                        deleted++
                        AfterCall.gone(app, recording.name)
                    }

                    false -> failed++
                    null -> needAsking.add(recording)
                }
            }
            val uris = needAsking.map { it.uri }
            var sender: IntentSender? = null
            // A delete request is made only for files needing permission; if creating it throws,
            // sender stays null.
            if (uris.isNotEmpty()) {
                sender = runCatching {
                    MediaStore.createDeleteRequest(app.contentResolver, uris).intentSender
                }.getOrNull()
            }
            if (deleted > 0) Log.i("JemRec", "trash: deleted $deleted recording(s) for good")
            // Without a sender, the recordings that needed asking count as failed.
            if (sender == null) {
                BulkDeleteResult(deleted, needAsking.size + failed)
            } else {
                BulkDeleteResult(deleted, failed, sender, needAsking)
            }
        }
        try {
            report(recordings.size, result, { "deleted $it for good" }, disputed = true)
            reading.now()
        } finally {
            claims.give(recordings)
        }
    }
}

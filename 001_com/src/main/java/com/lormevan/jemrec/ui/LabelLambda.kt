/*
 * Runs one of three callbacks, chosen by kind, against the stored label: 0 writes an accessibility
 * description, 1 turns a WorkDatabase into the list of WorkInfo for that label, and any other kind
 * marks a semantics node as a heading with the label as its text. A cast that fails for the given
 * argument throws ClassCastException.
 */
package com.lormevan.jemrec.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.sqlite.SQLite
import androidx.work.Data
import androidx.work.WorkInfo
import androidx.work.impl.WorkDatabase
import androidx.work.impl.model.WorkSpec
import androidx.work.impl.model.WorkSpecDao_Impl
import java.util.UUID

/** One-argument callbacks bound to a single string [label]; [kind] selects which one. */
class LabelLambda(val label: String?, val kind: Byte) : Function1<Any?, Any?> {

    override fun invoke(argument: Any?): Any? {
        val unit = Unit
        when (kind.toInt()) {
            0 -> {
                val receiver = argument as SemanticsPropertyReceiver
                // A null label falls back to "Unknown caller" instead of failing.
                receiver.contentDescription = label ?: "Unknown caller"
                return unit
            }
            1 -> {
                // Loads the work infos for the name in [label] and maps each stored row to a WorkInfo.
                val database = argument as WorkDatabase
                // The cast gives access to the dao's __db field; any other dao type throws
                // ClassCastException.
                val dao = database.workSpecDao() as WorkSpecDao_Impl
                // The query runs synchronously through MainScreenQueryLambda, given the label, the
                // dao and kind 22, and its result is read as a nullable list of rows.
                @Suppress("UNCHECKED_CAST")
                val pojos = SQLite.performBlocking(
                    dao.__db, true, true,
                    MainScreenQueryLambda(label, dao, 22.toByte())
                ) as List<WorkSpec.WorkInfoPojo>?
                val workInfos = pojos?.map { pojo ->
                    val state = pojo.state
                    val progress = pojo.progress
                    // Only the first progress entry is used; a row with no progress gets
                    // Data.EMPTY.
                    val data = if (progress.isNotEmpty()) progress[0] else Data.EMPTY
                    // A malformed id string throws IllegalArgumentException here.
                    val uuid = UUID.fromString(pojo.id)
                    // Copying into a HashSet drops duplicate tags.
                    val tags = HashSet(pojo.tags)
                    val runAttemptCount = pojo.runAttemptCount
                    val initialDelay = pojo.initialDelay
                    val intervalDuration = pojo.intervalDuration
                    // A zero interval marks one-time work with no periodicity; an interval of
                    // 900000 with a flex of 300000 gives PeriodicityInfo(900000, 300000).
                    val periodicity = if (intervalDuration != 0L) {
                        WorkInfo.PeriodicityInfo(intervalDuration, pojo.flexDuration)
                    } else {
                        null
                    }
                    // Only enqueued work gets a computed next run time.
                    val nextRunTime = if (state == WorkInfo.State.ENQUEUED) {
                        // A run attempt count of 0 gives false and 2 gives true.
                        val backedOff = state == WorkInfo.State.ENQUEUED && runAttemptCount > 0
                        Data.Companion.calculateNextRunTime(
                            backedOff, runAttemptCount,
                            pojo.backoffPolicy, pojo.backoffDelayDuration, pojo.lastEnqueueTime, pojo.periodCount,
                            intervalDuration != 0L,
                            initialDelay, pojo.flexDuration, intervalDuration,
                            pojo.nextScheduleTimeOverride
                        )
                    } else {
                        // Work in any other state reports Long.MAX_VALUE.
                        Long.MAX_VALUE
                    }
                    WorkInfo(
                        uuid, state, tags, pojo.output, data, runAttemptCount, pojo.generation,
                        pojo.constraints, initialDelay, periodicity, nextRunTime, pojo.stopReason, pojo.workerClassName
                    )
                }
                // A null row list throws IllegalStateException rather than returning an empty
                // list.
                return checkNotNull(workInfos)
            }
            else -> {
                val receiver = argument as SemanticsPropertyReceiver
                receiver.heading()
                // Unlike kind 0, a null label throws NullPointerException here.
                receiver.text = AnnotatedString(label!!)
                return unit
            }
        }
    }
}

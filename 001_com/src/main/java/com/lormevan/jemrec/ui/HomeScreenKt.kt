/*
 * Packs many small suspend blocks used by the home screen and its helpers into one SuspendLambda:
 * classId picks the body that runs, and the two fields state and focusManager carry its inputs.
 * invoke builds a fresh copy through create and runs that copy's invokeSuspend at once with a Unit
 * result. create decides whether the copy takes the invoked value as its state or keeps the
 * captured one. Each body casts state and focusManager to the types it expects, so a
 * HomeScreenLambda must be built with a classId that matches the objects it holds, or a
 * ClassCastException follows.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")
@file:OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)

package com.lormevan.jemrec.ui

import android.app.Application
import android.content.Context
import android.content.IntentSender
import android.provider.MediaStore
import android.util.Log
import androidx.compose.foundation.text.input.internal.CursorAnimationState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.lifecycle.viewModelScope
import androidx.room.coroutines.RawConnectionAccessor
import androidx.sqlite.SQLiteConnection
import androidx.work.ExistingWorkPolicy
import com.lormevan.jemrec.DeepLink
import com.lormevan.jemrec.answering.Greeting
import com.lormevan.jemrec.calls.AfterCall
import com.lormevan.jemrec.capture.CallMonitorService
import com.lormevan.jemrec.capture.RecorderKeepAlive
import com.lormevan.jemrec.capture.Trash
import com.lormevan.jemrec.capture.UsbDebuggingWatch
import com.lormevan.jemrec.recorder.Revive
import com.lormevan.jemrec.recorder.StartWithoutWifi
import com.lormevan.jemrec.recordings.BulkDeleteResult
import com.lormevan.jemrec.recordings.FileNames
import com.lormevan.jemrec.recordings.Recording
import com.lormevan.jemrec.recordings.RecordingTags
import com.lormevan.jemrec.recordings.WaveformCache
import java.net.Socket
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * focusManager is the input fixed at construction and copied into every new instance; for most
 * kinds state is replaced per call by create.
 */
class HomeScreenLambda(
    val classId: Byte,
    var state: Any?,
    val focusManager: Any?,
    completion: Continuation<Any?>?,
) : SuspendLambda(/* arity = */ 2, completion), Function2<Any?, Any?, Any?> {
    /**
     * p2 must be a Continuation; p1 becomes the new state only for the kinds listed in create's
     * first branch. The body's value is returned directly, with no check for suspension.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val result = (create(p1, p2 as Continuation<*>) as HomeScreenLambda).invokeSuspend(Result.success(Unit))
        // For kinds 0, 5, 8, 9, 11 and 13 the caller gets Unit whatever the body returned; other
        // kinds pass their value on, such as the Boolean from kind 1 or the BulkDeleteResult from
        // kind 14.
        return when (classId.toInt()) {
            0, 5, 8, 9, 11, 13 -> Unit
            else -> result
        }
    }

    // Some kinds take the invoking receiver as their state, the others keep the captured one.
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = when (classId.toInt()) {
        // For example, kind 1 receives its CoroutineScope here, while kind 10 keeps the
        // RecordingsList it was built with.
        1, 2, 3, 4, 5, 7, 9 -> HomeScreenLambda(
            classId = classId,
            state = value,
            focusManager = focusManager,
            completion = completion as Continuation<Any?>,
        )

        else -> HomeScreenLambda(
            classId = classId,
            state = state,
            focusManager = focusManager,
            completion = completion as Continuation<Any?>,
        )
    } as Continuation<Unit>

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // A failure passed in as the resume value is rethrown before any body runs.
        result.getOrThrow()
        return when (classId.toInt()) {
            0 -> {
                val ui: UiState = state as UiState
                val focus: FocusManager = focusManager as FocusManager
                // Focus is cleared only while selection mode is on; otherwise this kind does
                // nothing.
                if (ui.selecting) focus.clearFocus()
                Unit
            }

            1 -> {
                val scope = state as CoroutineScope
                val cursorState: CursorAnimationState = focusManager as CursorAnimationState
                // The running animation job is taken out of the slot so the new job can cancel it
                // and wait for it to finish before it animates.
                val previousJob: Job? = cursorState.animationJob.getAndSet(null)
                val animationJob: AtomicReference<Job?> = cursorState.animationJob
                val job = scope.launch {
                    previousJob?.cancelAndJoin()
                    cursorState.animate()
                }
                // started is this kind's result: it is true when the new job was stored as the
                // current animation.
                var started = true
                // Another animation got in first: this one is not the current one.
                while (!animationJob.compareAndSet(null, job)) {
                    // A failed compareAndSet that then finds the slot empty just retries; only a
                    // slot that holds another job ends the loop with false.
                    if (animationJob.get() != null) {
                        started = false
                        break
                    }
                }
                started
            }

            2 -> {
                val scope = state as CoroutineScope
                val block = focusManager as suspend CoroutineScope.() -> Any?
                val dispatcher = scope.coroutineContext[ContinuationInterceptor]!! as CoroutineDispatcher
                val outcome = CompletableDeferred<Any?>()
                // UNDISPATCHED runs block on the current thread right away, up to its first
                // suspension. outcome captures either its value or its exception, so the wait
                // below rethrows any failure.
                GlobalScope.launch(dispatcher, CoroutineStart.UNDISPATCHED) {
                    try {
                        outcome.complete(block())
                    } catch (e: Throwable) {
                        outcome.completeExceptionally(e)
                    }
                }
                // An interrupted blocking wait is retried until the result is there.
                while (!outcome.isCompleted) {
                    try {
                        // This blocks on the same dispatcher until block finishes; await rethrows
                        // the exception from block.
                        return runBlocking(dispatcher) { outcome.await() }
                    } catch (_: InterruptedException) {
                    }
                }
                // This is reached only when outcome was already complete before the loop began,
                // for example when block finished without suspending.
                outcome.getCompleted()
            }

            3 -> {
                // Kinds 3 and 4 behave the same way: the given function runs on the accessor's raw
                // SQLite connection, and its value is the result.
                val transactor = state as RawConnectionAccessor
                val doRead = focusManager as (SQLiteConnection) -> Any?
                doRead(transactor.rawConnection)
            }

            4 -> {
                val transactor = state as RawConnectionAccessor
                val doWrite = focusManager as (SQLiteConnection) -> Any?
                doWrite(transactor.rawConnection)
            }

            5 -> {
                val scope = state as CoroutineScope
                val service = focusManager as CallMonitorService
                // The finally block clears warningOnly and calls finishIfIdle even when
                // warnNewKill throws. It passes this scope's Job, or null if the context has none.
                try {
                    Revive.warnNewKill(service, "woken by the recorder", true)
                } finally {
                    service.warningOnly = false
                    service.finishIfIdle(scope.coroutineContext[Job])
                }
                Unit
            }

            6 -> {
                val open = state as () -> Any?
                val present = focusManager as AtomicReference<Socket?>
                // The opened socket, or null, is published into the shared reference and then
                // returned.
                val socket = open()
                present.set(socket as Socket?)
                socket
            }

            7 -> {
                val controller = focusManager as AnswerController
                runCatching {
                    // The result is the greeting's bytes, or null when the file is missing, is not
                    // a regular file, or reading it throws.
                    val file = Greeting.file(controller.app).takeIf { it.isFile }
                    file?.readBytes()
                }.getOrNull()
            }

            8 -> {
                val link = (focusManager as MutableState<DeepLink.Link?>).value
                // This kind acts only when a deep link is waiting.
                if (link != null) {
                    val model = state as MainViewModel
                    // The pending link is cleared first so it is not picked up again. Selection,
                    // settings, dialog and sheet are then closed before the link is opened in the
                    // view model's scope.
                    DeepLink._pending.value = null
                    model._state.update {
                        it.copy(
                            selecting = false,
                            settingsOpen = false,
                            dialog = null,
                            sheetOpen = false,
                            sheet = null,
                        )
                    }
                    model.viewModelScope.launch { model.open(link) }
                }
                Unit
            }

            9 -> {
                val setup: RecorderAndSetup = focusManager as RecorderAndSetup
                // Failures of the heartbeat or of arming the USB debugging watch are swallowed, so
                // the step below still runs. REPLACE swaps out any watch already enqueued under
                // the same unique name.
                try {
                    val app: Application = setup.app
                    RecorderKeepAlive.heartbeat(app)
                    UsbDebuggingWatch.arm(app, ExistingWorkPolicy.REPLACE)
                } catch (_: Throwable) {
                }
                // Any step other than LEAVE removes the stored wireless_debugging_refused_on
                // entry.
                if (StartWithoutWifi.step(setup.app) != StartWithoutWifi.PortStep.LEAVE) {
                    val editor = setup.app.getSharedPreferences("jemrec", 0).edit()
                    editor.remove("wireless_debugging_refused_on")
                    editor.apply()
                }
                Unit
            }

            10 -> {
                val app = (state as RecordingsList).app as Application
                val recordings = focusManager as ArrayList<Recording>
                // Each recording is moved to trash through Trash.inBulk with the flag true; the
                // last branch uses the same helper with false to restore.
                Trash.inBulk(app, recordings, true) { recording -> recording.location.moveToTrash(app) }
            }

            11 -> {
                val app: Context = (state as RecordingsList).app as Application
                val recordings = focusManager as List<Recording>
                // Holding RecordingTags.keeping keeps the read of the kept set and the file
                // rewrites together against other holders of that lock.
                synchronized(RecordingTags.keeping) {
                    val prefs = app.getSharedPreferences("jemrec", 0)
                    // A missing set reads as empty, so every recording is then rewritten as not
                    // kept.
                    val kept: Set<String> = prefs.getStringSet("kept_recordings", emptySet())?.toSet() ?: emptySet()
                    var written = 0
                    for (recording in recordings) {
                        val keep = recording.name in kept
                        val outcome = runCatching {
                            // A null from change, a false from rewriteIn or a thrown exception all
                            // count as not written. Exceptions are also logged, with only the
                            // error class name.
                            recording.location.change(app)?.use { RecordingTags.rewriteIn(it, keep) } ?: false
                        }
                        val error = outcome.exceptionOrNull()
                        if (error != null) {
                            Log.w(
                                "JemRec",
                                "tags: could not write the keep mark into " +
                                    FileNames.forLog(recording.name) + ": " + error.javaClass.simpleName,
                            )
                        }
                        if (outcome.getOrDefault(false)) written++
                    }
                    // For example, 5 recordings with 3 written logs "2 of 5 kept by the app only".
                    if (written < recordings.size) {
                        Log.i(
                            "JemRec",
                            "tags: keep mark in " + (recordings.size - written) + " of " + recordings.size +
                                " kept by the app only",
                        )
                    }
                }
                Unit
            }

            12 -> {
                val context = state as Context
                val name = (focusManager as Recording).name
                // The cached waveform is returned when present. Otherwise it is read from storage
                // and cached, but only if the read gave a value.
                WaveformCache.remembered(name)
                    ?: WaveformCache.read(context, name)?.also { WaveformCache.remember(name, it) }
            }

            13 -> {
                val app: Context = (state as RecordingsList).app as Application
                val key = focusManager as String
                // The lock on AfterCall serialises this read-modify-write: key is removed from the
                // chosen rules and the rest is written back.
                synchronized(AfterCall) {
                    val editor = app.getSharedPreferences("jemrec", 0).edit()
                    editor.putStringSet("rules_chosen", AfterCall.chosenKeys(app) - key)
                    editor.apply()
                }
                Unit
            }

            14 -> {
                val app: Context = (state as TrashActions).app
                val recordings = focusManager as ArrayList<Recording>
                // Files the app may not delete itself; the user is asked about them.
                val needAsking = ArrayList<Recording>()
                var deleted = 0
                var failed = 0
                for (recording in recordings) {
                    // deleteForGood has three outcomes. true means deleted, false means failed (a
                    // thrown error counts as false), and null means the user must be asked.
                    val gone: Boolean? = try {
                        recording.location.deleteForGood(app)
                    } catch (e: Throwable) {
                        Log.w("JemRec", "trash: could not delete " + FileNames.forLog(recording.name) + " for good", e)
                        false
                    }
                    when (gone) {
                        true -> {
                            deleted++
                            Trash.left(app, recording.name)
                        }

                        false -> failed++
                        null -> needAsking.add(recording)
                    }
                }
                val uris = needAsking.map { it.uri }
                var sender: IntentSender? = null
                // One system delete request covers every file that needs consent. If it cannot be
                // built, sender stays null.
                if (uris.isNotEmpty()) {
                    sender = runCatching {
                        MediaStore.createDeleteRequest(app.contentResolver, uris).intentSender
                    }.getOrNull()
                }
                if (deleted > 0) Log.i("JemRec", "trash: deleted $deleted recording(s) for good")
                // Without a sender, the files that needed asking count as failures. For example, 3
                // deleted, 2 needing consent and 1 failed gives BulkDeleteResult(3, 3) with no
                // sender, but (3, 1) plus the sender and the 2 names when one exists.
                if (sender == null) {
                    BulkDeleteResult(deleted, needAsking.size + failed)
                } else {
                    BulkDeleteResult(deleted, failed, sender, needAsking.map { it.name })
                }
            }

            15 -> {
                val app: Application = (state as TrashActions).app
                val recording = focusManager as Recording
                // The single recording is restored under its own name, and the result is that
                // call's value.
                recording.location.restore(app, recording.name)
            }

            else -> {
                // Any classId not matched above lands here and restores the recordings in bulk.
                val app: Application = (state as TrashActions).app
                val recordings = focusManager as List<Recording>
                Trash.inBulk(app, recordings, false) { recording -> recording.location.restore(app, recording.name) }
            }
        }
    }
}

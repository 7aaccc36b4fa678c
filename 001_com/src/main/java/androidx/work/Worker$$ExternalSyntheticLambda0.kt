/*
 * Wraps one captured value and a byte tag, and performs one of many small actions when invoked
 * with no arguments. The tag decides how the value is cast and what is done with it. Each branch
 * either returns a computed result or returns Unit after a side effect: measuring, invalidating,
 * cancelling, closing or launching. Both the tag and the value are fixed at construction, so one
 * instance always repeats the same action. A tag that matches no branch returns the value itself
 * unchanged.
 */
package androidx.work

import android.app.Activity
import android.app.Application
import android.app.job.JobScheduler
import android.content.Context
import android.content.ContextWrapper
import android.database.sqlite.SQLiteOpenHelper
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.os.Trace
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.InputMethodManager

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.collection.MutableObjectList
import androidx.compose.runtime.retain.ManagedRetainedValuesStore
import androidx.compose.runtime.retain.impl.throwIllegalStateException
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.nestedscroll.NestedScrollNode
import androidx.compose.ui.layout.LayoutNodeSubcompositionsState
import androidx.compose.ui.layout.SubcomposeLayoutState
import androidx.compose.ui.modifier.ModifierLocalManager
import androidx.compose.ui.modifier.ProvidableModifierLocal
import androidx.compose.ui.node.BackwardsCompatNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.platform.AndroidPlatformTextInputSession
import androidx.compose.ui.platform.ComposeViewContext
import androidx.compose.ui.platform.DerivedSize
import androidx.compose.ui.platform.LifecycleRetainedValuesStoreOwner
import androidx.compose.ui.spatial.RectManager
import androidx.compose.ui.text.input.TextInputServiceAndroid
import androidx.compose.ui.text.platform.style.ShaderBrushSpan
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.window.PopupLayout
import androidx.lifecycle.WeakReference
import androidx.media3.decoder.CryptoInfo
import androidx.room.InvalidationTracker
import androidx.savedstate.Recreator
import androidx.savedstate.SavedStateRegistryOwner
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelper.OpenHelper
import androidx.window.layout.WindowMetricsCalculator
import androidx.work.impl.Schedulers
import androidx.work.impl.WorkContinuationImpl
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.background.systemjob.wmJobScheduler
import androidx.work.impl.background.systemjob.SystemJobScheduler
import androidx.work.impl.utils.EnqueueRunnable

import com.lormevan.jemrec.adb.JemAdbConnectionManager
import com.lormevan.jemrec.calls.CallLogRows
import com.lormevan.jemrec.recordings.FileNames
import com.lormevan.jemrec.recordings.Recording
import com.lormevan.jemrec.ui.AnswerController
import com.lormevan.jemrec.ui.InventedHome
import com.lormevan.jemrec.ui.PermissionRequest

import java.io.File
import java.util.HashSet
import java.util.Objects

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * value holds the receiver for the chosen branch, and classId selects the branch; a mismatched
 * pair fails with a ClassCastException on invoke.
 */
class `Worker$$ExternalSyntheticLambda0`(val value: Any?, val classId: Byte) : () -> Any? {

    /**
     * The scope argument is not stored, so an instance built this way only closes the given
     * manager through tag 21.
     */
    constructor(scope: CoroutineScope, manager: JemAdbConnectionManager) : this(manager, 21)

    /**
     * The result type depends on the tag, so callers must know which tag they built to cast the
     * returned Any? correctly.
     */
    override fun invoke(): Any? = when (classId) {
        0.toByte() -> (value as Worker).doWork()
        1.toByte() -> (value as NestedScrollNode).nestedCoroutineScope
        2.toByte() -> {
            val nodeState = value as LayoutNodeSubcompositionsState.NodeState
            // The composition is deactivated only while the node state is marked inactive; an
            // active node is left untouched.
            if (!nodeState.activeState.value) {
                nodeState.composition?.deactivate()
            }
            Unit
        }
        3.toByte() -> {
            val state = (value as SubcomposeLayoutState).state
            val layoutState = state.root
            // Work happens only when the reusable count differs from the number of folded
            // children, for example 1 against 3; equal counts return Unit with no effect.
            if (state.reusableCount != layoutState.foldedChildren.size) {
                // Mark every tracked subcomposition for forced recomposition.
                state.nodeToNodeState.forEachValue { nodeState ->
                    nodeState.forceRecompose = true
                }
                // A layout node with a lookahead root gets a lookahead remeasure, and any other
                // node gets a normal remeasure; either request is skipped when one is already
                // pending.
                layoutState.apply {
                    if (lookaheadRoot != null) {
                        if (!layoutDelegate.lookaheadMeasurePending) {
                            requestLookaheadRemeasure(forceRequest = false)
                        }
                    } else {
                        if (!measurePending) {
                            requestRemeasure(forceRequest = false)
                        }
                    }
                }
            }
            Unit
        }
        4.toByte() -> {
            val manager = value as ModifierLocalManager
            // The invalidated flag is cleared first, so a change raised while the batch below is
            // processed can mark the manager again.
            manager.invalidated = false
            // A set is used so a consumer reached through several keys or nodes is updated only
            // once in the final loop.
            val changedNodes = HashSet<BackwardsCompatNode>()
            manager._removed?.let {
                // Each removed layout node is paired with the modifier local at the same index in
                // _removedLocal; the two lists must stay the same length and order.
                it.forEachIndexed { index, layoutNode ->
                    var removedLocal = manager._removedLocal
                    if (removedLocal == null) {
                        removedLocal = MutableObjectList()
                        manager._removedLocal = removedLocal
                    }
                    val local = @Suppress("UNCHECKED_CAST") (
                        removedLocal[index] as ProvidableModifierLocal<Any?>
                        )
                    val head = layoutNode.nodes.head
                    // Consumers are invalidated only through attached nodes; detached ones are
                    // skipped but are still cleared below.
                    if (head.isAttached) {
                        ModifierLocalManager.invalidateConsumersOfNodeForKey(head, local, changedNodes)
                    }
                }
                // Both parallel lists are cleared together, so the next batch starts empty and the
                // indexes stay aligned.
                it.clear()
                manager._removedLocal?.clear()
            }
            manager._inserted?.let {
                it.forEachIndexed { index, delegatingNode ->
                    var insertedLocal = manager._insertedLocal
                    if (insertedLocal == null) {
                        insertedLocal = MutableObjectList()
                        manager._insertedLocal = insertedLocal
                    }
                    val local = @Suppress("UNCHECKED_CAST") (
                        insertedLocal[index] as ProvidableModifierLocal<Any?>
                        )
                    if (delegatingNode.isAttached) {
                        ModifierLocalManager.invalidateConsumersOfNodeForKey(delegatingNode, local, changedNodes)
                    }
                }
                it.clear()
                manager._insertedLocal?.clear()
            }
            // Consumers are updated once, after both removals and insertions have been collected.
            changedNodes.forEach {
                it.updateModifierLocalConsumer()
            }
            Unit
        }
        5.toByte() -> {
            (value as BackwardsCompatNode).element
            // Always fails with a ClassCastException.
            throw ClassCastException()
        }
        6.toByte() -> {
            val layoutState = (value as LayoutNode).layoutDelegate
            // The measure pass child delegates are always marked dirty, while the lookahead pass
            // is marked only when that delegate exists.
            layoutState.measurePassDelegate.childDelegatesDirty = true
            val lookaheadPassDelegate = layoutState.lookaheadPassDelegate
            if (lookaheadPassDelegate != null) {
                lookaheadPassDelegate.childDelegatesDirty = true
            }
            Unit
        }
        // Cancelling the session's scope with a null cause ends any coroutines the session
        // started.
        7.toByte() -> (value as AndroidPlatformTextInputSession).coroutineScope.cancel(null)
        8.toByte() -> Unit
        9.toByte() -> {
            val view = (value as ComposeViewContext).view
            val viewSize = IntSize(view.width, view.height)
            // A zero view size means the view is not laid out yet, so the size is taken from the
            // hosting window or from the configuration instead.
            if (viewSize == IntSize.Zero) {
                val viewContext = view.context
                // Walk the wrapper chain to the hosting Activity, input method service or Application.
                var hostContext: Context? = null
                var current: Context = viewContext
                // The loop stops at the first Activity, input method service or Application, or at
                // a context that is not a wrapper; a null base context ends the walk with no host
                // found.
                while (current is ContextWrapper) {
                    if (current is Activity || current is InputMethodService || current is Application) {
                        hostContext = current
                        break
                    }
                    current = current.baseContext ?: break
                }
                if (hostContext != null) {
                    val metrics = WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(hostContext)
                    val windowSize = IntSize(metrics.bounds.width(), metrics.bounds.height())
                    // The window bounds in pixels are converted to dp with the host's density, so
                    // both sizes describe the same area.
                    DerivedSize(windowSize, Density(hostContext).toDpSize(windowSize.toSize()))
                } else {
                    // Without a host, the configuration's screen size in dp is turned into pixels;
                    // at density 2, a 360 dp width gives 720 px.
                    val configuration = viewContext.resources.configuration
                    val density = Density(viewContext)
                    val dpSize = DpSize(configuration.screenWidthDp.dp, configuration.screenHeightDp.dp)
                    val size = density.toSize(dpSize)
                    DerivedSize(IntSize(size.width.toInt(), size.height.toInt()), dpSize)
                }
            } else {
                // A measured view reports its own pixel size, with the dp size derived from its
                // context's density.
                DerivedSize(viewSize, Density(view.context).toDpSize(viewSize.toSize()))
            }
        }
        10.toByte() -> {
            val contextStore = (value as LifecycleRetainedValuesStoreOwner.RetainedValuesStoreEntry)
                ._retainedValuesStore.block as ManagedRetainedValuesStore
            // A disposed store is skipped; entering twice without leaving fails before any values
            // are purged.
            if (!contextStore.isDisposed) {
                if (contextStore.isContentComposed) {
                    throwIllegalStateException(
                        "ManagedValuesStore tried to enter composition twice. Did you attempt to " +
                            "install the same store multiple times or into two compositions?"
                    )
                }
                // Unused values that exited earlier are purged before the store is marked as
                // composed.
                contextStore.purgeUnusedExitedValues()
                contextStore.isContentComposed = true
            }
            Unit
        }
        11.toByte() -> (value as RectManager).run {
            // The token is cleared before dispatch, so a callback that posts again can get a new
            // token.
            dispatchToken = null
            // The trace section is closed in finally, so it ends even when a callback throws.
            Trace.beginSection("OnPositionedDispatch")
            try {
                dispatchCallbacks()
            } finally {
                Trace.endSection()
            }
            Unit
        }
        12.toByte() -> ((value as CryptoInfo).iv as View).context
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        13.toByte() -> BaseInputConnection((value as TextInputServiceAndroid).view, false)
        14.toByte() -> (value as ShaderBrushSpan).let {
            // No shader is made for an unspecified or empty size; Size(0f, 50f) is empty and gives
            // null.
            if (it.size == Size.Unspecified || it.size.isEmpty()) {
                null
            } else {
                it.shaderBrush.createShader(it.size)
            }
        }
        15.toByte() -> (value as PopupLayout).canCalculatePosition
        16.toByte() -> {
            val database = (value as InvalidationTracker).database
            // The result is true when the database is not in compatibility mode, or when it is
            // already open.
            !database.inCompatibilityMode() || database.isOpenInternal
        }
        // A Recreator is added as an observer on the owner's lifecycle.
        17.toByte() -> (value as SavedStateRegistryOwner).lifecycle.addObserver(
            @Suppress("DEPRECATION")
            Recreator(value as SavedStateRegistryOwner)
        )
        18.toByte() -> {
            val asyncResult = (value as FrameworkSQLiteOpenHelper)
            val configuration = asyncResult.context
            val name = asyncResult.name
            // With a name and the no-backup flag, the file lives in the no-backup directory; a
            // null name gives Android's in-memory database.
            val openHelper: SQLiteOpenHelper = if (name != null && asyncResult.useNoBackupDirectory) {
                val noBackupFile = File(Objects.requireNonNull(configuration.noBackupFilesDir), name)
                OpenHelper(
                    configuration,
                    noBackupFile.absolutePath,
                    WeakReference(23.toByte()),
                    asyncResult.callback,
                    asyncResult.allowDataLossOnRecovery,
                )
            } else {
                OpenHelper(
                    configuration,
                    asyncResult.name,
                    WeakReference(23.toByte()),
                    asyncResult.callback,
                    asyncResult.allowDataLossOnRecovery,
                )
            }
            // The write-ahead logging setting is applied on the new helper before it is returned.
            openHelper.setWriteAheadLoggingEnabled(asyncResult.writeAheadLoggingEnabled)
            openHelper
        }
        19.toByte() -> {
            EnqueueRunnable.enqueue(value as WorkContinuationImpl)
            Unit
        }
        20.toByte() -> (value as WorkManagerImpl).run {
            val workDatabase = mWorkDatabase
            val context = mContext
            // From API 34 the jobs in the WorkManager job scheduler namespace are cancelled in one
            // call, then pending system jobs are cancelled one by one by id.
            if (Build.VERSION.SDK_INT >= 34) {
                context.wmJobScheduler.cancelAll()
            }
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            SystemJobScheduler.getPendingJobs(context, jobScheduler)?.forEach {
                SystemJobScheduler.cancelJobById(jobScheduler, it.id)
            }
            // Update the database to reflect that the jobs were removed.
            workDatabase.workSpecDao().resetScheduledState()
            // Scheduling runs only after the cancellations and the scheduled state reset.
            Schedulers.schedule(mConfiguration, workDatabase, mSchedulers)
            Unit
        }
        21.toByte() -> {
            val manager = value as JemAdbConnectionManager
            // Any exception from close is caught and dropped, so the call always returns Unit.
            runCatching { manager.close() }
            Unit
        }
        22.toByte() -> {
            (value as File).delete()
            Unit
        }
        // Only the recording's name is parsed, and the parse result is returned.
        23.toByte() -> FileNames.parse((value as Recording).name)
        24.toByte() -> {
            (value as AnswerController).stopPreview()
            Unit
        }
        25.toByte() -> {
            @Suppress("UNCHECKED_CAST")
            val callback = value as (Boolean, String) -> Any?
            callback(true, "")
            Unit
        }
        26.toByte() -> {
            @Suppress("UNCHECKED_CAST")
            val launcher = value as ManagedActivityResultLauncher<Any?, *>
            // The launcher is started with a null input.
            launcher.launch(null)
            Unit
        }
        27.toByte() -> {
            (value as PermissionRequest).start(CallLogRows.PERMISSIONS)
            Unit
        }
        // Returns the home object's current now value.
        28.toByte() -> (value as InventedHome).now
        else -> value
    }
}

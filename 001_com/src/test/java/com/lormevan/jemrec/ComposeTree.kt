package com.lormevan.jemrec

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * What the app's windows show (the activity's and its dialogs'), read and tapped through Compose's
 * semantics, as a user would see and touch them.
 */
object ComposeTree {
    /** Lets the main thread run its frames, effects and posted work for [ms]. */
    fun settle(ms: Long = 1_000) {
        repeat((ms / 50).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
    }

    /**
     * Runs the main looper and lets time pass until [done] holds: at least 10 s of fake time, and
     * 90 s of real time for the work of other threads on a busy machine (a daemon's start took 30 s
     * on four slow cores).
     */
    fun until(done: () -> Boolean) {
        val deadline = System.nanoTime() + 90_000_000_000
        var steps = 0
        while (steps++ < 1000 || System.nanoTime() < deadline) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
        assertTrue("timed out", done())
    }

    private fun roots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The Compose roots of the app's windows, once the main thread has settled. */
    private fun composeRoots(): List<ViewRootForTest> {
        settle()
        val windows = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews")
        return windows.toList().flatMap(::roots)
    }

    private fun nodes(merged: Boolean): List<SemanticsNode> =
        composeRoots().flatMap { it.semanticsOwner.getAllSemanticsNodes(merged) }

    private fun said(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.EditableText).let { listOfNotNull(it?.text) } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Every text and description on the screen. */
    fun texts(): List<String> = nodes(false).flatMap(::said)

    /** Whether some text on the screen contains [text]. */
    fun shows(text: String): Boolean = texts().any { text in it }

    /** [view] and every view under it. */
    private fun tree(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { tree(view.getChildAt(it)) } else emptyList()

    /**
     * Long-presses with a finger, as touch events sent to its window, the control whose text or description
     * contains [text]; returns the haptic feedback that the press left last on each of the window's views.
     */
    fun press(text: String): List<Int> {
        val (root, node) = composeRoots().flatMap { root ->
            root.semanticsOwner.getAllSemanticsNodes(true).map { root to it }
        }.first { (_, node) -> node.config.getOrNull(SemanticsActions.OnLongClick) != null && said(node).any { text in it } }
        val window = root.view.rootView
        tree(window).forEach { ReflectionHelpers.setField(shadowOf(it), "hapticFeedbackPerformed", -1) }
        val at = node.boundsInWindow.center
        val down = SystemClock.uptimeMillis()
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
        // Past the long-press timeout in the looper's time and in real time, where coroutine delays run.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at.x, at.y, 0))
        settle()
        return tree(window).map { shadowOf(it).lastHapticFeedbackPerformed() }.filter { it != -1 }
    }

    /**
     * Taps (long-presses, when [long]) the control whose text or description contains [text] (is [text],
     * when [exact]), inside the one tagged [under] if given, once it is enabled (up to a minute).
     */
    fun tap(text: String, exact: Boolean = false, under: String? = null, long: Boolean = false) {
        val end = System.currentTimeMillis() + 60_000
        val action = if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick
        while (true) {
            // A tag merged into a clickable parent is gone from the merged tree: the unmerged one has it.
            val inside = under?.let { tag ->
                nodes(false).filter { node -> generateSequence(node) { it.parent }.any { it.config.getOrNull(SemanticsProperties.TestTag) == tag } }
                    .map { it.id }.toSet()
            }
            val node = nodes(true).firstOrNull { node ->
                node.config.getOrNull(action) != null &&
                    node.config.getOrNull(SemanticsProperties.Disabled) == null &&
                    said(node).any { if (exact) it == text else text in it } &&
                    (inside == null || node.id in inside)
            }
            if (node != null) {
                node.config[action].action!!.invoke()
                return settle()
            }
            check(System.currentTimeMillis() < end) { "no enabled control says \"$text\": ${texts()}" }
            Thread.sleep(200)
        }
    }
}

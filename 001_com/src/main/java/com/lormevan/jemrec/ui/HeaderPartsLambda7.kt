/*
 * Holds several small drawing, semantics and frame callbacks in one class, and `classId` picks
 * which one `invoke` runs on its single argument. `value` means something different in each
 * branch: a packed color, a packed offset, a frame time or a number to compare against. Each
 * branch casts `p1` to the receiver type it expects, so a caller must pair each `classId` with the
 * matching receiver. Cases 0 and 5 and any `classId` above 5 draw into a `DrawScope`, case 1 sets
 * up cached drawing, case 2 writes semantics, case 3 resumes a frame waiter and case 4 returns a
 * distance.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.text.Handle
import androidx.compose.foundation.text.selection.SelectionHandleAnchor
import androidx.compose.foundation.text.selection.SelectionHandleInfo
import androidx.compose.foundation.text.selection.SelectionHandleInfoKey
import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlendModeColorFilter
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.lormevan.jemrec.capture.CallTracking.Tracked
import kotlin.math.abs
import kotlin.math.createHandleImage

/**
 * `classId` is fixed at construction, so one instance always runs the same branch; a `classId`
 * outside 0..5 runs the `else` branch.
 */
class HeaderPartsLambda7(private val value: Long, private val classId: Byte) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        // The branch's last expression is the return value, for example the `Long` distance in
        // case 4 or the draw result in case 1.
        return when (classId.toInt()) {
            0 -> {
                val scope = p1 as DrawScope
                // Underline
                
                    val y = scope.size.height
                    // Draws a 1dp line across the bottom edge, at y = height, from x = 0 to the
                    // full width.
                    scope.drawLine(
                        Color(value.toULong()), androidx.compose.ui.geometry.Offset(0f, y),
                        androidx.compose.ui.geometry.Offset(scope.size.width, y),
                        strokeWidth = with(scope) { 1.dp.toPx() })
                
            }
            1 -> {
                val scope = p1 as CacheDrawScope
                // Handle image tinted with the given color
                
                    val d = scope.size.width / 2f
                    // Half the width is passed as the size for the handle image; a 40px wide scope
                    // gives 20f.
                    val handle = scope.createHandleImage(d)
                    // `SrcIn` keeps the image's own alpha but paints it in the given color, so
                    // only the handle's shape is tinted.
                    val tint = androidx.compose.ui.graphics.BlendModeColorFilter(Color(value.toULong()), BlendMode.SrcIn)
                    // The content is drawn first and the handle after it, so the handle sits on
                    // top.
                    scope.onDrawWithContent {
                        drawContent()
                        drawImage(handle, colorFilter = tint)
                    }
                
            }
            2 -> {
                val receiver = p1 as SemanticsPropertyReceiver
                // Marks the node as carrying a cursor handle at the offset packed in `value`,
                // anchored at its middle and flagged as visible (the final `true`).
                receiver.set(
                    SelectionHandleInfoKey,
                    SelectionHandleInfo(Handle.Cursor, Offset(value), SelectionHandleAnchor.Middle, true))
            }
            3 -> {
                @Suppress("UNCHECKED_CAST")
                val awaiter = p1 as BroadcastFrameClock.FrameAwaiter<Any?>
                val uCont = awaiter.continuation
                // If either the continuation or `onFrame` is null, nothing is resumed and the
                // branch still returns `Unit`.
                if (uCont != null) {
                    val onFrame = awaiter.onFrame
                    if (onFrame != null) {
                        // `runCatching` makes an exception from `onFrame` reach the waiting
                        // continuation as a failure rather than escape from `invoke`.
                        uCont.resumeWith(runCatching { onFrame.invoke(value) })
                    }
                }
                Unit
            }
            4 -> {
                val tracked = p1 as Tracked
                // Incoming entries are measured by their first activation and others by their id;
                // with `value` 1200 and id 1500 the result is 300.
                val other = if (tracked.incoming) tracked.activations.firstOrNull() else tracked.id
                // An incoming entry with no activations yields `Long.MAX_VALUE`, so it ranks last
                // when the smallest distance is chosen.
                if (other != null) abs(other - value) else Long.MAX_VALUE
            }
            5 -> {
                val scope = p1 as DrawScope
                val stroke = with(scope) { 1.dp.toPx() }
                // Fills the whole size with the color, using the 1dp stroke width in pixels as the
                // corner radius.
                scope.drawRoundRect(
                    Color(value.toULong()),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(stroke)
                )
            }
            else -> {
                val ds = p1 as DrawScope
                val width = with(ds) { 1.dp.toPx() }
                val color = Color(value.toULong())

                // The line goes on the end edge: the right side for left-to-right layout and x = 0
                // for right-to-left.
                val x = if (ds.layoutDirection == LayoutDirection.Ltr) ds.size.width else 0f
                ds.drawLine(
                    color = color,
                    start = Offset(x, 0f),
                    end = Offset(x, ds.size.height),
                    strokeWidth = width
                )
            }
        }
    }
}

package com.lormevan.jemrec.playback;

import androidx.collection.LongSparseArray;
import androidx.compose.foundation.internal.InlineClassHelperKt;
import androidx.compose.foundation.lazy.layout.LazyLayoutNearestRangeState;
import androidx.compose.runtime.ParcelableSnapshotMutableIntState;
import androidx.compose.ui.draw.DrawResult;
import androidx.compose.ui.geometry.Offset;
import androidx.compose.ui.input.pointer.HitPathTracker;
import androidx.compose.ui.input.pointer.PointerId;
import androidx.compose.ui.input.pointer.PointerInputChange;
import androidx.compose.ui.node.HitTestResult;
import androidx.compose.ui.node.LayoutNode;
import androidx.compose.ui.platform.AndroidComposeView;
import androidx.compose.ui.platform.WeakCache;
import androidx.room.concurrent.CloseBarrier;

import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

/**
 * Compose library code (pointer input processing, the lazy layout's nearest range) that the
 * compiled form merged into RecordingPlayer through its shared fields. Nothing in the app calls
 * it; it uses library internals and stays out of the build.
 */
public final class RecordingPlayerLibraryParts {

    public Object clock;
    public Object context;
    public boolean decoderUp;
    public Object forTests;
    public Object player;

    /**
     * Returns bit flags: 1 means the changes were dispatched, 2 means a moving pointer's change
     * was consumed, 4 means any change was consumed. A dispatched, consumed move gives 7. A nested
     * call returns 0 at once.
     */
    public final int process_BIzXfog(WeakCache pointerEvent, AndroidComposeView positionCalculator, boolean isInBounds) {
        HitPathTracker hitPathTracker = (HitPathTracker) player;
        HitTestResult hitResult = (HitTestResult) forTests;
        if (decoderUp) return 0;

        try {
            decoderUp = true;
            CloseBarrier internalEvent = ((DrawResult) clock).produce(pointerEvent, positionCalculator);
            LongSparseArray changes = (LongSparseArray) internalEvent.blockers;

            // With no pointer down, every pointer is hit-tested as a hover.
            boolean isHover = true;
            for (int index = 0, size = changes.size() ; index < size ; index++) {
                PointerInputChange change = (PointerInputChange) changes.valueAt(index);
                if (change.pressed || change.previousPressed) { isHover = false;  break; }
            }

            // Only pointers that just went down, or every pointer during a hover, are hit-tested.
            for (int index = 0, size = changes.size() ; index < size ; index++) {
                PointerInputChange change = (PointerInputChange) changes.valueAt(index);
                if (isHover || PointerId.changedToDownIgnoreConsumed(change)) {
                    ((LayoutNode) context).hitTest_6fMxITs$ui(change.position, hitResult, change.type, true);
                    if (!hitResult.values.isEmpty()) {
                        hitPathTracker.addHitPath_QJqDSyo(change.id, hitResult, PointerId.changedToDownIgnoreConsumed(change));
                        // Emptied after each pointer, so the next hit test starts from an empty
                        // result.
                        hitResult.clear();
                    }
                }
            }

            boolean dispatched = hitPathTracker.dispatchChanges(internalEvent, isInBounds);

            boolean anyMovementConsumed = false;
            for (int index = 0, size = changes.size() ; index < size ; index++) {
                PointerInputChange change = (PointerInputChange) changes.valueAt(index);
                if (!Offset.equals_impl0(PointerId.positionChangeInternal(change, true), 0L) && change.isConsumed()) {
                    anyMovementConsumed = true;  break;
                }
            }

            boolean anyChangeConsumed = false;
            for (int index = 0, size = changes.size() ; index < size ; index++) {
                if (((PointerInputChange) changes.valueAt(index)).isConsumed()) {
                    anyChangeConsumed = true;  break;
                }
            }

            return (dispatched ? 1 : 0) | (anyMovementConsumed ? 1 : 0) << 1 | (anyChangeConsumed ? 1 : 0) << 2;
        } finally {
            // The guard is reset even when dispatch throws, so later calls are not skipped.
            decoderUp = false;
        }
    }

    /**
     * index must not be negative.
     */
    public final void update(int index, int scrollOffset) {
        if (!(index >= 0)) {
            InlineClassHelperKt.throwIllegalArgumentException("Index should be non-negative (" + index + ")");
        }
        ((ParcelableSnapshotMutableIntState) context).setIntValue(index);

        LazyLayoutNearestRangeState nearestRange = (LazyLayoutNearestRangeState) forTests;
        // The nearest range is recomputed only when the first visible item changes.
        if (index != nearestRange.lastFirstVisibleItem) {
            nearestRange.lastFirstVisibleItem = index;
            // Example: index 75 gives start 60 and the range 0 until 190. Index 250 gives 140
            // until 370.
            int start = index / 30 * 30;
            IntRange range = RangesKt.until(Math.max(start - 100, 0), start + 130);
            nearestRange.value$delegate.setValue(range);
        }

        ((ParcelableSnapshotMutableIntState) player).setIntValue(scrollOffset);
    }
}

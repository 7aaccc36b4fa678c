package com.lormevan.jemrec.ui

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyListMeasureResult

import java.util.concurrent.atomic.AtomicInteger

import kotlin.Pair
import kotlinx.coroutines.channels.BufferedChannel
import kotlinx.coroutines.flow.Flow

/**
 * Layout predicate: true once the flag in the pair is set; otherwise scrolls item [name] up so
 * its end comes into the viewport, without moving its top above [pinned].
 */
internal class HomeScreen9_1_2_2 {
    suspend fun awaitItem(`it`: Pair<Boolean, LazyListMeasureResult>, pinned: Int, state: LazyListState, name: String): Boolean {
        val (done, measureResult) = it
        if (done) return true
        // The item is not laid out yet, so wait for the next layout.
        val target = measureResult.visibleItemsInfo.firstOrNull { it.key == name } ?: return false
        // Example: offset 300, size 200, viewport end 400 gives 100; pinned 250 caps it at 50.
        // Zero or negative means no scroll.
        val delta = (target.offset + target.size - measureResult.viewportEndOffset)
            .coerceAtMost(target.offset - pinned)
        if (delta > 0) state.scrollBy(delta.toFloat())
        return false
    }

    suspend fun collectAll(flows: Array<Flow<Any?>>, pinned: Int, integer: AtomicInteger, channel: BufferedChannel<Any>) {
        try {
            // Values carry their flow index so the receiver can tell the sources apart.
            flows[pinned].collect { value -> channel.send(IndexedValue(pinned, value)) }
        } finally {
            // The last collector to stop closes the channel, whether it finished or failed.
            if (integer.decrementAndGet() == 0) channel.close()
        }
    }
}

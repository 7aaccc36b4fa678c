// CombinedContext is internal to the standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.lormevan.jemrec.ui

import com.lormevan.jemrec.calls.NotificationHealth
import com.lormevan.jemrec.recorder.RecorderHealth
import com.lormevan.jemrec.recordings.Recording
import com.lormevan.jemrec.system.GlobalSettings
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ThreadContextElement
import kotlin.coroutines.CombinedContext
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Returns a copy of state with only muted replaced and leaves the input unchanged, as each
 * single-field apply helper down to applyBoolean does.
 */
private fun applyMuted(state: UiState, muted: Boolean) = state.copy(muted = muted)

private fun applyRecorderRunning(state: UiState, it: Boolean) = state.copy(recorderRunning = it)

private fun applyNotificationsAllowed(state: UiState, it: Boolean) = state.copy(notificationsAllowed = it)

private fun applyAccessibilityEnabled(state: UiState, it: Boolean) = state.copy(accessibilityEnabled = it)

private fun applyBatteryUnrestricted(state: UiState, it: Boolean) = state.copy(batteryUnrestricted = it)

private fun applyStorageAvailable(state: UiState, it: Boolean) = state.copy(storageAvailable = it)

private fun applyRecorderError(state: UiState, it: String?) = state.copy(recorderError = it)

private fun applySearchQuery(state: UiState, it: String) = state.copy(searchQuery = it)

// The second value only takes effect while the first is on.
private fun applyAutoDelete(state: UiState, it: Pair<Boolean, Boolean>) =
    state.copy(
        autoDelete = it.first,
        autoDeleteActive = it.first && it.second,
    )

// Zero means keep forever; otherwise milliseconds are rounded up to whole days.
private fun applyPosition(state: UiState, it: Long) =
    state.copy(
        keepForever = it == 0L,
        keepDays = if (it > 0) (it / 86_400_000L + (if (it % 86_400_000L != 0L) 1 else 0)).coerceAtMost(Int.MAX_VALUE.toLong()).toInt() else 1,
    )

/**
 * Despite its name, this writes onlyUnknown.
 */
private fun applyFlag(state: UiState, it: Boolean) = state.copy(onlyUnknown = it)

/**
 * Despite its name, this writes keepOnlyUnknown.
 */
private fun applySwitch(state: UiState, it: Boolean) = state.copy(keepOnlyUnknown = it)

private fun applyKeepFavorites(state: UiState, it: Boolean) = state.copy(keepFavorites = it)

/**
 * A flag is true only when the problem equals its own constant, so at most one is set, and a null
 * or other problem clears both.
 */
private fun applyRecorderProblem(state: UiState, it: RecorderHealth.Problem?) =
    state.copy(
        cannotConnect = it == RecorderHealth.Problem.CANNOT_CONNECT,
        networkNotAllowed = it == RecorderHealth.Problem.NETWORK_NOT_ALLOWED,
    )

/**
 * Despite its name, this writes folderName.
 */
private fun applyString(state: UiState, it: String) = state.copy(folderName = it)

private fun applyReading(state: UiState, it: GlobalSettings.Reading) = state.copy(reading = it)

private fun applyNotificationSwitches(state: UiState, s: NotificationHealth.Switches) = state.copy(switches = s)

/**
 * Despite its name, this writes needsAttention.
 */
private fun applyBoolean(state: UiState, it: Boolean) = state.copy(needsAttention = it)

/**
 * Merges one element into a context: any element with the same key is dropped, and a remaining
 * ContinuationInterceptor is put back outermost. Example: with left = Job + Dispatcher, adding a
 * name gives CombinedContext(CombinedContext(Job, name), Dispatcher).
 */
private fun applyContext(context: CoroutineContext, element: CoroutineContext.Element): CoroutineContext {
    val left = context.minusKey(element.key)
    // Nothing else is left, so the element alone is the result.
    if (left === EmptyCoroutineContext) return element
    // Reads the interceptor as a CoroutineDispatcher, where null means no interceptor is present.
    val interceptor = left[ContinuationInterceptor] as CoroutineDispatcher?
    if (interceptor == null) return CombinedContext(left, element)
    // Removes the interceptor so it can be attached again as the last element.
    val minusInterceptor = left.minusKey(ContinuationInterceptor)
    // Only the interceptor remained, so the element goes directly before it.
    if (minusInterceptor === EmptyCoroutineContext) return CombinedContext(element, interceptor)
    return CombinedContext(CombinedContext(minusInterceptor, element), interceptor)
}

/**
 * Ignores index and returns the recording's URI as a string, which fits an indexed mapping call.
 */
private fun recordingUri(index: Int, r: Recording) = r.uri.toString()

/**
 * Builds a comma-separated list, and an empty accumulator takes the first element without a
 * separator. Example: from empty, A gives "A", then B gives "A, B".
 */
private fun joinContext(acc: String, e: CoroutineContext.Element) = if (acc.isEmpty()) e.toString() else "$acc, $e"

/**
 * Carries the accumulator through unchanged and ignores the element.
 */
private fun passResult(result: Boolean, element: CoroutineContext.Element) = result

/**
 * Returns context.plus(element), so an element with the same key is replaced.
 */
private fun plusElement(context: CoroutineContext, element: CoroutineContext.Element) = context.plus(element)

/**
 * Does the same as plusElement, returning context.plus(element).
 */
private fun plusCopiedElement(context: CoroutineContext, element: CoroutineContext.Element) = context.plus(element)

/**
 * Compares with equals, so two nulls count as equivalent.
 */
private fun areEquivalent(old: Any?, new: Any?) = old == new

/**
 * Counts every element whatever its type, so starting from 0 gives the context's size.
 */
private fun countElement(count: Int, element: CoroutineContext.Element) = count + 1

// Counts thread context elements; a single element is passed on as is.
private fun threadContextCount(acc: Any?, element: CoroutineContext.Element): Any? =
    if (element is ThreadContextElement<*>) (acc as? Int ?: 1).let { if (it == 0) element else it + 1 }
    else acc

/**
 * Keeps the first ThreadContextElement found, and once tce is set, later elements are ignored.
 */
private fun threadContextElement(
    tce: ThreadContextElement<*>?,
    element: CoroutineContext.Element
): ThreadContextElement<*>? = tce ?: element as? ThreadContextElement<*>

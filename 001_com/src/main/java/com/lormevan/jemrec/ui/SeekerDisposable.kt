/*
 * Runs one of four clean-up routines when disposed. The three untyped fields are cast differently
 * in each branch of dispose. One branch commits a pending seek. One unregisters a saveable state
 * registry and saves its state. The other two remove a lifecycle observer and run a stored effect
 * result.
 */
package com.lormevan.jemrec.ui

import androidx.activity.compose.`BackHandlerKt$BackHandler$lambda$3$0$$inlined$onStopOrDispose$1`
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolderImpl
import androidx.compose.runtime.saveable.SaveableStateRegistryWrapper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.`LifecycleEffectKt$$ExternalSyntheticLambda7`
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult

// Shared by several dispose callbacks; classId selects which one runs.
@Suppress("UNCHECKED_CAST")
class SeekerDisposable(
    val pending: Any?,
    val dragDelegate: Any?,
    val events: Any?,
    val classId: Byte,
) : DisposableEffectResult {

    /**
     * Reorders its arguments into the primary slots, so events becomes the third field and
     * dragDelegate the second, and fixes classId to 0.
     */
    constructor(pending: MutableState<*>, events: RowEvents, dragDelegate: MutableState<*>) :
        this(pending, dragDelegate, events, 0)

    override fun dispose() {
        when (classId.toInt()) {
            0 -> {
                val state = pending as MutableState<Int?>
                val value = state.value
                // Work happens only when a value is pending. Clearing it afterwards makes a later
                // dispose do nothing. The function held in dragDelegate is then called with null.
                if (value != null) {
                    (events as RowEvents).seekTo(value)
                    state.value = null
                    ((dragDelegate as MutableState<*>).value as Function1<Any?, Any?>).invoke(null)
                }
            }
            1 -> {
                val holder = pending as SaveableStateHolderImpl
                val removed = (holder.registries as MutableMap<Any?, Any?>).remove(dragDelegate)
                val wrapper = events as SaveableStateRegistryWrapper
                // State is saved only if the registry removed under this key is this wrapper. An
                // empty save result drops the key's saved entry instead of storing an empty map.
                if (removed === wrapper) {
                    val savedStates = holder.savedStates as MutableMap<Any?, Any?>
                    val saved = wrapper.performSave()
                    if (saved.isEmpty()) {
                        savedStates.remove(dragDelegate)
                    } else {
                        savedStates.put(dragDelegate, saved)
                    }
                }
            }
            2 -> {
                (pending as LifecycleOwner).lifecycle
                    .removeObserver(dragDelegate as `LifecycleEffectKt$$ExternalSyntheticLambda7`)
                // The result may be null, in which case only the observer is removed.
                val result = (events as Regex).nativePattern as LifecyclePauseOrDisposeEffectResult?
                result?.runPauseOrOnDisposeEffect()
            }
            else -> {
                (pending as LifecycleOwner).lifecycle
                    .removeObserver(dragDelegate as `LifecycleEffectKt$$ExternalSyntheticLambda7`)
                // Any classId other than 0, 1 or 2 lands here. It acts like branch 2 but runs the
                // stop-or-dispose effect.
                val result = (events as Regex).nativePattern as `BackHandlerKt$BackHandler$lambda$3$0$$inlined$onStopOrDispose$1`?
                result?.runStopOrDisposeEffect()
            }
        }
    }
}

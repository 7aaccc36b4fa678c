/*
 * Saves a Bundle for one of four owners, picked by the id byte: the main view model's visible
 * place, an activity's result registry, a Compose saveable registry, or otherwise a Sharing
 * object. Each case casts the owner to its type, so an id that does not match the owner's type
 * throws ClassCastException.
 */
package com.lormevan.jemrec.ui

import android.os.Bundle
import android.os.Parcelable

import androidx.activity.ComponentActivity
import androidx.compose.runtime.saveable.SaveableStateRegistryImpl
import androidx.core.os.bundleOf
import androidx.savedstate.SavedStateRegistry

internal class MainViewModelStateSaver(private val owner: Any, private val id: Byte) :
    SavedStateRegistry.SavedStateProvider {

    override fun saveState(): Bundle = when (id.toInt()) {
        0 -> (owner as MainViewModel)._state.value.let { value ->
            // When the selection would take too much room in the saved state,
            // drop it altogether instead of saving only part of it.
            val fits = value.selected.sumOf { (it.length.toLong() shl 1) + 8L } <= 16384L
            bundleOf(
                "place.screen" to value.screen.name,
                "place.tab" to value.homeTab.name,
                "place.rec.favorites" to value.recordingsNarrowing.favorites,
                "place.rec.sources" to value.recordingsNarrowing.sources.toTypedArray(),
                "place.rec.kept" to value.recordingsNarrowing.kept,
                "place.rec.messages" to value.recordingsNarrowing.messages,
                "place.rec.query" to value.recordingsNarrowing.query,
                "place.rec.search" to value.recordingsNarrowing.searchOpen,
                "place.calls.favorites" to value.callsNarrowing.favorites,
                "place.calls.kept" to value.callsNarrowing.kept,
                "place.calls.messages" to value.callsNarrowing.messages,
                "place.calls.notRecorded" to value.callsNarrowing.notRecorded,
                "place.calls.query" to value.callsNarrowing.query,
                "place.calls.search" to value.callsNarrowing.searchOpen,
                "place.selecting" to (value.selecting && fits),
                "place.selected" to (if (fits) value.selected.toTypedArray() else emptyArray<String>()),
                "place.shown" to value.visibleCount,
            )
        }
        // The registry writes its own entries into the fresh bundle.
        1 -> Bundle().also { (owner as ComponentActivity).activityResultRegistry.onSaveInstanceState(it) }
        2 -> Bundle().also { bundle ->
            for ((key, list) in (owner as SaveableStateRegistryImpl).performSave()) {
                @Suppress("UNCHECKED_CAST")
                bundle.putParcelableArrayList(
                    key,
                    (if (list is ArrayList<*>) list else ArrayList(list)) as ArrayList<Parcelable>,
                )
            }
        }
        // Push the current values of the live flows and providers into the
        // saved map, then save the map.
        else -> (owner as Sharing).let { sharing ->
            for ((key, flow) in sharing.log.toMap()) {
                // Each live flow's current value is written into the saved map under its own key.
                sharing.set(flow.value, key)
            }
            for ((key, provider) in sharing.scope.toMap()) {
                // Providers are asked to save only after the flows have been written.
                sharing.set(provider.saveState(), key)
            }
            // An empty map gives an empty bundle without building any pairs.
            val pairs = if (sharing.app.isEmpty()) {
                emptyArray<Pair<String, Any?>>()
            } else {
                sharing.app.map { (key, value) -> Pair<String, Any?>(key, value) }.toTypedArray()
            }
            bundleOf(*pairs)
        }
    }
}

/*
 * Bundles many small one-argument functions into one class, with the constructor byte fixing which
 * body invoke runs for that instance. Each branch first casts its argument to the type it expects,
 * so passing the wrong type for an id throws ClassCastException. The branches include no-op
 * callbacks, accessibility semantics setters, label formatters, a media controller connection and
 * a seeded synthetic waveform.
 */
package com.lormevan.jemrec.ui

import android.app.Application
import android.content.ComponentName
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.testTag
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.lormevan.jemrec.calls.VoipApps
import com.lormevan.jemrec.capture.CallRules
import com.lormevan.jemrec.capture.PlaybackService
import com.lormevan.jemrec.recordings.FileNames
import com.lormevan.jemrec.recordings.Recording

/** Shared one-argument lambda; [classId] picks which of the bundled bodies runs. */
class PlaybackDispatchLambda(private val classId: Byte) : (Any?) -> Any? {
    /**
     * Any id not listed, including negative ones and 29 and up, falls through to the waveform
     * branch, which expects a String.
     */
    override operator fun invoke(p1: Any?): Any? = when (classId) {
        0.toByte() -> { p1 as MediaController; Unit }
        // These ids only check the argument type and return Unit, acting as do-nothing callbacks.
        1.toByte(), 2.toByte(), 3.toByte(), 9.toByte(), 13.toByte(), 20.toByte(), 21.toByte() -> {
            p1 as SemanticsPropertyReceiver; Unit }
        4.toByte() -> { val r = p1 as Recording; r.startedAtMillis }
        5.toByte() -> { p1 as Recording; "recording" }
        6.toByte() -> { val r = p1 as Recording; r.name }
        7.toByte() -> { val receiver = p1 as SemanticsPropertyReceiver
            receiver.contentDescription = "Select all"; Unit }
        8.toByte() -> { val r = p1 as Recording; r.startedAtMillis }
        10.toByte(), 11.toByte(), 15.toByte(), 26.toByte() -> { p1 as Long; Unit }
        12.toByte() -> { val application = p1 as Application
            // Connects a controller to the app's own playback session.
            val token = SessionToken(application, ComponentName(application, PlaybackService::class.java))
            // Returns the pending future from buildAsync rather than a controller, so the caller
            // must wait for it to complete.
            MediaController.Builder(application, token).buildAsync() }
        14.toByte() -> { val receiver = p1 as SemanticsPropertyReceiver
            receiver.liveRegion = LiveRegionMode.Polite; Unit }
        16.toByte() -> { val receiver = p1 as SemanticsPropertyReceiver
            receiver.heading(); Unit }
        17.toByte() -> p1 as UiState
        18.toByte() -> "moved ${p1 as Int} to Recently deleted"
        19.toByte() -> "could not move ${p1 as Int}"
        22.toByte() -> { val c = p1 as CallRules.Contacts
            // Labels follow the enum's ordinal, so reordering the CallRules.Contacts constants
            // changes which label each one shows.
            when (c.ordinal) { 0 -> "All"; 1 -> "All but"; 2 -> "Only"; 3 -> "None"; else -> throw NoWhenBranchMatchedException() } }
        23.toByte() -> { val seconds = p1 as Int
            // For example, 0 gives "Off" and 30 gives "Shorter than 30 seconds".
            if (seconds == 0) "Off" else "Shorter than $seconds seconds" }
        24.toByte() -> { val app = p1 as VoipApps.App; app.settingsName }
        25.toByte() -> { val format = p1 as FileNames.Format
            when (format.ordinal) {
                0 -> "20261020_165705_out.ogg"
                1 -> "20261020_165705_out_Sam Doe.ogg"
                2 -> "20261020_165705_out_+15550100123.ogg"
                3 -> "Sam Doe@+15550100123_20261020165705.ogg"
                else -> throw NoWhenBranchMatchedException()
            }
            // zero-width spaces let the sample name wrap at its separators
            .replace("_", "_\u200b")
            .replace("@", "@\u200b") }
        27.toByte() -> { val receiver = p1 as SemanticsPropertyReceiver
            receiver.testTag = "look-preview"; Unit }
        28.toByte() -> { val properties = p1 as FocusProperties
            // Cancelling on enter stops focus from moving into this element's children.
            properties.onEnter = { cancelFocusChange() }; Unit }
        else -> { val id = p1 as String
            // Made-up waveform, seeded by the id so it stays the same for one recording.
            var seed = id.hashCode().toLong()
            // A 64-bit linear congruential step; the top 53 bits divided by 2^53 give a double in
            // [0, 1).
            fun next(): Double {
                seed = seed * 6364136223846793005L + 1442695040888963407L
                return (seed ushr 11).toDouble() / (1L shl 53)
            }

            val bins = ArrayList<Float>()
            // Each pass adds a loud run of 4 to 15 bins and a quiet gap of 1 to 5 bins, so the
            // list can pass 800 by up to 19 before take trims it.
            while (bins.size < 800) {
                // The base level lies in [0.5, 0.95); run bins scale it by 0.35 to 1.0, while gap
                // bins stay within [0.01, 0.07).
                val base = next() * 0.45 + 0.5
                val runLen = (next() * 12.0).toInt() + 4
                // loudness jitters inside a run, like syllables
                for (j in 0 until runLen) bins.add(((next() * 0.65 + 0.35) * base).toFloat())
                val gapLen = (next() * 5.0).toInt() + 1
                for (j in 0 until gapLen) bins.add((next() * 0.06 + 0.01).toFloat())
            }
            // A decisive gap in the middle, the way a conversation has one.
            for (i in 470 until 540) bins[i] = (next() * 0.04 + 0.01).toFloat()
            bins.take(800)
        }
    }
}

/*
 * Bundles many small one-argument callbacks behind one class, with classId fixing which branch an
 * instance runs. Each branch casts its argument to the type it expects, so any other type throws
 * ClassCastException. An id not listed returns the argument unchanged. Branches set semantics,
 * graphics-layer or focus properties, return keys and labels for recordings, or build a media
 * controller. Others turn settings into display text or build a repeatable list of bar heights for
 * a waveform.
 */
package com.lormevan.jemrec.ui

import android.app.Application
import android.content.ComponentName

import androidx.compose.ui.focus.CancelIndicatingFocusBoundaryScope
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.graphics.ReusableGraphicsLayerScope
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.testTag
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

import com.lormevan.jemrec.calls.VoipApps
import com.lormevan.jemrec.capture.CallRules
import com.lormevan.jemrec.capture.PlaybackService

import com.lormevan.jemrec.recordings.FileNames
import com.lormevan.jemrec.recordings.Recording
import com.lormevan.jemrec.recordings.Waveforms
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineDispatcher

private class HomeScreenCallbacks(
    private val classId: Byte,
) : (Any) -> Any? {
    override fun invoke(value: Any): Any? = when (classId.toInt()) {
        // Polite makes accessibility services announce changes to this node without interrupting
        // what they are already saying.
        0 -> { value as SemanticsPropertyReceiver
            value.liveRegion = LiveRegionMode.Polite
            Unit
        }
        1 -> { value as SemanticsPropertyReceiver
            Unit
        }
        2 -> { value as SemanticsPropertyReceiver
            Unit
        }
        // A 180-degree turn about the Y axis shows the layer mirrored left to right.
        3 -> { value as ReusableGraphicsLayerScope
            value.rotationY = 180f
            Unit
        }
        4 -> { val recording = value as Recording
            recording.startedAtMillis
        }
        5 -> { val recording = value as Recording
            recording.name
        }
        6 -> { value as Recording
            "recording"
        }
        7 -> { value as Long
            Unit
        }
        8 -> { val recording = value as Recording
            recording.startedAtMillis
        }
        9 -> { value as Long
            Unit
        }
        10 -> { value as Long
            Unit
        }
        11 -> { val application = value as Application
            // The token points at this app's PlaybackService, and buildAsync returns a future that
            // completes once the controller has connected to that session.
            val token = SessionToken(application, ComponentName(application, PlaybackService::class.java))
            MediaController.Builder(application, token).buildAsync()
        }
        12 -> { value as MediaController
            Unit
        }
        13 -> { value as SemanticsPropertyReceiver
            Unit
        }
        14 -> { value as SemanticsPropertyReceiver
            Unit
        }
        15 -> { value as SemanticsPropertyReceiver
            Unit
        }
        // Zero means the setting is off; for example, 15 gives "Shorter than 15 seconds".
        16 -> { val seconds = value as Int
            if (seconds == 0) "Off" else "Shorter than $seconds seconds"
        }
        17 -> { val app = value as VoipApps.App
            app.label
        }
        18 -> { val contacts = value as CallRules.Contacts
            when (contacts) {
                CallRules.Contacts.ALL -> "All"
                CallRules.Contacts.ALL_BUT -> "All but"
                CallRules.Contacts.ONLY -> "Only"
                CallRules.Contacts.NONE -> "None"
            }
        }
        19 -> { val format = value as FileNames.Format
            when (format) {
                // Each format is shown with the same sample call, so the three names can be
                // compared side by side.
                FileNames.Format.ORIGINAL -> "20261020_165705_out.ogg"
                FileNames.Format.WITH_NUMBER -> "20261020_165705_out_Jordan Lee.ogg"
                FileNames.Format.HONOR_STYLE -> "Jordan Lee@+447700900123_20261020165705.ogg"
            }
        }
        20 -> { value as SemanticsPropertyReceiver
            value.testTag = "look-preview"
            Unit
        }
        21 -> { value as FocusProperties
            // Cancelling on enter keeps focus from moving into this element.
            value.onEnter = {
                cancelFocusChange()
            }
            Unit
        }
        22 -> { value as String
            // Stand-in waveform, seeded from the string so it is the same every time.
            val seed = value.hashCode().toLong()
            // Every draw below passes this one LongRef, seeded from the string's hashCode.
            val rng = seed.let { Ref.LongRef().also { v -> v.element = it } }
            val heights = ArrayList<Float>()
            // Each pass adds a loud run and then a quiet run. If inventedNext gave 0.5 every time,
            // loudness would be 0.725 and the pass would add 10 bars of about 0.49 and then 3 bars
            // of 0.04. Looping until there are at least 800 bars keeps indices 470 to 539 in range
            // below.
            while (heights.size < 800) {
                val loudness = 0.5 + Waveforms.inventedNext(rng) * 0.45
                repeat(4 + (Waveforms.inventedNext(rng) * 12).toInt()) {
                    heights.add(((0.35 + Waveforms.inventedNext(rng) * 0.65) * loudness).toFloat())
                }
                repeat(1 + (Waveforms.inventedNext(rng) * 5).toInt()) {
                    heights.add((0.01 + Waveforms.inventedNext(rng) * 0.06).toFloat())
                }
            }
            // These 70 writes replace indices 470 to 539 with low values, leaving a quiet stretch
            // in the middle of the waveform.
            repeat(70) {
                heights[470 + it] = (0.01 + Waveforms.inventedNext(rng) * 0.04).toFloat()
            }
            // The last pass can run past 800 bars, so the extra bars are dropped.
            heights.take(800)
        }
        23 -> { value as CancelIndicatingFocusBoundaryScope
            value.cancelFocusChange()
            Unit
        }
        24 -> { value as ReusableGraphicsLayerScope
            value.scaleX = 0.6f
            value.scaleY = 0.6f
            Unit
        }
        25 -> { value as ListChip
            Unit
        }
        26 -> { value as CoroutineContext.Element
            // Returns the element itself when it is a dispatcher, and null for any other context
            // element.
            if (value is CoroutineDispatcher) value else null
        }
        else -> value
    }
}

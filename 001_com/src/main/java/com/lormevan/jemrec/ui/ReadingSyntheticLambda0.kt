/*
 * Works as one two-argument function whose behaviour is picked by the byte given at construction.
 * Most cases either set one field of a UiState to the second argument and return `UiState.copy`,
 * or draw one fixed composable, an icon, a text or a spinner row, and return Unit. In the
 * composable cases, the two arguments are passed unchanged to `runContent` as the Composer and the
 * change flags. Each case casts its arguments to the types it expects, so a caller that passes
 * other types gets a ClassCastException from the cast. Any id without its own case falls into the
 * last branch.
 */
package com.lormevan.jemrec.ui

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

/**
 * `classId` is compared after `toInt()`, so a byte such as 20 selects case 20, and a negative byte
 * reaches the else branch.
 */
class ReadingSyntheticLambda0(private val classId: Byte) : (Any?, Any?) -> Any? {

    // Always builds the EarCover lambda (case 20).
    constructor(@Suppress("UNUSED_PARAMETER") ignored: Int) : this(20.toByte())

    @OptIn(ComposeCompilerApi::class)
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Every composable case returns this Unit, so invoke yields Unit as its Any? result.
        val unit = Unit
        when (classId.toInt()) {
            0 -> {
                // In reducer cases p1 must be a UiState and p2 the new value; a null or other type
                // throws at the cast.
                val state = p1 as UiState
                val booleanValue = p2 as Boolean
                return state.copy(showInstallInstructions = booleanValue)
            }

            1 -> {
                // The first argument is treated as the Composer and the second as the Int change
                // flags, both cast inside `runContent`.
                runContent(p1, p2) {
                    Icon(
                        Icons.Default.Delete,
                        contentDescription = "Delete selected",
                        tint = MaterialTheme.colorScheme.error,
                    )
                }
                return unit
            }

            2 -> {
                // Case 2 runs an empty body, so it draws nothing though it still takes the
                // composer and flags.
                runContent(p1, p2) { }
                return unit
            }

            3 -> {
                runContent(p1, p2) { Icon(Icons.Default.Search, contentDescription = null) }
                return unit
            }

            4 -> {
                runContent(p1, p2) { Icon(Icons.Default.Close, contentDescription = "Clear search") }
                return unit
            }

            5 -> {
                runContent(p1, p2) { Text("Start fresh?") }
                return unit
            }

            6 -> {
                runContent(p1, p2) {
                    val intro: String
                    val permissionNote: String
                    // The text depends on the running API level. On 33 and above, the intro
                    // mentions handing back permissions and the note is empty. Below 33, for
                    // example on 32, the intro leaves that out and the note tells the user to
                    // revoke permissions by hand.
                    if (Build.VERSION.SDK_INT >= 33) {
                        intro = "JemRec will hand back the permissions you allowed, turn Wireless debugging off, "
                        permissionNote = ""
                    } else {
                        intro = "JemRec will turn Wireless debugging off, "
                        permissionNote = "Android 12 does not let an app hand back the permissions you allowed: take them back in Android's settings, App info, Permissions, if you want them gone. "
                    }
                    // The parts join in a fixed order: intro, the shared pairing sentence, the
                    // note, then the closing paragraphs. The empty note on API 33 and above adds
                    // nothing between them.
                    Text(
                        intro +
                            "forget its pairing and stop the recorder. Setup starts again from the first step.\n\n" +
                            permissionNote +
                            "What setup granted over debugging - changing settings, and notification access - stays until you uninstall JemRec, which does not use it until you set it up again.\n\nThe app will close. Open it again to set it up.\n\nYour recordings are NOT deleted."
                    )
                }
                return unit
            }

            7 -> {
                runContent(p1, p2) { Text("Turn off the answering machine too?") }
                return unit
            }

            8 -> {
                runContent(p1, p2) {
                    Text("The answering machine needs exact call tracking to answer calls, so it goes off with it. Turning tracking back on leaves the machine off: switch it on again in Answering machine.")
                }
                return unit
            }

            9 -> {
                runContent(p1, p2) { Text("Saving to") }
                return unit
            }

            10 -> {
                runContent(p1, p2) { Text("Any device (.m4a)") }
                return unit
            }

            11 -> {
                runContent(p1, p2) { Text("Converts first - plays on iPhone, Mac, Windows, anything") }
                return unit
            }

            12 -> {
                runContent(p1, p2) { Icon(Icons.Default.Share, contentDescription = null) }
                return unit
            }

            13 -> {
                runContent(p1, p2) { Text("Original (.ogg)") }
                return unit
            }

            14 -> {
                runContent(p1, p2) { Text("No conversion, smaller - best for Android and desktop") }
                return unit
            }

            15 -> {
                runContent(p1, p2) { Icon(Icons.Default.PlayArrow, contentDescription = null) }
                return unit
            }

            16 -> {
                runContent(p1, p2) {
                    // The spinner and label sit 16 dp apart, packed to the start and centred
                    // vertically.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.Start),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator()
                        Text("Converting to .m4a\u2026")
                    }
                }
                return unit
            }

            17 -> {
                runContent(p1, p2) { Icon(Icons.Default.Close, contentDescription = "Dismiss tip") }
                return unit
            }

            18 -> {
                runContent(p1, p2) { Text("Turn off away from Wi-Fi?") }
                return unit
            }

            19 -> {
                runContent(p1, p2) {
                    Text("JemRec can only turn back on over Wi-Fi. Until you join one, calls aren't recorded and the answering machine is off.")
                }
                return unit
            }

            20 -> {
                // Recomposes EarCover with forced change flags.
                val changed = updateChangedFlags(1)
                // Here p2 is never read; only p1 is used as the composer.
                runContent(p1, changed) { EarCover() }
                return unit
            }

            21 -> {
                runContent(p1, p2) { Text("Search by name or number") }
                return unit
            }

            22 -> {
                val state = p1 as UiState
                val booleanValue = p2 as Boolean
                return state.copy(breakthroughActive = booleanValue)
            }

            23 -> {
                val state = p1 as UiState
                val booleanValue = p2 as Boolean
                return state.copy(recordSoloAskUnset = booleanValue)
            }

            24 -> {
                val state = p1 as UiState
                val booleanValue = p2 as Boolean
                return state.copy(isAnswerEnabled = booleanValue)
            }

            25 -> {
                val state = p1 as UiState
                // p2 must be a Triple, and only its third component is kept, cast to a list for
                // phoneEvents. The first two components are dropped.
                val triple = p2 as Triple<*, *, *>
                // The list cast is unchecked, so a third component of the wrong element type is
                // not caught here. Only a value that is not a List fails at this line.
                @Suppress("UNCHECKED_CAST")
                return state.copy(phoneEvents = triple.third as List<Nothing>)
            }

            // Cases 26 to 28 behave like the other reducer cases; their work is moved into the
            // private helpers below.
            26 -> return invokeLambda14(p1, p2)

            27 -> return invokeLambda15(p1, p2)

            28 -> return invokeLambda16(p1, p2)

            else -> {
                // This branch takes every id from 29 upward and every negative id, and sets
                // hasNumberSyncConsent to the Boolean.
                val state = p1 as UiState
                val booleanValue = p2 as Boolean
                return state.copy(hasNumberSyncConsent = booleanValue)
            }
        }
    }

    /**
     * Sets transferPhases to p2. The cast checks only that p2 is a List, not the type of its
     * elements.
     */
    private fun invokeLambda14(p1: Any?, p2: Any?): Any? {
        val state = p1 as UiState
        @Suppress("UNCHECKED_CAST")
        val list = p2 as List<Nothing>
        return state.copy(transferPhases = list)
    }

    /**
     * Sets showDebugDialog to the Boolean in p2.
     */
    private fun invokeLambda15(p1: Any?, p2: Any?): Any? {
        val state = p1 as UiState
        val booleanValue = p2 as Boolean
        return state.copy(showDebugDialog = booleanValue)
    }

    /**
     * Sets showAwayDisclosure to the Boolean in p2.
     */
    private fun invokeLambda16(p1: Any?, p2: Any?): Any? {
        val state = p1 as UiState
        val booleanValue = p2 as Boolean
        return state.copy(showAwayDisclosure = booleanValue)
    }

    // A composable lambda runs on the JVM as a (Composer, Int) function; call it with the given composer and change flags.
    @Suppress("UNCHECKED_CAST")
    private fun runContent(composer: Any?, changed: Any?, content: @Composable () -> Unit) {
        (content as (Composer, Int) -> Unit)(composer as Composer, changed as Int)
    }
}

/*
 * Holds eleven three-argument bodies behind one invoke, with classId choosing the body. The bodies
 * are composable slots that show an empty-result message, a button label or the recent log; a text
 * field's drag start and setSelection handling; a selection-handle modifier; a slider track
 * measure policy; and mutex or semaphore release callbacks. Each instance carries one captured
 * object, and invoke casts it to the type its branch expects, so classId and captured must be
 * paired correctly when the instance is built. The composable branches read p2 as the composer and
 * p3 as its changed flags, and ignore p1.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.HandleState
import androidx.compose.foundation.text.`LongPressTextDragObserverKt$$ExternalSyntheticLambda0`
import androidx.compose.foundation.text.input.internal.CoreTextFieldSemanticsModifierNode
import androidx.compose.foundation.text.selection.SelectionAdjustment
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.foundation.text.selection.`TextFieldSelectionManager_androidKt$$ExternalSyntheticLambda4`
import androidx.compose.material3.CornerSizeAlignmentLine
import androidx.compose.material3.LocalTypography
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.lormevan.jemrec.PrefsLambda1

import kotlin.collections.`AbstractMap$$ExternalSyntheticLambda0`
import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.sync.MutexImpl
import kotlinx.coroutines.sync.SemaphoreAndMutexImpl

// Several three-argument lambda bodies merged into one class; classId picks the body.
class HomeScreenLambda61 : (Any?, Any?, Any?) -> Any? {
    /**
     * Selects the branch in invoke: values 0 to 9 each have their own body, and any other value
     * falls through to the semaphore release.
     */
    val classId: Byte
    /**
     * The single object each branch works on; if it does not match classId, the cast fails with
     * ClassCastException on the first invoke.
     */
    val captured: Any?

    constructor(captured: Any?, classId: Byte) {
        this.captured = captured
        this.classId = classId
    }

    /**
     * Fixes classId at 9 and keeps only the mutex, so invoke clears that mutex's owner and unlocks
     * it.
     */
    constructor(mutex: MutexImpl, owner: MutexImpl.CancellableContinuationWithOwner) {
        this.classId = 9
        this.captured = mutex
    }

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        when (classId.toInt()) {
            0 -> {
                val narrowing = captured as RecordingsNarrowing
                val composer = p2 as GapComposer
                val changed = p3 as Int
                // The body runs only when shouldExecute passes, given bit 0 of changed and whether
                // changed & 0x11 differs from 16; otherwise the whole group is skipped.
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // The messages filter wins, then kept, then favorites; for example, messages
                    // false, kept false and favorites true gives the starred text.
                    var message = "No messages match."
                    if (!narrowing.messages) {
                        if (narrowing.kept) {
                            message = "No kept recordings match."
                        } else if (narrowing.favorites) {
                            message = "No starred recordings match."
                        } else {
                            message = "No recordings match your search or filter."
                        }
                    }
                    NoMatches(message, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            1 -> {
                // Starts a drag at the pointer's position with no selection adjustment, passed to
                // onStart on the captured object's f$0; p1 and p3 are ignored.
                val change = p2 as PointerInputChange
                (captured as `LongPressTextDragObserverKt$$ExternalSyntheticLambda0`).`f$0`.onStart(
                    change.position,
                    SelectionAdjustment.None
                )
                return Unit
            }
            2 -> {
                val node = captured as CoreTextFieldSemanticsModifierNode
                var start = p1 as Int
                var end = p2 as Int
                val relativeToOriginal = p3 as Boolean
                // Offsets given in transformed text are mapped back to the original text before
                // they are compared with the stored selection.
                if (!relativeToOriginal) {
                    start = node.offsetMapping.transformedToOriginal(start)
                }
                if (!relativeToOriginal) {
                    end = node.offsetMapping.transformedToOriginal(end)
                }
                // Returns false when the field is disabled, when the selection already spans
                // start..end, or when an offset is out of range.
                var handled = true
                if (node.enabled) {
                    val selection = node.value.selection
                    if (start != selection.start || end != selection.end) {
                        // Both ends must lie within 0..text length; with a length of 5, the pair
                        // (2, 7) fails because 7 > 5, so the toolbar and handles are hidden.
                        if (min(start, end) >= 0 && max(start, end) <= node.value.annotatedString.text.length) {
                            // A non-empty selection given in transformed offsets enters selection
                            // mode; a collapsed or original-relative one hides the toolbar and
                            // handles instead.
                            if (!relativeToOriginal && start != end) {
                                node.manager.enterSelectionMode(true)
                            } else {
                                val manager = node.manager
                                manager.updateFloatingToolbar(false)
                                manager.setHandleState(HandleState.None)
                            }
                            // Only the selection changes: the text is kept and no composition
                            // range is passed.
                            node.state.onValueChange.invoke(
                                TextFieldValue(node.value.annotatedString, TextRange(start, end), null)
                            )
                        } else {
                            val manager = node.manager
                            manager.updateFloatingToolbar(false)
                            manager.setHandleState(HandleState.None)
                            handled = false
                        }
                    } else {
                        handled = false
                    }
                } else {
                    handled = false
                }
                return handled
            }
            3 -> {
                val manager = captured as TextFieldSelectionManager
                val modifier = p1 as Modifier
                val composer = p2 as GapComposer
                // The group key and the order of the three rememberedValue reads must stay the
                // same across recompositions, because remembered slots are matched by position
                // within the group.
                composer.startReplaceGroup(1980580247)
                val density = composer.consume(LocalDensity)
                var remembered = composer.rememberedValue()
                if (remembered === Composer.Empty) {
                    // The size starts at zero and is shared by both lambdas below.
                    remembered = mutableStateOf(IntSize.Zero)
                    composer.updateRememberedValue(remembered)
                }
                val sizeState = remembered as MutableState<*>
                val managerChanged = composer.changedInstance(manager)
                var center = composer.rememberedValue()
                // Rebuilt whenever the manager instance changes, so it does not keep reading an
                // old manager.
                if (managerChanged || center === Composer.Empty) {
                    center = PrefsLambda1(manager, sizeState, 14)
                    composer.updateRememberedValue(center)
                }
                val densityChanged = composer.changed(density)
                var onSizeChanged = composer.rememberedValue()
                // Rebuilt whenever density changes, because the lambda captures the density.
                if (densityChanged || onSizeChanged === Composer.Empty) {
                    onSizeChanged = `TextFieldSelectionManager_androidKt$$ExternalSyntheticLambda4`(density, sizeState, 0)
                    composer.updateRememberedValue(onSizeChanged)
                }
                // endReplaceGroup must run before returning, to close the group opened above.
                val result = modifier.composed(factory = DeckHeaderLambda0(center, onSizeChanged, 3))
                composer.endReplaceGroup()
                return result
            }
            4 -> {
                val state = captured as SliderState
                val scope = p1 as MeasureScope
                // The child is measured with the incoming constraints unchanged, and the layout
                // takes the child's exact size.
                val placeable = (p2 as Measurable).measure(p3 as Constraints)
                val cornerSize = Dp.Unspecified
                // With no explicit corner size, the corner is half the track's thickness: a
                // horizontal 200x40 track gives 20, and so does a vertical 40x200 one.
                val corner = if (cornerSize == Dp.Unspecified) {
                    if (state.orientation == Orientation.Vertical) placeable.width / 2 else placeable.height / 2
                } else {
                    with(scope) { cornerSize.roundToPx() }
                }
                val width = placeable.width
                val height = placeable.height
                // The corner value is reported to the parent through CornerSizeAlignmentLine;
                // placement is handed to SettingsListLambda9, built with the placeable and 10.
                return scope.layout(
                    width,
                    height,
                    mapOf(CornerSizeAlignmentLine to corner),
                    SettingsListLambda9(placeable, 10)
                )
            }
            5 -> {
                val label = captured as String
                val composer = p2 as GapComposer
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    ButtonLabel(label, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            6 -> {
                val narrowing = captured as CallsNarrowing
                val composer = p2 as GapComposer
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    var message = "No messages match."
                    // notRecorded takes precedence over every other flag, followed by messages,
                    // kept and favorites in that order.
                    if (narrowing.notRecorded) {
                        message = "No unrecorded calls match."
                    } else if (!narrowing.messages) {
                        if (narrowing.kept) {
                            message = "No calls with a kept recording match."
                        } else if (narrowing.favorites) {
                            message = "No calls with favourite contacts match."
                        } else {
                            message = "No calls match your search."
                        }
                    }
                    NoMatches(message, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            7 -> {
                val state = captured as UiState
                val composer = p2 as GapComposer
                val changed = p3 as Int
                // trim removes trailing newlines first, so a log that ends in a newline does not
                // produce a blank last line; a six-line log shows lines three to six.
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // Shows the last four lines of the log.
                    Text(
                        state.log.trim().lines().takeLast(4).joinToString("\n"),
                        Modifier.padding(12.dp).fillMaxWidth(),
                        0L,
                        null,
                        0L,
                        null,
                        null,
                        0L,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        composer.consume(LocalTypography).bodySmall,
                        composer,
                        48,
                        0,
                        131068
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            // Forwards the Throwable in p1 to the captured callback; p2 and p3 are ignored.
            8 -> {
                (captured as `AbstractMap$$ExternalSyntheticLambda0`).invoke(p1 as Throwable)
                return Unit
            }
            9 -> {
                val mutex = captured as MutexImpl
                // The owner is cleared through the atomic field updater before unlock(null) runs,
                // so no owner is recorded when the release happens.
                MutexImpl.`owner$volatile$FU`.set(mutex, null)
                mutex.unlock(null)
                return Unit
            }
            else -> {
                (captured as SemaphoreAndMutexImpl).release()
                // Reached for any classId outside 0 to 9, after one permit of the captured
                // SemaphoreAndMutexImpl has been released.
                return Unit
            }
        }
    }
}

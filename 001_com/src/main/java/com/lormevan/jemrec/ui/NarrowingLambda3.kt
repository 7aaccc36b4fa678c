/*
 * Holds two composable bodies in one three-argument function, and the constructor that was used
 * picks between them through classId. Variant 0 reads a BoxWithConstraints scope and lays out a
 * scrollable row of chips, each in its own box, with one chip able to scroll itself into view.
 * Variant 1 draws a filled tonal button and, only when a hide callback exists, a text button next
 * to it. Both variants take the composer from p2 and the change flags from p3. Both read their
 * data from the six fields fixed at construction, and they emit every layout node in the same
 * order: start, create or reuse, set policy, locals, hash and modifier, emit children, end.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.BoxWithConstraintsScopeImpl
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowMeasurePolicy
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.relocation.BringIntoViewRequesterImpl
import androidx.compose.foundation.relocation.BringIntoViewRequesterKt__BringIntoViewRequesterKt
import androidx.compose.material3.CardKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.NeverEqualPolicy
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.runtime.internal.PersistentCompositionLocalHashMap
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.platform.`ViewCompositionStrategy$DisposeOnDetachedFromWindowOrReleasedFromPool$$ExternalSyntheticLambda0`
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.work.`OperationKt$$ExternalSyntheticLambda0`
import kotlin.Unit
import kotlin.jvm.functions.Function3

class NarrowingLambda3 : Function3<Any?, Any?, Any?, Any?> {
    /**
     * Generic slots whose meaning depends on classId: each constructor stores its arguments into
     * them in its own order, and invoke casts them back with the matching types.
     */
    val first: Any?
    val second: Any?
    val third: Any?
    val enabled: Boolean
    /**
     * Holds the selected-chip set in variant 0 and the confirm label in variant 1.
     */
    val fourth: Any?
    val fifth: Any?
    val classId: Byte

    /**
     * Builds the button variant; feedback is passed to both click handlers, and a null hideRoute
     * suppresses the second button.
     */
    constructor(
        feedback: HapticFeedback?,
        okRoute: Function0<*>?,
        hideRoute: Function0<*>?,
        enabled: Boolean,
        okText: String?,
        hideText: String?
    ) {
        classId = 1
        first = feedback
        second = okRoute
        third = hideRoute
        this.enabled = enabled
        fourth = okText
        fifth = hideText
    }

    /**
     * Builds the chip-row variant; targetChip names the one chip whose box gets the
     * bring-into-view requester.
     */
    constructor(
        chips: List<*>?,
        targetChip: ListChip?,
        bringIntoViewRequester: BringIntoViewRequesterImpl?,
        selectedChips: Set<*>?,
        enabled: Boolean,
        onChipClick: Function1<*, *>?
    ) {
        classId = 0
        first = chips
        second = targetChip
        third = bringIntoViewRequester
        fourth = selectedChips
        this.enabled = enabled
        fifth = onChipClick
    }

    /**
     * p1 is the layout scope (used only by variant 0), p2 the composer and p3 the change bitmask.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        return when (classId) {
            0.toByte() -> {
                // chips and selectedChips use non-null casts, so constructing variant 0 with
                // either as null makes invoke throw.
                val chips = first as List<ListChip>
                val targetChip = second as ListChip?
                val bringIntoViewRequester = third as BringIntoViewRequesterImpl?
                val selectedChips = fourth as Set<ListChip>
                val onChipClick = fifth as Function1<*, *>?
                val boxScope = p1 as BoxWithConstraintsScopeImpl
                val composer = p2 as GapComposer
                var dirty = p3 as Int
                // When p3 carries no change bits for the scope (bits 6 clear), the composer is
                // asked: 4 if the scope changed, 2 if not.
                if ((dirty and 6) == 0) {
                    dirty = dirty or (if (composer.changed(boxScope)) 4 else 2)
                }
                // Example: dirty = 2 gives 2 and 0x13 = 2, which differs from 18, so the body
                // runs; only when those masked bits equal exactly 18 does the second argument
                // become false.
                if (composer.shouldExecute(dirty and 1, (dirty and 0x13) != 18)) {
                    val scrollState: ScrollState = ImageKt.rememberScrollState(composer)
                    val companion = Modifier.Companion
                    val scrollModifier = ImageKt.`scroll$default`(companion, scrollState, false)
                    val density: Density = boxScope.density
                    val constraints = boxScope.constraints
                    // Caps the row width at the box's maximum width converted to dp, for instance
                    // 1080 px at density 2.75 becomes about 392.7 dp, or leaves it unbounded when
                    // the box width is infinite; then fills the full height and adds 16 dp
                    // padding.
                    val rowModifier = OffsetKt.`padding_VpY3zN4$default`(
                        SizeKt.`widthIn_VpY3zN4$default`(
                            scrollModifier,
                            if (Constraints.getHasBoundedWidth_impl(constraints))
                                density.toDp_u2uoSUM(Constraints.getMaxWidth_impl(constraints))
                            else Float.POSITIVE_INFINITY,
                            0.0f,
                            2
                        ).then(SizeKt.FillWholeMaxHeight),
                        16.0f,
                        0.0f,
                        2
                    )
                    // Places chips 8 dp apart and centers them vertically.
                    val rowPolicy: RowMeasurePolicy = RowKt.rowMeasurePolicy(
                        Arrangement.SpacedAligned(
                            8.0f,
                            `ViewCompositionStrategy$DisposeOnDetachedFromWindowOrReleasedFromPool$$ExternalSyntheticLambda0`(3.toByte())
                        ),
                        Alignment.Companion.CenterVertically,
                        composer,
                        54
                    )
                    // The hash, locals and materialized modifier are captured before the node
                    // starts so they describe this position in the composition.
                    val rowHash = composer.compositeKeyHashCode.hashCode()
                    val rowLocals: PersistentCompositionLocalHashMap = composer.currentCompositionLocalScope()
                    val rowMaterialized = AbsoluteAlignment.materializeModifier(composer, rowModifier)
                    composer.startReusableNode()
                    val inserting = composer.inserting
                    val constructor = LayoutNode.Constructor
                    // A fresh composition creates the layout node; a recomposition reuses the
                    // existing one, and the setters below then update only what differs.
                    if (inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
                    Updater.set_impl(composer, rowPolicy, setMeasurePolicy)
                    val setResolvedCompositionLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
                    Updater.set_impl(composer, rowLocals, setResolvedCompositionLocals)
                    val setCompositeKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                    `OperationKt$$ExternalSyntheticLambda0`.m(rowHash, composer, setCompositeKeyHash, composer)
                    val setModifier = ComposeUiNode.Companion.SetModifier
                    Updater.set_impl(composer, rowMaterialized, setModifier)
                    // This group is closed by end(false) after the loop, so the number of chips
                    // can change between recompositions.
                    composer.startReplaceGroup(-721460779)
                    // Each chip sits in its own box; only the target chip's box can be scrolled into view.
                    for (chip in chips) {
                        // Matching uses equals; when targetChip is null no box gets the requester
                        // unless the list itself contains null.
                        val chipModifier: Modifier = if (chip == targetChip)
                            BringIntoViewRequesterKt__BringIntoViewRequesterKt.bringIntoViewRequester(
                                companion,
                                bringIntoViewRequester
                            ) else companion
                        // Each chip box uses a top-start box policy; the false argument is passed
                        // through unchanged.
                        val boxPolicy: MeasurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(
                            Alignment.Companion.TopStart,
                            false
                        )
                        val boxHash = composer.compositeKeyHashCode.hashCode()
                        val boxLocals: PersistentCompositionLocalHashMap = composer.currentCompositionLocalScope()
                        val boxMaterialized = AbsoluteAlignment.materializeModifier(composer, chipModifier)
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(constructor)
                        } else {
                            composer.useNode()
                        }
                        Updater.set_impl(composer, boxPolicy, setMeasurePolicy)
                        Updater.set_impl(composer, boxLocals, setResolvedCompositionLocals)
                        `OperationKt$$ExternalSyntheticLambda0`.m(boxHash, composer, setCompositeKeyHash, composer)
                        Updater.set_impl(composer, boxMaterialized, setModifier)
                        // A chip is shown as selected exactly when selectedChips contains it;
                        // enabled and onChipClick are shared by every chip.
                        HapticsKt.ListChip(chip, selectedChips.contains(chip), enabled, false, onChipClick, composer, 3072)
                        // Closes this chip's box node, which is opened by startReusableNode above.
                        composer.end(true)
                    }
                    composer.end(false)
                    // Closes the row node opened before the loop.
                    composer.end(true)
                } else {
                    // Taken when nothing relevant changed, reusing the previous output for this
                    // whole group.
                    composer.skipToGroupEnd()
                }
                Unit
            }
            else -> {
                val feedback = first as HapticFeedback?
                val okRoute = second as Function0<*>?
                val hideRoute = third as Function0<*>?
                val okText = fourth as String?
                val hideText = fifth as String?
                val composer = p2 as GapComposer
                // In this variant p1 is never read, so only p3 drives the skip check.
                val changed = p3 as Int
                // Example: changed = 16 masks to 16, so the second argument is false; any other
                // masked value lets the body run.
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // Non-short-circuit or runs both checks every time, so the composer's reads
                    // stay in the same order on each recomposition.
                    val okInvalid = composer.changedInstance(feedback) or composer.changed(okRoute)
                    var okClick = composer.rememberedValue()
                    val empty: NeverEqualPolicy = Composer.Companion.Empty
                    // The stored handler is rebuilt on first composition, when the remembered
                    // value is Empty, or when feedback or okRoute changed; otherwise the same
                    // instance is reused.
                    if (okInvalid || okClick === empty) {
                        okClick = NarrowingLambda18(feedback, okRoute, 2.toByte())
                        composer.updateRememberedValue(okClick)
                    }
                    // The confirm button's label comes from okText through a remembered composable
                    // lambda; unlike the hide button, this call does not pass the enabled flag.
                    CardKt.FilledTonalButton(
                        okClick as Function0<*>?, null, false, null, null, null, null,
                        Expect_jvmKt.rememberComposableLambda(
                            1387395844,
                            NoticeCardLambda3(okText, 0.toByte()),
                            composer
                        ),
                        composer, 805306368, 510
                    )

                    // The two branches open groups with different keys, so switching between
                    // having and not having a hide route replaces the group instead of misreading
                    // remembered slots.
                    if (hideRoute != null) {
                        composer.startReplaceGroup(1389024839)
                        // Same invalidation rule as the confirm handler, keyed on feedback and
                        // hideRoute instead.
                        val hideInvalid = composer.changedInstance(feedback) or composer.changed(hideRoute)
                        var hideClick = composer.rememberedValue()
                        if (hideInvalid || hideClick === empty) {
                            hideClick = NarrowingLambda18(feedback, hideRoute, 3.toByte())
                            composer.updateRememberedValue(hideClick)
                        }
                        val hideContent: ComposableLambdaImpl = Expect_jvmKt.rememberComposableLambda(
                            -1123130050,
                            NoticeCardLambda3(hideText, 2.toByte()),
                            composer
                        )
                        // The hide button honours enabled and shows hideText through hideContent.
                        CardKt.TextButton(
                            hideClick as Function0<*>?, null, enabled, null, null, null, hideContent,
                            composer, 805306368, 506
                        )
                        composer.end(false)
                    } else {
                        // An empty group keeps the group structure the same when there is no hide
                        // route.
                        composer.startReplaceGroup(1389152652)
                        composer.end(false)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                // Both branches return Unit, because the Function3 signature requires a value.
                Unit
            }
        }
    }
}

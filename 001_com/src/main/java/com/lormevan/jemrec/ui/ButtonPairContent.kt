/*
 * Chooses how to lay out a set of buttons from the width a BoxWithConstraints scope offers, and
 * composes only when the scope changes or recomposition is forced. It turns the width into a width
 * for each button and asks buttonPairFit whether the labels fit. If not, it builds a column node
 * directly through the composer. Otherwise it wraps the same items and content in a remembered
 * lambda under LocalLabelsShrink. Each branch must close every composer group it opens.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScopeImpl
import androidx.compose.foundation.layout.FillWholeMaxWidth
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

/**
 * Lays out a set of buttons from the width each one gets. When the labels fit
 * at 85 % size the shared content is shown, with [LocalLabelsShrink] telling
 * whether they fail to fit at full size; otherwise the buttons are stacked
 * full-width in a column.
 */
class ButtonPairContent(
    val items: List<*>,
    val style: TextStyle,
    val measurer: TextMeasurer,
    val density: Density,
    val content: ComposableLambdaImpl,
) : Function3<BoxWithConstraintsScopeImpl, GapComposer, Int, Unit> {
    override fun invoke(
        scope: BoxWithConstraintsScopeImpl,
        composer: GapComposer,
        changed: Int,
    ) {
        // Bits 1 to 3 hold the scope's change state; when they are zero the state is unknown, so
        // the composer compares the scope and records 0x4 for changed or 0x2 for unchanged.
        var dirty = changed
        if ((dirty and 0x6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 0x4 else 0x2)
        }
        // The body runs when bit 0 forces it or when the flags do not mark the scope as unchanged.
        if (composer.shouldExecute(dirty and 1, (dirty and 0x13) != 0x12)) {
            val constraints = scope.constraints
            // An unbounded width becomes infinity, so the width for each button is infinite too.
            val maxWidth = if (constraints.hasBoundedWidth) {
                with(scope.density) { constraints.maxWidth.toDp() }.value
            } else {
                Float.POSITIVE_INFINITY
            }
            // Width left to each button after the 8dp gaps between them and 48dp of padding
            val buttonWidth = (maxWidth - (items.size - 1) * 8f) / items.size - 48f
            // With 360dp and two items the width is (360 − 8) / 2 − 48 = 128dp; only this 0.85
            // result decides between the column and the shared content.
            val fits = buttonPairFit(items, style, measurer, density, buttonWidth, 0.85f)
            if (!fits) {
                composer.startReplaceGroup(-247476489)
                val policy = columnMeasurePolicy(
                    Arrangement.spacedBy(8.dp, Alignment.Top),
                    Alignment.Start,
                    composer,
                    6,
                )
                val hashCode = composer.compositeKeyHashCode.hashCode()
                val map = composer.currentCompositionLocalScope()
                val modifier = composer.materializeModifier(Modifier)
                // A new LayoutNode is created while inserting; on recomposition the existing node
                // is reused.
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(LayoutNode.Constructor)
                } else {
                    composer.useNode()
                }
                // Each set_impl writes its value into the node only when inserting or when the
                // value differs from the stored one.
                Updater.set_impl(composer, policy, ComposeUiNode.SetMeasurePolicy)
                Updater.set_impl(composer, map, ComposeUiNode.SetResolvedCompositionLocals)
                Updater.set_impl(composer, hashCode, ComposeUiNode.SetCompositeKeyHash)
                Updater.reconcile_impl(composer)
                Updater.set_impl(composer, modifier, ComposeUiNode.SetModifier)
                composer.startReplaceGroup(35907938)
                for (index in items.indices) {
                    // FillWholeMaxWidth makes every stacked button span the column.
                    content.invoke(index, FillWholeMaxWidth, composer, 48)
                }
                // These close, in order, the loop group, the layout node and the outer replace
                // group.
                composer.end(false)
                composer.end(true)
                composer.end(false)
            } else {
                composer.startReplaceGroup(-247712802)
                // The full-size check runs again on each recomposition of this branch.
                CompositionLocalProvider(
                    LocalLabelsShrink provides
                        !buttonPairFit(
                            items,
                            style,
                            measurer,
                            density,
                            buttonWidth,
                            1f,
                        ),
                    rememberComposableLambda(
                        -1919129964,
                        TipCardLambda(items, content, 7),
                        composer,
                    ),
                    composer,
                    56,
                )
                composer.end(false)
            }
        } else {
            // Nothing changed, so the previous output is kept.
            composer.skipToGroupEnd()
        }
    }
}

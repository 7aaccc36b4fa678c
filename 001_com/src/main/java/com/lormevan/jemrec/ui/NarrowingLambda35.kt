/*
 * Bundles four callbacks in one Function2, and classId picks on each invoke which call is made
 * with the captured object and flag. Ids 0 to 2 hand the first argument as a GapComposer to a
 * composable, and any other id draws on the DrawScope argument. Each case casts $colors to its own
 * type, so the id and the object must match.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.text.DefaultCursorHandle
import androidx.compose.foundation.text.SelectionToolbarAndHandles
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Shared body of several captured lambdas; [classId] selects which one [invoke] runs. */
class NarrowingLambda35 private constructor(
    @JvmField val classId: Byte,
    @JvmField val `$colors`: Any?,
    @JvmField val `$enabled`: Boolean
) : kotlin.jvm.functions.Function2<Any?, Any?, kotlin.Unit> {

    constructor(colors: SliderColors, enabled: Boolean) : this(3, colors, enabled)

    /**
     * The changed value is dropped and defaults shrinks to a flag, so defaults 2 comes back as 1
     * in case 1.
     */
    constructor(modifier: Modifier, changed: Int, defaults: Int) : this(1, modifier, defaults != 0)

    /**
     * This is the only constructor that can set ids 0 and 2, and it does not keep changed.
     */
    constructor(target: Any?, enabled: Boolean, changed: Int, classId: Byte) : this(classId, target, enabled)

    override fun invoke(p0: Any?, p1: Any?): kotlin.Unit = when (classId.toInt()) {
        0 -> NarrowingPanel(
            `$colors` as ListNarrowing,
            `$enabled`,
            p0 as GapComposer,
            Updater.updateChangedFlags(1)
        )

        1 -> DefaultCursorHandle(
            `$colors` as Modifier,
            p0 as GapComposer,
            Updater.updateChangedFlags(1),
            if (`$enabled`) 1 else 0
        )

        2 -> SelectionToolbarAndHandles(
            `$colors` as TextFieldSelectionManager,
            `$enabled`,
            p0 as GapComposer,
            Updater.updateChangedFlags(1)
        )

        else -> {
            p0 as DrawScope
            val circleOffset = p1 as Offset
            // The radius is half the track stop indicator size in pixels, centred on the Offset
            // passed as the second argument.
            p0.drawCircle(
                (`$colors` as SliderColors).trackColor(`$enabled`, true),
                with(p0) { SliderDefaults.TrackStopIndicatorSize.toPx() } / 2f,
                circleOffset
            )
        }
    }
}

/*
 * Supplies the content of several header composables through one lambda class, chosen by a byte
 * tag given at construction. Each call dispatches on that tag and draws a tinted icon or delegates
 * to another composable, passing the stored Long along. The two path-built icons are made lazily
 * on first use and kept in static fields, so later recompositions reuse the same ImageVector. The
 * icon branches run only when the composer agrees the group must execute; otherwise they skip to
 * the group end.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.size_3ABfNKs
import androidx.compose.material3.Icon_ww6aTOc_2
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.unit.dp
import androidx.room.util.CursorUtil
import androidx.work.Operation
import kotlin.math.share

/**
 * Shared composable lambda for the header parts; [classId] selects which content is drawn,
 * [value] is the tint color or the argument passed on to the nested composable.
 */
@Suppress(
    "INVISIBLE_MEMBER",
    "INVISIBLE_REFERENCE",
    "UNCHECKED_CAST",
)
/**
 * Implements Function2 so the composer and changed flags arrive as the two invoke arguments, while
 * value and classId stay fixed for the instance's lifetime.
 */
class HeaderPartsLambda9(
    private val value: Long,
    private val classId: Byte,
) : Function2<GapComposer, Int, Unit> {

    /**
     * Accepts a flags argument but discards it, so an instance built here behaves exactly like one
     * built with only value and classId.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(value: Long, flags: Int, classId: Byte) : this(value, classId)

    /**
     * Reads only classId to pick a branch; the changed bits feed the skip check in the icon
     * branches, and the delegating branches replace them with fresh flags.
     */
    override operator fun invoke(composer: GapComposer, changed: Int) {
        // The byte is widened to Int before matching, so negative tags fall through to the else
        // branch along with any tag above 3.
        when (classId.toInt()) {
            0 -> {
                // Passes the lowest bit of changed and whether its two low bits differ from 2; for
                // changed = 2 the second argument is false, and for changed = 3 it is true.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // A null field means the vector has not been built yet in this process; once
                    // stored, the builder code below does not run again.
                    var vector = CursorUtil._settings
                    if (vector == null) {
                        val builder = ImageVector.Builder(
                            name = "Filled.Settings",
                            defaultWidth = 24f.dp,
                            defaultHeight = 24f.dp,
                            viewportWidth = 24f,
                            viewportHeight = 24f,
                            autoMirror = false,
                        )
                        val color = SolidColor(Color.Black)
                        // The path is recorded through calls on this object, and its block is then
                        // handed to the builder as the list of path nodes.
                        val result = DrawResult(20.toByte())
                        result.moveTo(19.14f, 12.94f)
                        result.curveToRelative(0.04f, -0.3f, 0.06f, -0.61f, 0.06f, -0.94f)
                        result.curveToRelative(0.0f, -0.32f, -0.02f, -0.64f, -0.07f, -0.94f)
                        result.lineToRelative(2.03f, -1.58f)
                        result.curveToRelative(0.18f, -0.14f, 0.23f, -0.41f, 0.12f, -0.61f)
                        result.lineToRelative(-1.92f, -3.32f)
                        result.curveToRelative(-0.12f, -0.22f, -0.37f, -0.29f, -0.59f, -0.22f)
                        result.lineToRelative(-2.39f, 0.96f)
                        result.curveToRelative(-0.5f, -0.38f, -1.03f, -0.7f, -1.62f, -0.94f)
                        result.lineTo(14.4f, 2.81f)
                        result.curveToRelative(-0.04f, -0.24f, -0.24f, -0.41f, -0.48f, -0.41f)
                        result.horizontalLineToRelative(-3.84f)
                        result.curveToRelative(-0.24f, 0.0f, -0.43f, 0.17f, -0.47f, 0.41f)
                        result.lineTo(9.25f, 5.35f)
                        result.curveTo(8.66f, 5.59f, 8.12f, 5.92f, 7.63f, 6.29f)
                        result.lineTo(5.24f, 5.33f)
                        result.curveToRelative(-0.22f, -0.08f, -0.47f, 0.0f, -0.59f, 0.22f)
                        result.lineTo(2.74f, 8.87f)
                        result.curveTo(2.62f, 9.08f, 2.66f, 9.34f, 2.86f, 9.48f)
                        result.lineToRelative(2.03f, 1.58f)
                        result.curveTo(4.84f, 11.36f, 4.8f, 11.69f, 4.8f, 12.0f)
                        result.reflectiveCurveToRelative(0.02f, 0.64f, 0.07f, 0.94f)
                        result.lineToRelative(-2.03f, 1.58f)
                        result.curveToRelative(-0.18f, 0.14f, -0.23f, 0.41f, -0.12f, 0.61f)
                        result.lineToRelative(1.92f, 3.32f)
                        result.curveToRelative(0.12f, 0.22f, 0.37f, 0.29f, 0.59f, 0.22f)
                        result.lineToRelative(2.39f, -0.96f)
                        result.curveToRelative(0.5f, 0.38f, 1.03f, 0.7f, 1.62f, 0.94f)
                        result.lineToRelative(0.36f, 2.54f)
                        result.curveToRelative(0.05f, 0.24f, 0.24f, 0.41f, 0.48f, 0.41f)
                        result.horizontalLineToRelative(3.84f)
                        result.curveToRelative(0.24f, 0.0f, 0.44f, -0.17f, 0.47f, -0.41f)
                        result.lineToRelative(0.36f, -2.54f)
                        result.curveToRelative(0.59f, -0.24f, 1.13f, -0.56f, 1.62f, -0.94f)
                        result.lineToRelative(2.39f, 0.96f)
                        result.curveToRelative(0.22f, 0.08f, 0.47f, 0.0f, 0.59f, -0.22f)
                        result.lineToRelative(1.92f, -3.32f)
                        result.curveToRelative(0.12f, -0.22f, 0.07f, -0.47f, -0.12f, -0.61f)
                        result.lineTo(19.14f, 12.94f)
                        result.close()
                        result.moveTo(12.0f, 15.6f)
                        result.curveToRelative(-1.98f, 0.0f, -3.6f, -1.62f, -3.6f, -3.6f)
                        result.reflectiveCurveToRelative(1.62f, -3.6f, 3.6f, -3.6f)
                        result.reflectiveCurveToRelative(3.6f, 1.62f, 3.6f, 3.6f)
                        result.reflectiveCurveTo(13.98f, 15.6f, 12.0f, 15.6f)
                        result.close()
                        // The cast requires block to really be an ArrayList of PathNode; any other
                        // runtime type would throw ClassCastException here.
                        builder.addPath(pathData = result.block as ArrayList<PathNode>, fill = color)
                        vector = builder.build()
                        // Stores the built vector so the null check above succeeds on every later
                        // invocation.
                        CursorUtil._settings = vector
                    }
                    // The stored value is passed in the position of the tint, with the vector and
                    // a fixed content description.
                    Icon_ww6aTOc_2(vector, "Settings", null, value, composer, 48, 4)
                } else {
                    // Leaves the previously emitted content of this group in place instead of
                    // redrawing it.
                    composer.skipToGroupEnd()
                }
            }
            1 -> {
                // Ignores the incoming changed bits and forwards value with freshly computed
                // flags, with no skip check in this branch.
                TakeTimer(value, composer, Updater.updateChangedFlags(1))
            }
            2 -> {
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // Uses the same lazy pattern as the settings icon, but stores its result in a
                    // separate static field.
                    var vector = Operation.State._keyboardArrowUp
                    if (vector == null) {
                        val builder = ImageVector.Builder(
                            name = "Filled.KeyboardArrowUp",
                            defaultWidth = 24f.dp,
                            defaultHeight = 24f.dp,
                            viewportWidth = 24f,
                            viewportHeight = 24f,
                            autoMirror = false,
                        )
                        val color = SolidColor(Color.Black)
                        // The capacity of 32 is only an initial size; the seven nodes added below
                        // fit well within it.
                        val list = ArrayList<PathNode>(32)
                        list.add(PathNode.MoveTo(7.41f, 15.41f))
                        list.add(PathNode.LineTo(12.0f, 10.83f))
                        list.add(PathNode.RelativeLineTo(4.59f, 4.58f))
                        list.add(PathNode.LineTo(18.0f, 14.0f))
                        list.add(PathNode.RelativeLineTo(-6.0f, -6.0f))
                        list.add(PathNode.RelativeLineTo(-6.0f, 6.0f))
                        list.add(PathNode.Close)
                        builder.addPath(pathData = list, fill = color)
                        vector = builder.build()
                        Operation.State._keyboardArrowUp = vector
                    }
                    // Draws the cached or newly built arrow with value as tint, using the same
                    // trailing arguments as the settings branch.
                    Icon_ww6aTOc_2(vector, "Collapse player", null, value, composer, 48, 4)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            3 -> {
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // Draws the share vector as is, with no lazy building here, and limits it to
                    // 20 dp through the size modifier.
                    Icon_ww6aTOc_2(
                        share,
                        "Share",
                        size_3ABfNKs(Modifier, 20f),
                        value,
                        composer,
                        432,
                        0,
                    )
                } else {
                    // Skips recomposition of the share icon when the composer reports nothing to
                    // execute.
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                // Handles every tag not matched above by forwarding value to the status dot with
                // fresh flags, again with no skip check.
                StatusDot_ek8zF_U(value, composer, Updater.updateChangedFlags(1))
            }
        }
    }
}

/*
 * Holds the bodies of many small lambdas behind one Function3 and picks one by the byte `$id`
 * given at construction. Id 0 is a layout measure block: when the incoming width is bounded, it
 * widens the child by a 16dp inset on each side and places it back by one inset. Id 12 emits a
 * padded row holding a progress spinner and a "Checking..." label. Every other id emits one button
 * label. The three untyped arguments are cast inside each branch, so each id needs its own
 * argument shape.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FillWholeMaxWidth
import androidx.compose.foundation.layout.padding_3ABfNKs
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.material3.CircularProgressIndicator_4lLiAd8
import androidx.compose.material3.LocalTypography
import androidx.compose.material3.Text_Nvy7gAk
import androidx.compose.material3.Typography
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.platform.`ViewCompositionStrategy$DisposeOnDetachedFromWindowOrReleasedFromPool$$ExternalSyntheticLambda0`
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/** Lambda bodies of the settings list, picked by `$id`. */
public class SettingsListLambda1(private val `$id`: Byte) : Function3<Any?, Any?, Any?, Any?> {
  /**
   * For id 0, p0, p1 and p2 must be the MeasureScope, Measurable and Constraints. For every other
   * id, p0 is ignored, p1 must be the composer and p2 the changed-flags Int. Arguments of the
   * wrong type fail with ClassCastException at the cast.
   */
  public override fun invoke(p0: Any?, p1: Any?, p2: Any?): Any? {
    // `$id` is a Byte, so toInt yields values from -128 to 127. Only ids 0 to 27 have their own
    // branch, and any other value, negative ones included, reaches the else branch.
    when (`$id`.toInt()) {
      0 -> {
        val scope = p0 as MeasureScope
        val measurable = p1 as Measurable
        val constraints = p2 as Constraints
        // No alignment lines are reported for either path, so both layout calls share this one
        // empty map.
        val map: Map<AlignmentLine, Int> = emptyMap()
        val result: MeasureResult
        // Adding the extra width to an unbounded maximum would push it past Constraints.Infinity.
        // So an unbounded width skips the inset and measures the child with the constraints
        // unchanged.
        if (!constraints.hasBoundedWidth) {
          val placeable = measurable.measure(constraints)
          // On this path the reported size is exactly the child's own measured size, and placement
          // is handed to SettingsListLambda9 with the placeable and id 0.
          result = scope.layout(placeable.width, placeable.height, map, SettingsListLambda9(placeable, 0))
        } else {
          // Measure the child wider by a 16dp inset on each side, report it without that extra width
          // and place it shifted left by one inset, so it spans the parent's horizontal padding.
          val inset = with(scope) { 16.dp.roundToPx() }
          // Worked example at density 2.0: 16.dp rounds to 32 px, so extra is 64. A maxWidth of
          // 300 becomes 364 for the child, and a child that fills it reports 364 - 64 = 300 back
          // to the parent.
          val extra = inset * 2
          // The minimum is raised by the same amount as the maximum. A child forced to the
          // parent's full width therefore still ends up a full 2 * inset wider and covers both
          // padding strips.
          val placeable = measurable.measure(
            constraints.copy(minWidth = constraints.minWidth + extra, maxWidth = constraints.maxWidth + extra)
          )
          // SettingsListLambda10 with id 0 places the child at x = -inset, y = 0. With the 32 px
          // inset above, the 364 px child starts 32 px left of this 300 px box and overhangs it by
          // 32 px on each side.
          result = scope.layout(placeable.width - extra, placeable.height, map, SettingsListLambda10(placeable, inset, 0))
        }
        return result
      }
      1 -> {
        val composer = p1 as GapComposer
        val changed = p2 as Int
        // shouldExecute gets bit 0 of the flags and whether bits 0 and 4 differ from "bit 4 only".
        // For example, changed = 16 gives 0 and false, while changed = 17 gives 1 and true. When
        // it returns false, the body is skipped rather than re-emitted.
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          // Only the label string and the composer vary between the plain text branches. Every
          // other argument to Text_Nvy7gAk is the same fixed value in each of them.
          Text_Nvy7gAk("Cancel", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142)
        } else {
          // Skipping jumps the composer past this lambda's group, so the label emitted in an
          // earlier composition stays in place unchanged.
          composer.skipToGroupEnd()
        }
        return Unit
      }
      2 -> {
        val composer = p1 as GapComposer
        val changed = p2 as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          // "Allow" is produced by ids 2, 6, 8 and 13 as separate branches. Changing the text here
          // affects only callers built with id 2.
          Text_Nvy7gAk("Allow", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142)
        } else {
          composer.skipToGroupEnd()
        }
        return Unit
      }
      3 -> {
        val composer = p1 as GapComposer
        val changed = p2 as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          Text_Nvy7gAk("Change", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142)
        } else {
          composer.skipToGroupEnd()
        }
        return Unit
      }
      4 -> {
        val composer = p1 as GapComposer
        val changed = p2 as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          Text_Nvy7gAk("Use default", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142)
        } else {
          composer.skipToGroupEnd()
        }
        return Unit
      }
      5 -> {
        val composer = p1 as GapComposer
        val changed = p2 as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          Text_Nvy7gAk("Cancel", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142)
        } else {
          composer.skipToGroupEnd()
        }
        return Unit
      }
      6 -> {
        val composer = p1 as GapComposer
        val changed = p2 as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          Text_Nvy7gAk("Allow", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142)
        } else {
          composer.skipToGroupEnd()
        }
        return Unit
      }
      7 -> {
        val composer = p1 as GapComposer
        val changed = p2 as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          Text_Nvy7gAk("Choose the folder", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142)
        } else {
          composer.skipToGroupEnd()
        }
        return Unit
      }
      8 -> {
        val composer = p1 as GapComposer
        val changed = p2 as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          Text_Nvy7gAk("Allow", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142)
        } else {
          composer.skipToGroupEnd()
        }
        return Unit
      }
      9 -> {
        val composer = p1 as GapComposer
        val changed = p2 as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          // Ids 9 and 10 pass their text to ButtonLabel instead of calling Text_Nvy7gAk directly.
          ButtonLabel("Self-test", composer, 6)
        } else {
          composer.skipToGroupEnd()
        }
        return Unit
      }
      10 -> {
        val composer = p1 as GapComposer
        val changed = p2 as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          ButtonLabel("Start recorder", composer, 6)
        } else {
          composer.skipToGroupEnd()
        }
        return Unit
      }
      11 -> {
        val composer = p1 as GapComposer
        val changed = p2 as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          Text_Nvy7gAk("Cancel", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142)
        } else {
          composer.skipToGroupEnd()
        }
        return Unit
      }
      12 -> {
        val composer = p1 as GapComposer
        val changed = p2 as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          // Padded full-width row: spinner and "Checking..." label, 12dp apart, vertically centred.
          val modifier = Modifier.padding_3ABfNKs(16.0f).then(FillWholeMaxWidth)
          val policy = rowMeasurePolicy(
            Arrangement.SpacedAligned(
              12.0f,
              `ViewCompositionStrategy$DisposeOnDetachedFromWindowOrReleasedFromPool$$ExternalSyntheticLambda0`(3.toByte()),
            ),
            Alignment.CenterVertically,
            composer,
            54,
          )
          // The key hash, the current composition locals and the materialized modifier are
          // gathered before the node group opens. They are written into that node below.
          val hashCode = composer.compositeKeyHashCode.hashCode()
          val map = composer.currentCompositionLocalScope()
          val materializedModifier = AbsoluteAlignment.materializeModifier(composer, modifier)
          // This group stays open until composer.end(true) further down. The spinner and label
          // emitted in between become children of this row node.
          composer.startReusableNode()
          // The LayoutNode is constructed only while the composer is inserting, meaning the first
          // time this content is composed. On recomposition, the existing node is reused and only
          // its properties are updated.
          if (composer.inserting) {
            composer.createNode(LayoutNode.Constructor)
          } else {
            composer.useNode()
          }
          // The measure policy, the locals and the key hash are written before reconcile_impl, and
          // the modifier after it.
          Updater.set_impl(composer, policy, ComposeUiNode.SetMeasurePolicy)
          Updater.set_impl(composer, map, ComposeUiNode.SetResolvedCompositionLocals)
          Updater.set_impl(composer, hashCode, ComposeUiNode.SetCompositeKeyHash)
          Updater.reconcile_impl(composer)
          Updater.set_impl(composer, materializedModifier, ComposeUiNode.SetModifier)
          // Children are emitted in order, so the spinner is laid out before the label in the row.
          CircularProgressIndicator_4lLiAd8(null, 0L, 0.0f, 0L, 0, 0.0f, composer, 0, 63)
          // Only this label reads a style, taking bodyMedium from LocalTypography through
          // composer.consume. It also passes a different final constant from the plain labels.
          Text_Nvy7gAk(
            "Checking...", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0,
            (composer.consume(LocalTypography) as Typography).bodyMedium, composer, 6, 0, 131070,
          )
          // Closes the node group opened by startReusableNode, which ends the row's children.
          composer.end(true)
        } else {
          composer.skipToGroupEnd()
        }
        return Unit
      }
      13 -> {
        val composer = p1 as GapComposer
        val changed = p2 as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          Text_Nvy7gAk("Allow", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142)
        } else {
          composer.skipToGroupEnd()
        }
        return Unit
      }
      14 -> {
        val composer = p1 as GapComposer
        val changed = p2 as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          // Each remaining id emits one fixed label and has no other behaviour.
          Text_Nvy7gAk("About phone", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142)
        } else {
          composer.skipToGroupEnd()
        }
        return Unit
      }
      15 -> {
        val composer = p1 as GapComposer
        val changed = p2 as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          Text_Nvy7gAk("They are on already", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142)
        } else {
          composer.skipToGroupEnd()
        }
        return Unit
      }
      16 -> {
        val composer = p1 as GapComposer
        val changed = p2 as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          Text_Nvy7gAk("Turn on notifications", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142)
        } else {
          composer.skipToGroupEnd()
        }
        return Unit
      }
      17 -> {
        val composer = p1 as GapComposer
        val changed = p2 as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          Text_Nvy7gAk("Open settings", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142)
        } else {
          composer.skipToGroupEnd()
        }
        return Unit
      }
      18 -> {
        val composer = p1 as GapComposer
        val changed = p2 as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          Text_Nvy7gAk("Show the code field again", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142)
        } else {
          composer.skipToGroupEnd()
        }
        return Unit
      }
      19 -> {
        val composer = p1 as GapComposer
        val changed = p2 as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          Text_Nvy7gAk("Open settings", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142)
        } else {
          composer.skipToGroupEnd()
        }
        return Unit
      }
      20 -> {
        val composer = p1 as GapComposer
        val changed = p2 as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          // Ids 20 and 21 emit the same "Try again" text from separate branches.
          Text_Nvy7gAk("Try again", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142)
        } else {
          composer.skipToGroupEnd()
        }
        return Unit
      }
      21 -> {
        val composer = p1 as GapComposer
        val changed = p2 as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          Text_Nvy7gAk("Try again", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142)
        } else {
          composer.skipToGroupEnd()
        }
        return Unit
      }
      22 -> {
        val composer = p1 as GapComposer
        val changed = p2 as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          Text_Nvy7gAk("Restore all", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142)
        } else {
          composer.skipToGroupEnd()
        }
        return Unit
      }
      23 -> {
        val composer = p1 as GapComposer
        val changed = p2 as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          // Ids 22 to 25 are bulk and single variants of the restore and permanent-delete labels,
          // with ids 23 and 25 as the delete ones.
          Text_Nvy7gAk("Delete all for good", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142)
        } else {
          composer.skipToGroupEnd()
        }
        return Unit
      }
      24 -> {
        val composer = p1 as GapComposer
        val changed = p2 as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          Text_Nvy7gAk("Restore", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142)
        } else {
          composer.skipToGroupEnd()
        }
        return Unit
      }
      25 -> {
        val composer = p1 as GapComposer
        val changed = p2 as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          Text_Nvy7gAk("Delete for good", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142)
        } else {
          composer.skipToGroupEnd()
        }
        return Unit
      }
      26 -> {
        val composer = p1 as GapComposer
        val changed = p2 as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          Text_Nvy7gAk("Cancel", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142)
        } else {
          composer.skipToGroupEnd()
        }
        return Unit
      }
      27 -> {
        val composer = p1 as GapComposer
        val changed = p2 as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          // Id 27 is the last id with its own branch.
          Text_Nvy7gAk("Turn off", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142)
        } else {
          composer.skipToGroupEnd()
        }
        return Unit
      }
      else -> {
        // The fallback shows "Cancel", the same text as ids 1, 5, 11 and 26.
        val composer = p1 as GapComposer
        val changed = p2 as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          Text_Nvy7gAk("Cancel", null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142)
        } else {
          composer.skipToGroupEnd()
        }
        return Unit
      }
    }
  }
}

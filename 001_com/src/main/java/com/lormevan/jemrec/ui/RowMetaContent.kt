/*
 * Builds the small meta items for one recording in order: an optional direction arrow, a phone
 * icon for calls, a 16 dp image, a message icon, trailing text, and a dot-prefixed description
 * when there is no image. Each optional item sits in its own replace group with a distinct key,
 * and the absent case opens and closes an empty group, so the sequence of groups keeps the same
 * shape whichever items are present. Both text items carry a GivesWay layout id. The whole row is
 * skipped when shouldExecute declines.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.GapComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.AndroidImageBitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.tracing.Trace

/**
 * bitmapDescription serves twice: as the image's content description when bitmap is set, and as
 * visible text when it is not.
 */
class RowMetaContent(
    val direction: Boolean?,
    val directionLabel: String?,
    val directionTint: Color,
    val isCall: Boolean,
    val iconTint: Color,
    val bitmap: AndroidImageBitmap?,
    val bitmapDescription: String?,
    val hasMessage: Boolean,
    val trailingText: String?,
    val textStyle: TextStyle,
) : Function2<GapComposer, Int, Unit> {
    override fun invoke(
        composer: GapComposer,
        changed: Int,
    ) {
        if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
            // A null direction draws no arrow; a non-null direction draws one, labelled only when
            // directionLabel is present.
            if (direction !=
              null
            ) {
                composer.startReplaceGroup(1389886384)
                // The labelled and unlabelled arrows sit in different groups and pass different
                // leading arguments, 0 and 0 against 0 and 4.
                if (directionLabel != null) {
                    composer.startReplaceGroup(1389920112)
                    DirectionArrow(0, 0, directionTint, composer, directionLabel, direction)
                    composer.endReplaceGroup()
                } else {
                    composer.startReplaceGroup(1390024458)
                    DirectionArrow(0, 4, directionTint, composer, null, direction)
                    composer.endReplaceGroup()
                }
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(1390105492)
                composer.endReplaceGroup()
            }
            // The call icon is 14 dp, smaller than the 16 dp image and message icons.
            if (isCall) {
                composer.startReplaceGroup(1390142444)
                Icon(Trace.getCall(), "Phone call", Modifier.size(14.dp), iconTint, composer, 432, 0)
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(1390252308)
                composer.endReplaceGroup()
            }
            // Both branches open a group that the single endReplaceGroup below closes, so each
            // branch must keep exactly one start before it or the groups no longer pair up.
            if (bitmap != null) {
                composer.startReplaceGroup(1568868539)
                Image(bitmap, bitmapDescription, Modifier.size(16.dp), composer, 384, 248)
            } else {
                composer.startReplaceGroup(1390358452)
            }
            composer.endReplaceGroup()
            // The message icon uses the same iconTint as the call icon and the text items.
            if (hasMessage) {
                composer.startReplaceGroup(1390397109)
                Icon(messageIcon, "Message", Modifier.size(16.dp), iconTint, composer, 438, 0)
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(1390498324)
                composer.endReplaceGroup()
            }
            // trailingText is shown in iconTint with the given text style; a null value emits only
            // an empty group.
            if (trailingText != null) {
                composer.startReplaceGroup(1390546715)
                Text(
                  trailingText,
                  Modifier.layoutId(GivesWay(3, 6)),
                  iconTint,
                  null,
                  0L,
                  null,
                  null,
                  0L,
                  null,
                  0L,
                  2,
                  false,
                  1,
                  0,
                  textStyle,
                  composer,
                  0,
                  24960,
                  110584,
                )
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(1390795924)
                composer.endReplaceGroup()
            }
            // The description becomes visible text only when there is no bitmap to carry it; for
            // example, a null bitmap with description "Home" shows "· Home", while a set bitmap
            // uses "Home" only as its content description and no text appears.
            if (bitmapDescription != null && bitmap == null) {
                composer.startReplaceGroup(1390888614)
                Text(
                  "\u00B7 " + bitmapDescription,
                  Modifier.layoutId(GivesWay(1, 2)),
                  iconTint,
                  null,
                  0L,
                  null,
                  null,
                  0L,
                  null,
                  0L,
                  2,
                  false,
                  1,
                  0,
                  textStyle,
                  composer,
                  0,
                  24960,
                  110584,
                )
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(1391158004)
                composer.endReplaceGroup()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}

/*
 * Lays out a recording's meta line from left to right: an optional direction arrow, a call icon,
 * an avatar image, a message icon, the primary text and a trailing meta text, each shown only when
 * its value or flag is set. Every optional part sits in a replace group with its own key. An
 * absent part still opens and closes an empty group, so each position always holds exactly one
 * group. metaText plays two roles: it is the avatar's description when a bitmap exists and visible
 * text otherwise.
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
import androidx.core.os.call

class RowMetaLineComposable constructor(
    private val arrowDirection: Boolean?,
    private val arrowLabel: String?,
    private val arrowTint: Color,
    private val showCall: Boolean,
    private val callTint: Color,
    private val avatar: AndroidImageBitmap?,
    private val metaText: String?,
    private val showMessage: Boolean,
    private val primaryText: String?,
    private val textStyle: TextStyle,
) : (GapComposer, Int) -> Unit {

    override fun invoke(composer: GapComposer, intValue: Int) {
        // When shouldExecute returns false, the rest of the group is skipped and none of the parts
        // below are touched.
        if (!composer.shouldExecute(intValue and 1, intValue and 3 != 2)) {
            composer.skipToGroupEnd()
        } else {
            val direction = arrowDirection
            if (direction != null) {
                // The outer group wraps both arrow variants, so the choice between label and no
                // label is nested one level inside the arrow's presence.
                composer.startReplaceGroup(1389886384)
                val label = arrowLabel
                if (label != null) {
                    composer.startReplaceGroup(1389920112)
                    DirectionArrow(
                        0,
                        0,
                        arrowTint,
                        composer,
                        label,
                        direction
                    )
                    composer.end(false)
                } else {
                    composer.startReplaceGroup(1390024458)
                    // Without a label, DirectionArrow gets 4 instead of 0 as its second number and
                    // null for the label.
                    DirectionArrow(
                        0,
                        4,
                        arrowTint,
                        composer,
                        null,
                        direction
                    )
                    composer.end(false)
                }
                composer.end(false)
            } else {
                // An empty group with its own key stands in for the missing arrow.
                composer.startReplaceGroup(1390105492)
                composer.end(false)
            }
            if (showCall) {
                composer.startReplaceGroup(1390142444)
                Icon(
                    call,
                    "Phone call",
                    Modifier.size(14f.dp),
                    callTint,
                    composer,
                    432,
                    0
                )
                composer.end(false)
            } else {
                composer.startReplaceGroup(1390252308)
                composer.end(false)
            }
            // Both are read before branching because text is used twice: as the image's
            // description here and as the trailing text below.
            val bitmap = avatar
            val text = metaText
            if (bitmap != null) {
                // The image branch and the empty branch each open a group, and the single end
                // after the if closes it, so exactly one group opens and closes here.
                composer.startReplaceGroup(1568868539)
                Image(
                    bitmap,
                    text,
                    Modifier.size(16f.dp),
                    composer,
                    384,
                    248
                )
            } else {
                composer.startReplaceGroup(1390358452)
            }
            composer.end(false)
            if (showMessage) {
                composer.startReplaceGroup(1390397109)
                // The message icon reuses callTint; arrowTint is used only by the arrow.
                Icon(
                    messageIcon,
                    "Message",
                    Modifier.size(16f.dp),
                    callTint,
                    composer,
                    438,
                    0
                )
                composer.end(false)
            } else {
                composer.startReplaceGroup(1390498324)
                composer.end(false)
            }
            val text1 = primaryText
            val style = textStyle
            if (text1 != null) {
                composer.startReplaceGroup(1390546715)
                // The primary and meta texts share callTint and textStyle and differ in their
                // GivesWay layout ids, (3, 6) and (1, 2).
                Text(
                    text1,
                    Modifier.layoutId(GivesWay(3, 6)),
                    callTint,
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
                    style,
                    composer,
                    0,
                    24960,
                    110584
                )
                composer.end(false)
            } else {
                composer.startReplaceGroup(1390795924)
                composer.end(false)
            }
            // The meta text is shown only when no avatar used it as a description. For example,
            // metaText "Mobile" with avatar null shows "· Mobile", while with an avatar nothing is
            // shown here.
            if (text != null && bitmap == null) {
                composer.startReplaceGroup(1390888614)
                Text(
                    "· $text",
                    Modifier.layoutId(GivesWay(1, 2)),
                    callTint,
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
                    style,
                    composer,
                    0,
                    24960,
                    110584
                )
                composer.end(false)
            } else {
                composer.startReplaceGroup(1391158004)
                composer.end(false)
            }
        }
    }
}

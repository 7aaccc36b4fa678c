/*
 * Packs three different composable calls into one class, chosen by classId: a name line, a text
 * selection handle or a subcompose layout. Each public constructor fixes classId and stores its
 * arguments in the shared untyped first and second slots plus one Boolean. invoke then casts them
 * back to the types that constructor took.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.ResolvedTextDirection
import androidx.compose.ui.unit.Constraints
import androidx.room.util.TableInfoKt

/**
 * Private, so only the three constructors below can set classId, which keeps every cast in invoke
 * matched to the types actually stored.
 */
class RowTextComposable private constructor(
    private val classId: Byte,
    private val first: Any,
    private val flag: Boolean,
    private val second: Any,
    private val changed: Int,
) : (GapComposer, Int) -> Unit {

    constructor(
        text: String,
        showing: Boolean,
        style: TextStyle,
        changed: Int,
    ) : this(
        classId = 0,
        first = text,
        flag = showing,
        second = style,
        changed = changed,
    )

    /**
     * Here first holds the direction and flag holds the start-handle Boolean, the reverse of the
     * parameter order; invoke restores the order for the call.
     */
    constructor(
        isStartHandle: Boolean,
        direction: ResolvedTextDirection,
        manager: TextFieldSelectionManager,
        changed: Int,
    ) : this(
        classId = 1,
        first = direction,
        flag = isStartHandle,
        second = manager,
        changed = changed,
    )

    // The default mask here is only ever 0 or 1, so it is kept in [flag].
    constructor(
        modifier: Modifier,
        measurePolicy: Function2<SubcomposeMeasureScope, Constraints, MeasureResult>,
        changed: Int,
        defaults: Int,
    ) : this(
        classId = 2,
        first = modifier,
        flag = defaults != 0,
        second = measurePolicy,
        changed = changed,
    )

    /**
     * In every branch the low bit of the stored changed value is set before updating, and intValue
     * is not read.
     */
    override fun invoke(composer: GapComposer, intValue: Int) {
        val changed1 = changed
        when (classId.toInt()) {
            0 -> {
                NameLine(
                    first as String,
                    flag,
                    second as TextStyle,
                    composer,
                    Updater.updateChangedFlags(changed1 or 0x1)
                )
            }
            1 -> {
                TableInfoKt.TextFieldSelectionHandle(
                    flag,
                    first as ResolvedTextDirection,
                    second as TextFieldSelectionManager,
                    composer,
                    Updater.updateChangedFlags(changed1 or 0x1)
                )
            }
            else -> {
                // The default mask is rebuilt from flag as 1 or 0, so defaults of 0 come back as
                // 0.
                SubcomposeLayout(
                    first as Modifier,
                    second as Function2<SubcomposeMeasureScope, Constraints, MeasureResult>,
                    composer,
                    Updater.updateChangedFlags(changed1 or 0x1),
                    if (flag) 1 else 0
                )
            }
        }
    }
}

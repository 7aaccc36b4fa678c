/*
 * Holds two composable calls behind one Function2, where the constructor used sets classId and
 * fills the shared fields that invoke casts back per case. Case 0 reads them as titles, a checked
 * set and a change callback, and the other case reuses them for an icon, its description and a
 * click callback. Only the first argument is used, as the GapComposer.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.graphics.vector.ImageVector

/** Shared body of two captured lambdas; [classId] selects which one [invoke] runs. */
class NarrowingLambda4 private constructor(
    @JvmField val classId: Byte,
    @JvmField val `$titles`: Any?,
    @JvmField val `$checked`: Any?,
    @JvmField val `$onChange`: kotlin.Function<*>,
    @JvmField val `$enabled`: Boolean,
    @JvmField val `$$changed`: Short
) : kotlin.jvm.functions.Function2<Any?, Any?, kotlin.Unit> {

    /**
     * changed is cut to a Short, so only its low 16 bits survive: 0x10006 becomes 6.
     */
    constructor(
        titles: List<*>,
        checked: Set<*>,
        enabled: Boolean,
        onChange: kotlin.jvm.functions.Function1<*, *>,
        changed: Int
    ) : this(0, titles, checked, onChange, enabled, changed.toShort())

    constructor(
        enabled: Boolean,
        imageVector: ImageVector,
        contentDescription: String,
        onClick: kotlin.jvm.functions.Function0<*>,
        changed: Int
    ) : this(1, imageVector, contentDescription, onClick, enabled, changed.toShort())

    override fun invoke(p0: Any?, p1: Any?): kotlin.Unit = when (classId.toInt()) {
        // The lowest bit is set on the stored mask before use, so a stored 6 is passed on as 7.
        0 -> ListChipRow(
            `$titles` as List<String>,
            `$checked` as Set<String?>,
            `$enabled`,
            `$onChange` as kotlin.jvm.functions.Function1<String?, kotlin.Unit>,
            p0 as GapComposer,
            Updater.updateChangedFlags(`$$changed`.toInt() or 1)
        )

        else -> IconFilterChip(
            `$enabled`,
            `$titles` as ImageVector,
            `$checked` as String,
            `$onChange` as kotlin.jvm.functions.Function0<kotlin.Unit>,
            p0 as GapComposer,
            Updater.updateChangedFlags(`$$changed`.toInt() or 1)
        )
    }
}

/*
 * Adapts a stored set of values into a Compose function that takes a composer and an int of
 * changed flags, and draws either NotificationsOffCard or ChoiceRow from them. The constructor
 * captures the values once. On each invoke, the untyped slots are cast back to the types the
 * branch needs. For branch 0 the caller must have stored a NotificationHealth.Off and a Function0;
 * for any other id, a String and a List.
 */
package com.lormevan.jemrec.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import com.lormevan.jemrec.calls.NotificationHealth
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

/** Shared composable lambda; [classId] picks the notifications card or a choice row. */
internal class HomeScreenLambda0(
    private val first: Any,
    private val flag: Boolean,
    private val onClick: Function0<*>,
    private val second: Any,
    unused: Int,
    private val classId: Byte
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Any classId other than 0 falls to the ChoiceRow branch, and a slot of the wrong type
        // there throws ClassCastException at the cast.
        when (classId.toInt()) {
            0 -> {
                val value = first as NotificationHealth.Off
                val onAction = second as Function0<*>
                val composer = p1 as GapComposer
                p2 as Int
                val updateChangedFlags = Updater.updateChangedFlags(1)
                NotificationsOffCard(
                    value,
                    flag,
                    onClick,
                    onAction,
                    composer,
                    updateChangedFlags
                )
                return Unit
            }
            else -> {
                val label = first as String
                val choices = second as List<*>
                val composer = p1 as GapComposer
                p2 as Int
                val updateChangedFlags = Updater.updateChangedFlags(1)
                ChoiceRow(
                    label,
                    flag,
                    onClick,
                    choices,
                    composer,
                    updateChangedFlags
                )
                return Unit
            }
        }
    }
}

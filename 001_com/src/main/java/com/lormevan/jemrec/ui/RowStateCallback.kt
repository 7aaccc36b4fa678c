/*
 * Routes one value into or through a shared MutableState, with kind choosing the action. Most
 * kinds cast p1 and store it, kinds 1 and 4 call a function held in the state, and only kinds 1
 * and 9 return a computed value; every other kind returns Unit.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.text.modifiers.TextAnnotatedStringNode.TextSubstitutionValue
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

class RowStateCallback(
    val state: MutableState<Any?>,
    val kind: Byte,
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        // Each branch casts p1 to the type its kind expects; a value of another type throws
        // ClassCastException.
        when (kind.toInt()) {
            0 -> state.value = p1 as Int
            1 -> return (state.value as (Float) -> Float)(p1 as Float)
            2 -> {
                val value = p1 as TextSubstitutionValue
                // Stores the substituted text while the substitution is showing, otherwise the
                // original text.
                state.value = if (value.isShowingSubstitution) value.substitution else value.original
            }
            3 -> state?.value = p1 as List<*>
            4 -> (state.value as (Offset) -> Unit)(p1 as Offset)
            5 -> state.value = p1 as LayoutCoordinates
            6 -> state.value = p1 as LayoutCoordinates
            7 -> state.value = p1 as LayoutCoordinates
            8 -> state.value = p1 as LayoutCoordinates
            // The exact string "both" maps straight to "Both SIMs"; any other string is passed to
            // the AnswerUi held in the state for its label.
            9 ->
              return if ((p1 as String) ==
                  "both"
              )
                  "Both SIMs" else (state.value as AnswerUi).simLabel(p1)
            // Keeps only dialable characters, at most 32 of them.
            10 -> state.value = (p1 as String)
                .filter {
                  // For "+1 (555) 0100" the spaces and brackets drop, leaving "+15550100".
                  it.isDigit() ||
                    it in
                    "+*#"
                }.take(
                  32,
                )
            11 -> state.value = p1 as Int
            else -> state.value = p1 as Int
        }
        return Unit
    }
}

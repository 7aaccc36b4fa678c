/*
 * Runs one of thirty stateless callbacks chosen by kind. Kind 0 changes a graphics layer, kinds 1
 * to 13 build "part:" and "reconcile:" message strings around a name, and kinds 14 to 24
 * increment, trim, decode or format single values. Kinds 25 to 27 read from a KeyedCall, while 28
 * and every other kind act on a semantics receiver. Each branch casts its argument first, so a
 * value of the wrong type throws ClassCastException before any work is done.
 */
package com.lormevan.jemrec.ui

import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

/** One-argument callbacks that capture nothing; [kind] selects which one. */
class StatelessLambda(val kind: Byte) : Function1<Any?, Any?> {

    override fun invoke(argument: Any?): Any? {
        val unit = Unit
        when (kind.toInt()) {
            0 -> {
                val scope = argument as GraphicsLayerScope
                // A 180 degree turn about the Y axis shows the content mirrored left to right.
                scope.rotationY = 180.0f
                return unit
            }
            1 -> {
                val part = argument as String
                // For "x" the result is "part: saved x, a part of its call"; kinds 2 to 7 build
                // their messages the same way.
                return "part: saved $part, a part of its call"
            }
            2 -> {
                val part = argument as String
                return "part: dropped empty $part, a part of its call"
            }
            3 -> {
                val part = argument as String
                return "part: $part was collected already"
            }
            4 -> {
                val part = argument as String
                return "part: $part was left out (the rules, or recording switched off)"
            }
            5 -> {
                val part = argument as String
                return "part: $part is being saved by another collector"
            }
            6 -> {
                val part = argument as String
                return "part: $part was never answered"
            }
            7 -> {
                val part = argument as String
                return "part: $part - the caller hung up during the greeting"
            }
            8 -> {
                val name = argument as String
                // For "x" the result is "reconcile: saved x"; kinds 9 to 13 build their messages
                // the same way.
                return "reconcile: saved ".plus(name)
            }
            9 -> {
                val name = argument as String
                return "reconcile: dropped empty ".plus(name)
            }
            10 -> {
                val name = argument as String
                return "reconcile: $name was collected meanwhile"
            }
            11 -> {
                val name = argument as String
                return "reconcile: $name is being saved already, leaving it"
            }
            12 -> {
                val name = argument as String
                return "reconcile: $name was left out (the rules, or recording switched off)"
            }
            13 -> {
                val name = argument as String
                return "reconcile: $name was never answered"
            }
            // An input of 4 gives 5; Int.MAX_VALUE wraps to Int.MIN_VALUE.
            14 -> return (argument as Int) + 1
            15 -> {
                val value = argument as String
                // Kinds 15, 18 and 19 return their string argument unchanged.
                return value
            }
            16 -> {
                // Cuts the string at the first NUL character, if any.
                val value = argument as String
                return value.substringBefore('\u0000', value)
            }
            17 -> {
                val value = argument as String
                // "ab12" gives "12", and strings shorter than two characters give "".
                return value.drop(2)
            }
            18 -> {
                val value = argument as String
                return value
            }
            19 -> {
                val value = argument as String
                return value
            }
            20 -> {
                // Cuts the string at the first NUL character, if any.
                val value = argument as String
                return value.substringBefore('\u0000', value)
            }
            21 -> {
                // The cast still rejects non-string arguments even though the value is discarded.
                argument as String
                return unit
            }
            22 -> {
                // Decodes the escaped characters matched in a name.
                val result = argument as MatchResult
                val match = result.value
                // Every match other than "%40" or "%5F" becomes "%"; "%25" gives "%".
                return if (match == "%40") "@" else if (match == "%5F") "_" else "%"
            }
            // An input of 30 gives "30 seconds".
            23 -> return "${argument as Int} seconds"
            // True picks the two-ring text, false the unchanged-delay text.
            24 -> return if (argument as Boolean) "After 2 rings (about 5 seconds)" else "The same delay"
            25 -> {
                val call = argument as KeyedCall
                // Kind 25 returns the call's key, kind 26 the same constant "call" for every item,
                // and kind 27 the wrapped call's at value.
                return call.key
            }
            26 -> {
                argument as KeyedCall
                return "call"
            }
            27 -> {
                val call = argument as KeyedCall
                return call.call.at
            }
            28 -> {
                argument as SemanticsPropertyReceiver
                // Kind 28 only checks the argument type and sets no property.
                return unit
            }
            else -> {
                val receiver = argument as SemanticsPropertyReceiver
                // Kind 29 and any higher kind end up in this branch.
                receiver.contentDescription = "Record calls"
                return unit
            }
        }
    }
}

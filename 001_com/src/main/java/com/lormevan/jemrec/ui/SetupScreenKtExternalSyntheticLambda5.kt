/*
 * Composable bodies selected by kind. Kind 0 draws labels[index] as a button label. Any other kind
 * forwards the lazy-list item scope and the stored index to a stored composable.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.internal.ComposableLambdaImpl

class SetupScreenKtExternalSyntheticLambda5(
    val value: Any?,
    val index: Int,
    val kind: Byte,
) : Function3<Any?, GapComposer, Int, Unit> {

    override fun invoke(scope: Any?, composer: GapComposer, changed: Int) {
        when (kind.toInt()) {
            0 -> {
                // value must be a list holding a String at index, or the lookup or the cast
                // throws.
                val labels = value as List<*>
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    SettingsListKt.ButtonLabel(labels[index] as String, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                val content = value as ComposableLambdaImpl
                val itemScope = scope as LazyItemScopeImpl
                var dirty = changed
                // Only the item scope's bits are worked out here: 4 means the scope changed and 2
                // that it did not.
                if ((dirty and 6) == 0) {
                    dirty = dirty or (if (composer.changed(itemScope)) 4 else 2)
                }
                // The bits under 0x13 must differ from 18 for the second argument to be true. Only
                // the scope's bits (dirty and 0xe) are passed on with the index.
                if (composer.shouldExecute(dirty and 1, (dirty and 0x13) != 18)) {
                    content.invoke(itemScope, index, composer, dirty and 0xe)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}

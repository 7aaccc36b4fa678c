/*
 * Re-invokes one of several composables with two stored arguments chosen by kind, so a composition
 * can call it again with the same inputs. The flags handed on are rebuilt from the stored changed
 * value. The flags passed to invoke are ignored.
 */
package com.lormevan.jemrec.ui

import androidx.compose.animation.core.TransitionInstance
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.text.AnnotatedStringResolveInlineContentKt
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString

class SetupScreenKtExternalSyntheticLambda27(
    val kind: Byte,
    changed: Int,
    val first: Any?,
    val second: Any?,
) : Function2<GapComposer, Int, Unit> {
    /**
     * The caller's original changed flags, kept for repeat calls.
     */
    val changed: Int = changed

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: GapComposer, ignored: Int) {
        when (kind.toInt()) {
            // Kinds 0 to 5 OR 1 into the stored flags before updateChangedFlags, while the last
            // kind ORs 1 into the result. first and second must have the types each kind casts
            // them to, or the cast throws ClassCastException.
            0 -> HapticsKt.PermissionsCard(
                first as UiState, second as PermissionRequest, composer, Updater.updateChangedFlags(changed or 1)
            )
            1 -> (first as TransitionInstance).`animateTo$animation_core`(
                second, composer, Updater.updateChangedFlags(changed or 1)
            )
            2 -> ImageKt.Canvas(
                first as Modifier, second as Function1<Any?, Unit>, composer, Updater.updateChangedFlags(changed or 1)
            )
            3 -> AnnotatedStringResolveInlineContentKt.InlineChildren(
                first as AnnotatedString, second as List<*>, composer,
                Updater.updateChangedFlags(changed or 1)
            )
            4 -> Updater.CompositionLocalProvider(
                first as Array<ProvidedValue<*>>, second as Function2<Any?, Any?, Unit>, composer,
                Updater.updateChangedFlags(changed or 1)
            )
            5 -> Updater.CompositionLocalProvider(
                first as ProvidedValue<*>, second as Function2<Any?, Any?, Unit>, composer,
                Updater.updateChangedFlags(changed or 1)
            )
            else -> (first as ComposableLambdaImpl).invoke(second, composer, Updater.updateChangedFlags(changed) or 1)
        }
    }
}

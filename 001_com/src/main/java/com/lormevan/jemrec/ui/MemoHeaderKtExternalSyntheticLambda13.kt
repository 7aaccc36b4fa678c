/*
 * Packs a composable call into three object slots and one int so Compose can restart it through
 * invoke. The constructors set the kind and fill the slots. invoke casts first, second and third
 * back to the types that kind expects and, for most kinds, turns number into changed flags. Kinds
 * 0 to 14 each name one target, and kind 15 or any unlisted value falls through to MemoTabs. Slot
 * order matters: a value stored in the wrong slot fails its cast only when Compose calls invoke.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.contextmenu.ContextMenuColors
import androidx.compose.foundation.contextmenu.ContextMenuUiKt
import androidx.compose.foundation.lazy.LazyListItemProviderImpl
import androidx.compose.foundation.lazy.layout.LazyLayoutKt
import androidx.compose.foundation.lazy.layout.LazySaveableStateHolder
import androidx.compose.foundation.text.TextLinkScope
import androidx.compose.foundation.text.contextmenu.internal.DefaultTextContextMenuDropdownProvider_androidKt
import androidx.compose.foundation.text.contextmenu.provider.BasicTextContextMenuProvider
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuDataProvider
import androidx.compose.foundation.text.selection.OffsetProvider
import androidx.compose.material3.TooltipStateImpl
import androidx.compose.material3.internal.LayoutUtilKt
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.saveable.SaveableStateHolderImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.RulerKt
import androidx.compose.ui.layout.SubcomposeLayoutState
import androidx.core.os.BundleKt
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import com.lormevan.jemrec.ui.theme.MemoColors
import kotlin.math.MathKt

// Restarts one of several composables, chosen by kind, with three captured values and an int.
class MemoHeaderKtExternalSyntheticLambda13 : Function2<Any?, Any?, Any?> {
    /**
     * Chooses the branch in invoke; the typed constructors set 2, 8 or 15, and the general
     * constructor accepts any value.
     */
    @JvmField val kind: Byte
    @JvmField val first: Any?
    @JvmField val second: Any?
    @JvmField val number: Int
    @JvmField val third: Any?

    constructor(tooltipState: TooltipStateImpl, state: MutableState<*>, content: ComposableLambdaImpl, number: Int) {
        // Tooltip form for kind 8: the tooltip state, its mutable state and the content go to
        // first, second and third.
        kind = 8
        first = tooltipState
        second = state
        third = content
        this.number = number
    }

    override fun invoke(o: Any?, o1: Any?): Any? {
        // For most kinds, number carries the caller's changed flags; in kind 2 it is a position
        // argument instead.
        val i = number
        when (kind.toInt()) {
            0 -> {
                val state = first as UiState
                val model = second as MainViewModel
                val colors = third as MemoColors
                val composer = o as GapComposer
                // Each branch like this one sets the low bit of number before Updater adjusts it,
                // so the restarted target receives changed flags with that bit set.
                HapticsKt.MemoButton(state, model, colors, composer, Updater.updateChangedFlags(i or 1))
                return Unit
            }
            1 -> {
                val colors = first as ContextMenuColors
                val modifier = second as Modifier
                val impl = third as ComposableLambdaImpl
                val composer = o as GapComposer
                ContextMenuUiKt.ContextMenuColumn(colors, modifier, impl, composer, Updater.updateChangedFlags(i or 1))
                return Unit
            }
            2 -> {
                val impl = first as LazyListItemProviderImpl
                val composer = o as GapComposer
                // Here number is not used as flags but is passed on as an argument to
                // SkippableItem, so the flags are built from 1 alone.
                val updateChangedFlags = Updater.updateChangedFlags(1)
                // The key in second and the item in third are passed on uncast, as Any?.
                LazyLayoutKt.SkippableItem_JVlU9Rs(impl, second, number, third, composer, updateChangedFlags)
                return Unit
            }
            3 -> {
                val holder = first as LazySaveableStateHolder
                val impl = third as ComposableLambdaImpl
                val composer = o as GapComposer
                // Kinds 3 and 10 both call SaveableStateProvider on the holder in first, with the
                // key in second and the content in third; they differ only in the holder's type.
                holder.SaveableStateProvider(second, impl, composer, Updater.updateChangedFlags(i or 1))
                return Unit
            }
            4 -> {
                val scope = first as TextLinkScope
                val os = second as Array<Any?>
                val function = third as Function1<*, *>
                val composer = o as GapComposer
                scope.StyleAnnotation(os, function, composer, Updater.updateChangedFlags(i or 1))
                return Unit
            }
            5 -> {
                val session = first as BasicTextContextMenuProvider.SessionImpl
                val provider = second as TextContextMenuDataProvider
                val function = third as Function0<*>
                val composer = o as GapComposer
                DefaultTextContextMenuDropdownProvider_androidKt.OpenContextMenu(
                    session, provider, function, composer,
                    Updater.updateChangedFlags(i or 1)
                )
                return Unit
            }
            6 -> {
                val modifier = first as Modifier
                val local = second as ProvidableCompositionLocal<*>
                val impl = third as ComposableLambdaImpl
                val composer = o as GapComposer
                BundleKt.ProvideBasicTextContextMenu(modifier, local, impl, composer, Updater.updateChangedFlags(i or 1))
                return Unit
            }
            7 -> {
                val provider = first as OffsetProvider
                val alignment = second as Alignment
                val impl = third as ComposableLambdaImpl
                val composer = o as GapComposer
                MathKt.HandlePopup(provider, alignment, impl, composer, Updater.updateChangedFlags(i or 1))
                return Unit
            }
            8 -> {
                val tooltipState = first as TooltipStateImpl
                val state = second as MutableState<*>
                val content = third as ComposableLambdaImpl
                val composer = o as GapComposer
                LayoutUtilKt.WrappedAnchor(tooltipState, state, content, composer, Updater.updateChangedFlags(i or 1))
                return Unit
            }
            9 -> {
                val impl = first as ComposableLambdaImpl
                val composer = o as GapComposer
                // Kind 9 calls the content in first directly, with second and third as its two
                // arguments; here the low bit is set after Updater adjusts number, not before as
                // in the other branches.
                impl.invoke(second, third, composer, Updater.updateChangedFlags(i) or 1)
                return Unit
            }
            10 -> {
                val holder = first as SaveableStateHolderImpl
                val content = third as ComposableLambdaImpl
                val composer = o as GapComposer
                holder.SaveableStateProvider(second, content, composer, Updater.updateChangedFlags(i or 1))
                return Unit
            }
            11 -> {
                val state = first as SubcomposeLayoutState
                val modifier = second as Modifier
                val function = third as Function2<*, *, *>
                val composer = o as GapComposer
                RulerKt.SubcomposeLayout(state, modifier, function, composer, Updater.updateChangedFlags(i or 1))
                return Unit
            }
            12 -> {
                val owner = first as LifecycleOwner
                val scope = second as LifecycleResumePauseEffectScope
                val function = third as Function1<*, *>
                val composer = o as GapComposer
                MathKt.LifecycleResumeEffectImpl(owner, scope, function, composer, Updater.updateChangedFlags(i or 1))
                return Unit
            }
            13 -> {
                val owner = first as LifecycleOwner
                val scope = second as LifecycleStartStopEffectScope
                val function = third as Function1<*, *>
                val composer = o as GapComposer
                MathKt.LifecycleStartEffectImpl(owner, scope, function, composer, Updater.updateChangedFlags(i or 1))
                return Unit
            }
            14 -> {
                val ui = first as AnswerUi
                val model = second as MainViewModel
                val function = third as Function0<*>
                val composer = o as GapComposer
                // Kind 14 restarts the carrier dialog with the answer state, the view model and a
                // callback that takes no arguments.
                AnsweringMachineScreenKt.CarrierDialog(ui, model, function, composer, Updater.updateChangedFlags(i or 1))
                return Unit
            }
            else -> {
                // Reached by kind 15 and by any kind not listed above; the colors sit in third and
                // the callback in second, the reverse of kind 0, where second holds the view
                // model.
                val state = first as UiState
                val colors = third as MemoColors
                val function = second as Function1<*, *>
                val composer = o as GapComposer
                HapticsKt.MemoTabs(state, colors, function, composer, Updater.updateChangedFlags(i or 1))
                return Unit
            }
        }
    }

    /**
     * Item form for kind 2; the changed argument is not stored, and invoke uses 1 in its place.
     */
    constructor(provider: LazyListItemProviderImpl, key: Any?, number: Int, item: Any?, changed: Int) {
        kind = 2
        first = provider
        second = key
        this.number = number
        third = item
    }

    /**
     * Tabs form: stores the function in second and the colors in third, which is what the final
     * branch of invoke expects.
     */
    constructor(state: UiState, colors: MemoColors, function: Function1<*, *>, number: Int) {
        kind = 15
        first = state
        third = colors
        second = function
        this.number = number
    }

    /**
     * General form for the remaining kinds; the caller must put each argument in the slot that the
     * kind casts, for example state, model and colors in that order for kind 0.
     */
    constructor(first: Any?, second: Any?, third: Any?, number: Int, kind: Byte) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
        this.number = number
    }
}

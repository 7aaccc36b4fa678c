/*
 * Draws a fixed-size snapshot of the home screen inside Compose: a column holding the header, then
 * a box with the chip row, then a heading and recording rows for each day. All content comes from
 * the captured InventedHome and MainViewModel, so the preview shows whatever that object already
 * holds and fetches nothing itself. Layout nodes are emitted by hand through the composer, so each
 * node's start must stay paired with its end call. The box is closed right after the chips, and
 * the column only after the day loop.
 */
package com.lormevan.jemrec.ui;

import androidx.compose.foundation.ImageKt;
import androidx.compose.foundation.layout.BoxKt;
import androidx.compose.foundation.layout.ColumnKt;
import androidx.compose.foundation.layout.ColumnMeasurePolicy;
import androidx.compose.foundation.layout.OffsetKt;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.material3.ColorScheme;
import androidx.compose.material3.ColorSchemeKt;
import androidx.compose.runtime.Composer$Companion;
import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.NeverEqualPolicy;
import androidx.compose.runtime.StaticProvidableCompositionLocal;
import androidx.compose.runtime.Updater;
import androidx.compose.runtime.Updater$$ExternalSyntheticLambda0;
import androidx.compose.runtime.internal.PersistentCompositionLocalHashMap;
import androidx.compose.ui.AbsoluteAlignment;
import androidx.compose.ui.Alignment$Companion;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.Modifier$Companion;
import androidx.compose.ui.graphics.ColorKt;
import androidx.compose.ui.graphics.RectangleShapeKt$RectangleShape$1;
import androidx.compose.ui.layout.MeasurePolicy;
import androidx.compose.ui.node.ComposeUiNode$Companion;
import androidx.compose.ui.node.LayoutNode;
import androidx.compose.ui.node.LayoutNode$$ExternalSyntheticLambda1;
import androidx.work.OperationKt$$ExternalSyntheticLambda0;

import com.lormevan.jemrec.recordings.Recording;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.EmptySet;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

// Fixed-size, non-scrolling preview of the home screen: header, chip row and day-grouped recordings.
public final class ThemePreviewKt$$ExternalSyntheticLambda4 implements Function2 {
    /**
     * Width and height are Dp values stored as plain floats. They are applied through
     * requiredSize, so the preview keeps this size whatever constraints its parent gives.
     */
    public final /* synthetic */ float $width;
    public final /* synthetic */ float $height;
    /**
     * Supplies the state, the chips and the day list. The view model is handed only to the header.
     */
    public final /* synthetic */ InventedHome $home;
    public final /* synthetic */ MainViewModel $viewModel;

    public ThemePreviewKt$$ExternalSyntheticLambda4(float f, float f2, InventedHome inventedHome, MainViewModel mainViewModel) {
        this.$width = f;
        this.$height = f2;
        this.$home = inventedHome;
        this.$viewModel = mainViewModel;
    }

    @Override
    public final Object invoke(Object p0, Object p1) {
        GapComposer composer = (GapComposer) p0;
        int i = (Integer) p1;
        // The decision uses bit 0 and the low two bits of the changed mask. When shouldExecute
        // returns false, the whole body is skipped with skipToGroupEnd and the earlier output is
        // kept.
        if (composer.shouldExecute(i & 1, (i & 3) != 2)) {
            Modifier$Companion companion = Modifier$Companion.$$INSTANCE;
            Modifier sized = SizeKt.requiredSize_VpY3zN4(companion, this.$width, this.$height);
            // On first composition this slot holds the Empty sentinel, so the layer lambda is
            // built and stored. Later passes reuse the stored instance, so graphicsLayer receives
            // the same function object each time.
            Object layerBlock = composer.rememberedValue();
            NeverEqualPolicy empty = Composer$Companion.Empty;
            if (layerBlock == empty) {
                layerBlock = new TrashActions$$ExternalSyntheticLambda0((byte) 2);
                composer.updateRememberedValue(layerBlock);
            }
            Modifier themeRoot = ColorKt.graphicsLayer(sized, (Function1) layerBlock);
            StaticProvidableCompositionLocal localColorScheme = ColorSchemeKt.LocalColorScheme;
            // The colour is read from LocalColorScheme during composition, so the preview follows
            // whatever scheme is provided above it.
            long background = ((ColorScheme) composer.consume(localColorScheme)).background;
            RectangleShapeKt$RectangleShape$1 rectangle = ColorKt.RectangleShape;
            // The background is applied to the already fixed-size modifier, so it fills the whole
            // preview area. The bar insets are then marked consumed for the children.
            // wrapContentHeight with unbounded true lets the column measure its content past the
            // height limit, placed at the top.
            Modifier columnModifier = SizeKt.wrapContentHeight(
                    OffsetKt.consumeWindowInsets(
                            ImageKt.background_bw27NRU(themeRoot, background, rectangle),
                            HeaderPartsKt.getBarInsets(composer)),
                    Alignment$Companion.Top,
                    true);
            ColumnMeasurePolicy columnPolicy = ColumnKt.columnMeasurePolicy(OffsetKt.Top, Alignment$Companion.Start,
                    composer, 0);
            int columnKeyHash = Long.hashCode(composer.compositeKeyHashCode);
            PersistentCompositionLocalHashMap columnLocals = composer.currentCompositionLocalScope();
            Modifier columnMaterialized = AbsoluteAlignment.materializeModifier(composer, columnModifier);
            // When inserting, a new layout node is created; on recomposition the existing node is
            // reused. The measure policy, locals and key hash are set before reconcile, and the
            // modifier after it.
            composer.startReusableNode();
            LayoutNode$$ExternalSyntheticLambda1 nodeFactory = LayoutNode.Constructor;
            if (composer.inserting) {
                composer.createNode(nodeFactory);
            } else {
                composer.useNode();
            }
            Updater$$ExternalSyntheticLambda0 setMeasurePolicy = ComposeUiNode$Companion.SetMeasurePolicy;
            Updater.set_impl(composer, columnPolicy, setMeasurePolicy);
            Updater$$ExternalSyntheticLambda0 setLocals = ComposeUiNode$Companion.SetResolvedCompositionLocals;
            Updater.set_impl(composer, columnLocals, setLocals);
            Updater$$ExternalSyntheticLambda0 setKeyHash = ComposeUiNode$Companion.SetCompositeKeyHash;
            Updater.set_impl(composer, Integer.valueOf(columnKeyHash), setKeyHash);
            Updater.reconcile_impl(composer);
            Updater$$ExternalSyntheticLambda0 setModifier = ComposeUiNode$Companion.SetModifier;
            Updater.set_impl(composer, columnMaterialized, setModifier);

            InventedHome inventedHome = this.$home;
            ReportsKt.HomeHeader(inventedHome.state, this.$viewModel, true, null, composer, 384, 8);

            Modifier boxModifier = ImageKt.background_bw27NRU(companion,
                    ((ColorScheme) composer.consume(localColorScheme)).surface, rectangle);
            // The box is aligned top-start, does not propagate min constraints, is painted with
            // the surface colour and holds only the chip row.
            MeasurePolicy boxPolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment$Companion.TopStart, false);
            int boxKeyHash = Long.hashCode(composer.compositeKeyHashCode);
            PersistentCompositionLocalHashMap boxLocals = composer.currentCompositionLocalScope();
            Modifier boxMaterialized = AbsoluteAlignment.materializeModifier(composer, boxModifier);
            composer.startReusableNode();
            if (composer.inserting) {
                composer.createNode(nodeFactory);
            } else {
                composer.useNode();
            }
            Updater.set_impl(composer, boxPolicy, setMeasurePolicy);
            Updater.set_impl(composer, boxLocals, setLocals);
            // Passes the box key hash and the same key-hash setter to a helper. For the column,
            // this set was done inline.
            OperationKt$$ExternalSyntheticLambda0.m(boxKeyHash, composer, setKeyHash, composer);
            Updater.set_impl(composer, boxMaterialized, setModifier);
            List chips = inventedHome.chips;
            Object onChipClick = composer.rememberedValue();
            // Uses the same remember pattern as the layer block, so the click handler instance
            // survives recompositions.
            if (onChipClick == empty) {
                onChipClick = new TrashActions$$ExternalSyntheticLambda0((byte) 3);
                composer.updateRememberedValue(onChipClick);
            }
            // The chips come straight from the captured home. The second argument is always an
            // empty set here.
            HapticsKt.ListChipRow(chips, EmptySet.INSTANCE, false, (Function1) onChipClick, composer, 3504);
            // Closes the box node, so everything after this is emitted into the column.
            composer.end(true);

            // This fixed-key replace group wraps the day loop because the loop emits a varying
            // number of children. Each day also gets its own inner group.
            composer.startReplaceGroup(1129774522);
            ArrayList days = inventedHome.days;
            int size = days.size();
            for (int idx = 0; idx < size; idx++) {
                // Each entry must be a Pair of a Day and a List of Recording; any other type
                // throws ClassCastException. Example: two days with three and one recordings give
                // two headings and four rows.
                Pair pair = (Pair) days.get(idx);
                Day day = (Day) pair.first;
                List recordings = (List) pair.second;
                // The heading receives the number of recordings for that day.
                ListPartsKt.DayHeading(day, recordings.size(), false, composer, 0, 4);
                composer.startReplaceGroup(1129777604);
                for (Recording recording : (List<Recording>) recordings) {
                    // Every row gets the same state object as the header, together with the
                    // RowEvents$None instance.
                    RecordingRowsKt.RecordingRow(recording, day, inventedHome.state, RowEvents$None.INSTANCE, composer, 3072);
                }
                composer.end(false);
            }
            // Ends the day-loop group. The next end call closes the column node opened at the
            // start.
            composer.end(false);
            composer.end(true);
        } else {
            composer.skipToGroupEnd();
        }
        // Returns Unit on both the composed and the skipped path.
        return Unit.INSTANCE;
    }
}

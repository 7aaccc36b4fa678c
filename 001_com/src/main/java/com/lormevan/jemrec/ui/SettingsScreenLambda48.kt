/*
 * Supplies the composable bodies for the recorder part of the settings screen, all read from one
 * UiState snapshot that the instance keeps for its whole life. Variant 0 draws the recorder row
 * and nests a new instance with variant 1 as that row's dot, so the dot and the row title read the
 * same daemonRunning value. Variant 2 draws the app version row, and any other variant draws the
 * save folder with an explanation below it. Every branch casts its two arguments to a GapComposer
 * and an Int of change flags, and skips its work when the composer says nothing needs redrawing.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ColorSchemeKt
import androidx.compose.material3.TextKt
import androidx.compose.material3.Typography
import androidx.compose.material3.TypographyKt
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.platform.`ViewCompositionStrategy$DisposeOnDetachedFromWindowOrReleasedFromPool$$ExternalSyntheticLambda0`
import androidx.sqlite.SQLite

import com.lormevan.jemrec.ui.theme.JemRecColors

// Composable content for the recorder status row, its status dot, the version row and the folder column;
// variant picks which one runs.
class SettingsScreenLambda48(private val uiState: UiState, private val variant: Byte) :
    Function2<Any?, Any?, Any?> {

    /**
     * Every branch returns Unit. A variant outside 0 to 2 falls to the folder column, so any new
     * variant needs its own branch placed before else.
     */
    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        when (variant.toInt()) {
            0 -> {
                val composer = composerArg as GapComposer
                val changed = changedArg as Int
                // The low bits of changed tell whether the inputs moved. When shouldExecute
                // declines, skipToGroupEnd below keeps what was last drawn.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val color: Long
                    val label: String
                    if (uiState.daemonRunning) {
                        // Each branch opens its own replace group with its own key. When
                        // daemonRunning flips, the composer drops the old branch's slots instead
                        // of matching them against the new branch.
                        composer.startReplaceGroup(1009974714)
                        color = (composer.consume(ColorSchemeKt.LocalColorScheme) as ColorScheme).onSurface
                        composer.end(false)
                        label = "Recorder running"
                    } else {
                        composer.startReplaceGroup(1010062878)
                        color = (composer.consume(ColorSchemeKt.LocalColorScheme) as ColorScheme).error
                        composer.end(false)
                        label = "Recorder not running"
                    }
                    // The title and color follow daemonRunning, and the subtitle follows
                    // connected. For example, daemonRunning false with connected false gives
                    // "Recorder not running" in the error color above the no-session text. The dot
                    // goes in as a lambda remembered in this composition.
                    SettingsListKt.SettingsRow_rwpMyLU(
                        label, null,
                        if (uiState.connected) "ADB session open. Only needed to start the recorder." else
                            "No ADB session. Normal - it is only needed to start the recorder, which then runs without it.",
                        null, 0L, color, 0L, null, false, null,
                        Expect_jvmKt.rememberComposableLambda(-1656082560, SettingsScreenLambda48(uiState, 1), composer),
                        null, composer, 0, 6, 3034
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            1 -> {
                val composer = composerArg as GapComposer
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val color: Long
                    // A running recorder takes the play color from JemRecColors. A stopped
                    // recorder shares the error color that variant 0 uses for its title.
                    if (uiState.daemonRunning) {
                        composer.startReplaceGroup(1937529028)
                        color = JemRecColors.getPlay(composer)
                    } else {
                        composer.startReplaceGroup(1937530181)
                        color = (composer.consume(ColorSchemeKt.LocalColorScheme) as ColorScheme).error
                    }
                    // This single end closes whichever of the two replace groups was opened, so
                    // each branch must open exactly one.
                    composer.end(false)
                    SettingsListKt.StatusDot_ek8zF_U(color, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            2 -> {
                val composer = composerArg as GapComposer
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // uiState.appVersion is the only value here taken from the state. The fourth
                    // argument, where the rows in SettingsScreenLambda64 pass their icon, gets
                    // SQLite.getInfo().
                    SettingsListKt.SettingsRow_rwpMyLU(
                        "JemRec version", null, uiState.appVersion, SQLite.getInfo(),
                        0L, 0L, 0L, null, false, null, null, null, composer, 6, 0, 4082
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                val composer = composerArg as GapComposer
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // A column spaced by 8, built node by node.
                    val policy = ColumnKt.columnMeasurePolicy(
                        Arrangement.SpacedAligned(
                            8.0f,
                            `ViewCompositionStrategy$DisposeOnDetachedFromWindowOrReleasedFromPool$$ExternalSyntheticLambda0`(4)
                        ),
                        Alignment.Companion.Start, composer, 6
                    )
                    // The key hash, the current composition locals and the materialized modifier
                    // are gathered before the node group opens. The setters below then write them
                    // into the node.
                    val hashCode = composer.compositeKeyHashCode.hashCode()
                    val map = composer.currentCompositionLocalScope()
                    val modifier = AbsoluteAlignment.materializeModifier(composer, Modifier.Companion)
                    composer.startReusableNode()
                    // On first composition the composer is inserting and builds a new LayoutNode.
                    // On later passes useNode picks up the existing node, so the setters below
                    // update it in place.
                    if (composer.inserting) {
                        composer.createNode(LayoutNode.Constructor)
                    } else {
                        composer.useNode()
                    }
                    // The policy, locals and key hash are written first, then reconcile_impl runs,
                    // and only then is the modifier set. The two Text calls after this become the
                    // node's children.
                    Updater.set_impl(composer, policy, ComposeUiNode.Companion.SetMeasurePolicy)
                    Updater.set_impl(composer, map, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                    Updater.set_impl(composer, hashCode, ComposeUiNode.Companion.SetCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, modifier, ComposeUiNode.Companion.SetModifier)
                    val local = TypographyKt.LocalTypography
                    // bodyLarge is read once here. local is kept so that the second Text can read
                    // bodyMedium from the same typography.
                    val bodyLarge = (composer.consume(local) as Typography).bodyLarge
                    TextKt.Text_Nvy7gAk(
                        uiState.folder, null,
                        (composer.consume(ColorSchemeKt.LocalColorScheme) as ColorScheme).primary, null, 0L,
                        null, null, 0L, null, 0L, 0, false, 0, 0, bodyLarge, composer, 0, 0, 131066
                    )
                    // The first matching flag wins, and usingDefaultFolder is checked before
                    // folderLost. With both true the default-folder text shows, and only when both
                    // are false does "A folder you chose." appear.
                    TextKt.Text_Nvy7gAk(
                        if (uiState.usingDefaultFolder) { "The phone's standard Recordings folder. Any file " +
                                "manager or music app can open these." } else if (uiState.folderLost) { "A folder you " +
                                "chose - but JemRec can no longer reach it: moved, deleted, its drive taken out, or " +
                                "its access taken back. Until you choose it again, new recordings go to the standard " +
                                "Recordings folder, and the ones in it do not show." } else { "A folder you chose." },
                        null, 0L, null, 0L, null, null, 0L, null, 0L, 0, false, 0, 0,
                        (composer.consume(local) as Typography).bodyMedium, composer, 0, 0, 131070
                    )
                    // end(true) closes the node group opened by startReusableNode, after both
                    // texts have been added as children.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }

}

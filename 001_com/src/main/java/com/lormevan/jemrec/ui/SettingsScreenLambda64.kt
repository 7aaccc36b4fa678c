/*
 * Each variant reads one setting from a UiState snapshot, turns it into subtitle text, and passes
 * a title, that text, an icon and a click handler to SettingsRow. Every click handler closes over
 * the shared dialogState. Each one is cached in the composer's remembered slot and rebuilt only
 * when that state object changes. The file-names variant also chooses between a plain label and a
 * warning in the error color, and builds its edit icon into a shared field the first time it runs.
 * As in the other settings lambdas, a branch skips its drawing when the composer reports no
 * change.
 */
package com.lormevan.jemrec.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ColorSchemeKt
import androidx.compose.material3.`TooltipKt$$ExternalSyntheticLambda1`
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.work.OperationKt

import com.lormevan.jemrec.recordings.FileNames

// Setting rows: folder, file names, quality, auto-delete and play-through, picked by variant.
class SettingsScreenLambda64(
    private val uiState: UiState,
    private val dialogState: MutableState<*>,
    private val variant: Byte,
) : Function2<Any?, Any?, Any?> {

    /**
     * empty and state are read once here because every branch compares the remembered value with
     * the Empty sentinel and keys it on the same dialogState.
     */
    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        val empty = Composer.Companion.Empty
        val state = dialogState
        when (variant.toInt()) {
            0 -> {
                val composer = composerArg as GapComposer
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val folder = uiState.folder
                    val vector = SettingsIcons.Folder
                    val stateChanged = composer.changed(state)
                    var onClick = composer.rememberedValue()
                    // The click lambda is rebuilt when composer.changed reports a different
                    // dialogState, or when the slot still holds Empty on first composition.
                    // Otherwise the stored lambda is reused, so SettingsRow receives the same
                    // instance.
                    if (stateChanged || onClick === empty) {
                        onClick = `TooltipKt$$ExternalSyntheticLambda1`(state, 27)
                        composer.updateRememberedValue(onClick)
                    }
                    SettingsListKt.SettingsRow_rwpMyLU(
                        "Saving to", null, folder, vector, 0L, 0L, 0L,
                        onClick as Function0<*>, false, null, null, null, composer, 3078, 0, 3954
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
                    val fileNames = uiState.fileNames
                    // The warnings are tried in order, and any format other than DATE needs
                    // call-log access first. HONOR without call-log access therefore shows the
                    // call-log text, not the Sounds/CallRecord one. A null result means there is
                    // no warning.
                    var label: String? = if (fileNames != FileNames.Format.DATE && !uiState.canReadCallLog) {
                        "Needs your call log. Named by date and time until then."
                    } else if (fileNames == FileNames.Format.HONOR && !uiState.inHonorFolder) {
                        "Not saving to Sounds/CallRecord yet"
                    } else {
                        null
                    }
                    val color: Long
                    // With no warning, for example fileNames DATE, the label comes from
                    // fileNamesLabel in onSurfaceVariant. With a warning, the warning text stays
                    // and the color becomes error.
                    if (label == null) {
                        label = HapticsKt.fileNamesLabel(fileNames)
                        composer.startReplaceGroup(754879761)
                        color = (composer.consume(ColorSchemeKt.LocalColorScheme) as ColorScheme).onSurfaceVariant
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(754795100)
                        color = (composer.consume(ColorSchemeKt.LocalColorScheme) as ColorScheme).error
                        composer.end(false)
                    }
                    // Edit icon, built once and cached.
                    var vector = OperationKt._edit
                    // Once the field is set, every later pass skips this block and reuses the same
                    // ImageVector.
                    if (vector == null) {
                        val builder = ImageVector.Builder(
                            "Filled.Edit", 24.0f, 24.0f, 24.0f,
                            24.0f, 0L, 0, false, 96
                        )
                        val color1 = SolidColor(Color.Black)
                        val path = PathBuilder()
                        path.moveTo(3.0f, 17.25f)
                        path.verticalLineTo(21.0f)
                        path.horizontalLineToRelative(3.75f)
                        path.lineTo(17.81f, 9.94f)
                        path.lineToRelative(-3.75f, -3.75f)
                        path.lineTo(3.0f, 17.25f)
                        path.close()
                        path.moveTo(20.71f, 7.04f)
                        path.curveToRelative(0.39f, -0.39f, 0.39f, -1.02f, 0.0f, -1.41f)
                        path.lineToRelative(-2.34f, -2.34f)
                        path.curveToRelative(-0.39f, -0.39f, -1.02f, -0.39f, -1.41f, 0.0f)
                        path.lineToRelative(-1.83f, 1.83f)
                        path.lineToRelative(3.75f, 3.75f)
                        path.lineToRelative(1.83f, -1.83f)
                        path.close()
                        // Both closed shapes go into the builder as one path filled with solid
                        // black.
                        ImageVector.Builder.`addPath_oIyEayM$default`(builder, path._nodes, color1, 14336)
                        vector = builder.build()
                        OperationKt._edit = vector
                    }
                    val stateChanged = composer.changed(state)
                    var onClick = composer.rememberedValue()
                    if (stateChanged || onClick === empty) {
                        onClick = SettingsScreenLambda23(state, 8)
                        composer.updateRememberedValue(onClick)
                    }
                    // The warning-or-label color chosen above is passed alongside the label. The
                    // other rows in this class pass 0L in that position.
                    SettingsListKt.SettingsRow_rwpMyLU(
                        "File names", null, label, vector, color, 0L, 0L,
                        onClick as Function0<*>, false, null, null, null, composer, 6, 0, 3938
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            2 -> {
                val composer = composerArg as GapComposer
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // For example, if qualityLabel returns "High" and mbPerHour is 30, the
                    // subtitle reads "High, about 30 MB an hour".
                    val text = "${HapticsKt.qualityLabel(uiState.quality)}, about ${uiState.quality.mbPerHour} MB an hour"
                    val vector = SettingsIcons.GraphicEq
                    val stateChanged = composer.changed(state)
                    var onClick = composer.rememberedValue()
                    if (stateChanged || onClick === empty) {
                        onClick = `TooltipKt$$ExternalSyntheticLambda1`(state, 25)
                        composer.updateRememberedValue(onClick)
                    }
                    SettingsListKt.SettingsRow_rwpMyLU(
                        "Quality", null, text, vector, 0L, 0L, 0L, onClick as Function0<*>,
                        false, null, null, null, composer, 3078, 0, 3954
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            3 -> {
                val composer = composerArg as GapComposer
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // Zero means the feature is off. Any other value is shown as it is, so 15
                    // reads "Shorter than 15 seconds".
                    val text = when (val secs = uiState.autoDeleteShorterThan) {

                        0 -> "Off"

                        else -> "Shorter than $secs seconds"

                    }
                    val vector = SettingsIcons.Timer
                    val stateChanged = composer.changed(state)
                    var onClick = composer.rememberedValue()
                    if (stateChanged || onClick === empty) {
                        onClick = SettingsScreenLambda23(state, 7)
                        composer.updateRememberedValue(onClick)
                    }
                    SettingsListKt.SettingsRow_rwpMyLU(
                        "Auto-delete short calls", null, text, vector, 0L, 0L, 0L,
                        onClick as Function0<*>, false, null, null, null, composer, 3078, 0, 3954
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
                    // This calls the same playThroughLabel as the label variant of
                    // SettingsScreenLambda6, so this row and that callback word each choice the
                    // same way.
                    val text = HapticsKt.playThroughLabel(uiState.playThrough, uiState.raiseAvailable)
                    val vector = EarpieceIcons.Ear
                    val stateChanged = composer.changed(state)
                    var onClick = composer.rememberedValue()
                    if (stateChanged || onClick === empty) {
                        onClick = `TooltipKt$$ExternalSyntheticLambda1`(state, 28)
                        composer.updateRememberedValue(onClick)
                    }
                    SettingsListKt.SettingsRow_rwpMyLU(
                        "Play recordings", null, text, vector, 0L, 0L, 0L,
                        onClick as Function0<*>, false, null, null, null, composer, 3078, 0, 3954
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }

}

/*
 * Groups calls to platform methods that exist only from API level 35, so callers reach them
 * through one annotated object.
 */
package com.lormevan.jemrec.capture

import android.app.ActivityManager
import android.app.ApplicationStartInfo
import android.app.PictureInPictureUiState
import android.text.StaticLayout
import androidx.annotation.RequiresApi

@RequiresApi(35)
internal object BackgroundKillApi {
    /**
     * Returns at most 64 start records, as the platform keeps them.
     */
    fun historicalProcessStartReasons(manager: ActivityManager): List<ApplicationStartInfo> =
        manager.getHistoricalProcessStartReasons(64)

    fun queryTransitioningToPip(state: PictureInPictureUiState) {
        state.isTransitioningToPip
    }

    fun disableBoundsForWidth(builder: StaticLayout.Builder) {
        builder.setUseBoundsForWidth(false)
    }
}

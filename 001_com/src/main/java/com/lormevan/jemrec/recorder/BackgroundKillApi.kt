/*
 * Wraps single Android framework calls in a stateless object, each method forwarding its arguments
 * to one platform API and returning its result, if any.
 */
package com.lormevan.jemrec.recorder

import android.app.ActivityManager
import android.app.ApplicationStartInfo
import android.app.PictureInPictureUiState
import android.app.job.JobInfo
import android.media.LoudnessCodecController
import android.text.StaticLayout
import com.google.common.util.concurrent.MoreExecutors

object BackgroundKillApi {
    /**
     * The direct executor runs each loudness update on whichever thread delivers it, with no
     * handoff to another thread.
     */
    fun createLoudnessCodecController(
        audioSessionId: Int,
        listener: LoudnessCodecController.OnLoudnessCodecUpdateListener,
    ): LoudnessCodecController =
        LoudnessCodecController.create(audioSessionId, MoreExecutors.directExecutor(), listener)

    /**
     * Asks the activity manager for at most 64 past process start records.
     */
    fun fetchHistoricalProcessStartReasons(manager: ActivityManager): MutableList<ApplicationStartInfo> =
        manager.getHistoricalProcessStartReasons(64)

    fun checkTransitioningToPip(state: PictureInPictureUiState) {
        state.isTransitioningToPip
    }

    fun setJobTraceTag(builder: JobInfo.Builder, tag: String) {
        builder.setTraceTag(tag)
    }

    fun disableUseBoundsForWidth(builder: StaticLayout.Builder) {
        builder.setUseBoundsForWidth(false)
    }
}

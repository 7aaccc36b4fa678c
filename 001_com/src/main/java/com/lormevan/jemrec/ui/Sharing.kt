package com.lormevan.jemrec.ui

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

/** Sharing recordings: the conversion under way for a share, if any. */
class Sharing(
    val app: Application,
    val scope: CoroutineScope,
    val state: MutableStateFlow<UiState>,
    val log: ActionLog,
) {
    /** The conversion of a recording for sharing, while it runs. */
    var conversionJob: Job? = null
}

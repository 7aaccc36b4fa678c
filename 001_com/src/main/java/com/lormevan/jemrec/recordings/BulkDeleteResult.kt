package com.lormevan.jemrec.recordings

import android.content.IntentSender

/**
 * Outcome of a selection delete. [needsConsent] is non-null when the deletion must first be
 * approved by the user. Otherwise [deleted]/[failed] report the final counts.
 */
data class BulkDeleteResult(
    val deleted: Int,
    val failed: Int,
    val needsConsent: IntentSender? = null,
    val disputed: List<Recording> = emptyList(),
)

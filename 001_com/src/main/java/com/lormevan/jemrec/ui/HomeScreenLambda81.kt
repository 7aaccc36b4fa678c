package com.lormevan.jemrec.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Draws a [LookHeading] again with the same arguments. */
fun lookHeadingContent(
    title: String,
    modifier: Modifier,
    eyebrow: String?,
    importantInfo: Boolean,
    icons: String?,
): @Composable () -> Unit = {
    LookHeading(title, modifier, eyebrow, importantInfo, icons)
}

package com.lormevan.jemrec.ui

import androidx.compose.runtime.Composable

/** Draws a [ListChip] again with the same arguments. */
fun listChipContent(
    chip: ListChip,
    favourite: Boolean,
    showCount: Boolean,
    showDescription: Boolean,
    href: Function1<String, Unit>,
): @Composable () -> Unit = {
    ListChip(chip, favourite, showCount, showDescription, href)
}

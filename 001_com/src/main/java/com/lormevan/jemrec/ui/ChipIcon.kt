/*
 * Builds composable icon lambdas for list chips, each drawing the vector chipVector gives for the
 * chip's kind at a fixed 18 dp. The three builders differ only in tint and content description.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Tints with favouriteTint whatever the chip kind, and always sets a description so screen readers
 * announce the icon.
 */
internal fun favouritesChipIcon(chip: ListChip, favourite: Boolean): @Composable () -> Unit =
    {
        Icon(
            imageVector = chipVector(chip.kind),
            contentDescription = "Only calls with favourite contacts",
            modifier = Modifier.size(18.dp),
            tint = favouriteTint(favourite),
        )
    }

/**
 * The null content description makes accessibility services treat the icon as decorative.
 */
internal fun chipIcon(chip: ListChip, favourite: Boolean): @Composable () -> Unit =
    {
        Icon(
            chipVector(chip.kind),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            // Only the favourites chip follows the favourite tint
            tint = if (chip.kind == ChipKind.FAVORITES) favouriteTint(favourite) else LocalContentColor.current,
        )
    }

/**
 * The calls flag only switches the spoken description; selected picks onSecondary over
 * onSurfaceVariant.
 */
internal fun searchChipIcon(chip: ListChip, calls: Boolean, selected: Boolean): @Composable () -> Unit =
    {
        Icon(
            chipVector(chip.kind),
            contentDescription = if (calls) "Search calls" else "Search recordings",
            modifier = Modifier.size(18.dp),
            tint = if (selected) MaterialTheme.colorScheme.onSecondary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

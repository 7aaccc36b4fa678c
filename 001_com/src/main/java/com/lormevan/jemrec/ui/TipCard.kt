package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A tip: an info icon, the text, and a button to dismiss it when [onDismiss] is given. */
@Composable
fun TipCard(text: String, modifier: Modifier = Modifier, onDismiss: (() -> Unit)? = null) {
    Card(modifier) {
        // With a dismiss button the end padding drops to 0 and the text's vertical padding from
        // 12dp to 8dp, so the button sits against the end edge.
        Row(
            modifier = Modifier.padding(
                start = 16.dp,
                top = 4.dp,
                end = if (onDismiss == null) 16.dp else 0.dp,
                bottom = 4.dp,
            ),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.Info, contentDescription = null, modifier = Modifier.size(20.dp))
            Text(
                text,
                modifier = Modifier.weight(1f).padding(vertical = if (onDismiss == null) 12.dp else 8.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
            if (onDismiss != null) {
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, contentDescription = "Dismiss")
                }
            }
        }
    }
}

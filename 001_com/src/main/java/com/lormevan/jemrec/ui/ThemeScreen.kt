/*
 * Settings screen for the app's visual style and light or dark mode. It reads the current
 * selection from the LocalLookChoice composition local and shows it in two ConnectedChoices rows.
 * Taps go to the view model through setLook and setLightDark. The highlighted option follows
 * whatever value the local supplies, not the model directly.
 */
package com.lormevan.jemrec.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lormevan.jemrec.ui.theme.LightDark
import com.lormevan.jemrec.ui.theme.Look
import com.lormevan.jemrec.ui.theme.LocalLookChoice

/**
 * This list, not LightDark.entries, sets which buttons appear and their order: Light, Dark, then
 * System.
 */
val LIGHT_DARK = listOf(LightDark.LIGHT, LightDark.DARK, LightDark.PHONE)

@Composable
fun ThemeScreen(model: MainViewModel) {
    // Because the selection comes from this local, a tap only shows as selected once the provided
    // LookChoice changes.
    val choice = LocalLookChoice.current
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            "All three work the same; only the look changes.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        LookPreview(model, Modifier.padding(vertical = 4.dp).align(Alignment.CenterHorizontally))

        ConnectedChoices(
            options = Look.entries,
            selected = choice.look,
            labelOf = ::lookName,
            onSelect = model::setLook,
        )

        Text(
            when (choice.look) {
                Look.MEMO -> "Calm and simple, one big record button"
                Look.DECK -> "A pocket recorder, an LCD and a REC key"
                Look.MULTITRACK -> "A sound editor, a colour for each caller"
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )

        SettingsHeading("Light or dark", 12.dp)
        ConnectedChoices(
            options = LIGHT_DARK,
            selected = choice.lightDark,
            labelOf = ::lightDarkWord,
            onSelect = model::setLightDark,
        )
        Text(
            "Notifications and the tile always follow the phone.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * PHONE is labelled "System" because it follows the phone's own setting.
 */
fun lightDarkWord(dark: LightDark): String = when (dark) {
    LightDark.PHONE -> "System"
    LightDark.LIGHT -> "Light"
    LightDark.DARK -> "Dark"
}

fun lookName(look: Look): String = when (look) {
    Look.MEMO -> "Memo"
    Look.DECK -> "Deck"
    Look.MULTITRACK -> "Multitrack"
}

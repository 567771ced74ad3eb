/*
 * Shows the theme page: one chip per theme mode, with the stored theme selected. Picking a chip
 * writes the theme through app.edit, and the app recolours once the updated settings come back.
 */
package com.zaltefen.ma.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zaltefen.ma.R
import com.zaltefen.ma.core.model.MaSettings
import com.zaltefen.ma.core.model.ThemeMode
import com.zaltefen.ma.data.AppContainer
import com.zaltefen.ma.ui.components.MaPage

/** Each theme mode paired with its label, in the order shown. */
private val themes = listOf(
    ThemeMode.PAPER to R.string.settings_theme_paper,
    ThemeMode.SUMI to R.string.settings_theme_sumi,
    ThemeMode.SYSTEM to R.string.settings_theme_system,
)

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ThemeScreen(app: AppContainer, settings: MaSettings, back: () -> Unit) {
    MaPage(stringResource(R.string.settings_theme)) {
        SettingsBack(back)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            themes.forEach { (mode, label) ->
                FilterChip(
                    selected = settings.theme == mode,
                    onClick = { app.edit { it.copy(theme = mode) } },
                    label = { Text(stringResource(label)) },
                )
            }
        }
    }
}

/*
 * The idle threshold chooser: one chip per supported threshold, labelled with its duration in the
 * given locale. The chip matching the stored threshold is selected, and picking one writes it
 * through app.edit.
 */
package com.zaltefen.ma.ui.settings

import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.zaltefen.ma.core.format.DurationFormat
import com.zaltefen.ma.core.model.MaSettings
import com.zaltefen.ma.core.model.SettingsValidator
import com.zaltefen.ma.data.AppContainer
import java.util.Locale

/** Emits the chips only; the caller places them, for example in a FlowRow. */
@Composable
fun IdleThresholdOptions(settings: MaSettings, app: AppContainer, locale: Locale) {
    SettingsValidator.idleThresholds.forEach { seconds ->
        FilterChip(
            selected = settings.idleThresholdSec == seconds,
            onClick = { app.edit { it.copy(idleThresholdSec = seconds) } },
            label = { Text(DurationFormat.localized(seconds, locale)) },
        )
    }
}

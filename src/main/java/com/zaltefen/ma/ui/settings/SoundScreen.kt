/*
 * Shows the sound settings page: the main sound switch, a chooser each for the break start and
 * end sounds, the volume, haptics and a preview button. The choices and switches write through
 * app.edit. The volume slider moves a local copy while dragging and stores only the released
 * value, so a drag does not queue one settings write per step. The preview plays the chosen start
 * sound through app.sound with the current settings, so it stays silent while sound is off.
 */
package com.zaltefen.ma.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zaltefen.ma.R
import com.zaltefen.ma.core.model.MaSettings
import com.zaltefen.ma.core.model.SettingsValidator
import com.zaltefen.ma.data.AppContainer
import com.zaltefen.ma.ui.components.MaPage
import com.zaltefen.ma.ui.schedule.MaSwitch

/** Display names for the names in SettingsValidator.sounds. */
private val soundNames = mapOf(
    "bowl" to R.string.sound_bowl,
    "wood" to R.string.sound_wood,
    "drop" to R.string.sound_drop,
    "chime" to R.string.sound_chime,
    "breath" to R.string.sound_breath,
    "koto" to R.string.sound_koto,
    "none" to R.string.sound_none,
)

@Composable
fun SoundScreen(app: AppContainer, settings: MaSettings, back: () -> Unit) {
    // Keyed on the stored volume, so a value coming back from the store replaces the local copy.
    var volume by remember(settings.volume) { mutableFloatStateOf(settings.volume) }

    MaPage(stringResource(R.string.settings_sound)) {
        SettingsBack(back)
        MaSwitch(stringResource(R.string.settings_sound_enabled), settings.soundEnabled) {
            app.edit { s -> s.copy(soundEnabled = it) }
        }

        Text(stringResource(R.string.settings_start_sound))
        SoundChoices(settings.startSound) { sound -> app.edit { it.copy(startSound = sound) } }
        Text(stringResource(R.string.settings_end_sound))
        SoundChoices(settings.endSound) { sound -> app.edit { it.copy(endSound = sound) } }

        Text(stringResource(R.string.settings_volume))
        Slider(
            value = volume,
            onValueChange = { volume = it },
            onValueChangeFinished = { app.edit { it.copy(volume = volume) } },
        )
        MaSwitch(stringResource(R.string.settings_haptics), settings.haptics) {
            app.edit { s -> s.copy(haptics = it) }
        }

        OutlinedButton(onClick = { app.sound.play(settings.startSound, settings) }) {
            Text(stringResource(R.string.common_preview))
        }
    }
}

/** One chip per sound in SettingsValidator.sounds, with the selected name marked. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SoundChoices(selected: String, select: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        SettingsValidator.sounds.forEach { sound ->
            FilterChip(
                selected = selected == sound,
                onClick = { select(sound) },
                label = { Text(stringResource(soundNames.getValue(sound))) },
            )
        }
    }
}

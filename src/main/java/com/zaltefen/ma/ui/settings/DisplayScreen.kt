/*
 * Shows the display settings page: a choice between the small window and the full screen for the
 * break screen, each with its explanation, and a switch to reduce motion. Every control writes
 * through app.edit, so the selection moves only once the caller passes in the updated settings.
 */
package com.zaltefen.ma.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.zaltefen.ma.R
import com.zaltefen.ma.core.model.DisplayMode
import com.zaltefen.ma.core.model.MaSettings
import com.zaltefen.ma.data.AppContainer
import com.zaltefen.ma.ui.components.MaPage
import com.zaltefen.ma.ui.schedule.MaSwitch

/** Each display mode paired with its title and body strings, in the order shown. */
private val modes = listOf(
    Triple(DisplayMode.WINDOW, R.string.settings_display_window, R.string.settings_display_window_body),
    Triple(DisplayMode.FULLSCREEN, R.string.settings_display_fullscreen, R.string.settings_display_fullscreen_body),
)

@Composable
fun DisplayScreen(app: AppContainer, settings: MaSettings, back: () -> Unit) {
    MaPage(stringResource(R.string.settings_display)) {
        SettingsBack(back)
        modes.forEach { (mode, title, body) ->
            // The whole row is one radio target, so tapping the title or the body selects it.
            Row(
                modifier = Modifier.fillMaxWidth().selectable(
                    selected = settings.displayMode == mode,
                    onClick = { app.edit { it.copy(displayMode = mode) } },
                    role = Role.RadioButton,
                ),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                RadioButton(selected = settings.displayMode == mode, onClick = null)
                Column(Modifier.weight(1f)) {
                    Text(stringResource(title), style = MaterialTheme.typography.titleMedium)
                    Text(stringResource(body))
                }
            }
        }
        Text(stringResource(R.string.settings_display_note_android), style = MaterialTheme.typography.bodySmall)
        MaSwitch(stringResource(R.string.settings_reduce_motion), settings.reduceMotion) {
            app.edit { s -> s.copy(reduceMotion = it) }
        }
    }
}

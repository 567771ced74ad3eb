/*
 * Shows the settings hub and switches between its sub-pages by keeping one nullable page in saved
 * state, where null means the root menu. Menu rows set that page directly, and each sub-screen
 * gets a shared back callback built from backPage. Nested pages therefore return to their parent,
 * while top-level pages return to the root. Deleting data goes through a two-stage dialog tracked
 * by its own saved counter, and only the second confirmation calls app.resetAll().
 */
package com.zaltefen.ma.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zaltefen.ma.R
import com.zaltefen.ma.core.model.MaSettings
import com.zaltefen.ma.core.util.installedVersion
import com.zaltefen.ma.data.AppContainer
import com.zaltefen.ma.ui.components.MaPage
import com.zaltefen.ma.ui.theme.LocalMaColors

@Composable
fun SettingsScreen(app: AppContainer, settings: MaSettings) {
    // Because this is rememberSaveable, the open sub-page survives activity recreation instead of
    // falling back to the root menu.
    var page by rememberSaveable { mutableStateOf<Page?>(null) }
    var resetStage by rememberSaveable { mutableIntStateOf(0) } // 0 none, 1 first confirmation, 2 final.
    // Each call moves up one level, for example DISPLAY goes to GENERAL, a second call goes to
    // null (the root), and the BackHandler then turns off.
    val back = remember(page) { { page = backPage(page) } }
    // This is only enabled away from the root, so at the root the system back gesture is not
    // intercepted here.
    BackHandler(enabled = page != null, onBack = back)
    when (page) {
        null -> MaPage(stringResource(R.string.settings_title)) {
            val colors = LocalMaColors.current
            // The order of this list is the order of the rows on screen, and each pair links a
            // destination to its row icon.
            val entries = listOf(
                Page.GENERAL to Icons.Outlined.Tune,
                Page.SOUND to Icons.AutoMirrored.Outlined.VolumeUp,
                Page.THEME to Icons.Outlined.Palette,
                Page.LANGUAGE to Icons.Outlined.Language,
                Page.ABOUT to Icons.Outlined.Info,
            )
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = colors.surface,
                border = BorderStroke(1.dp, colors.border),
            ) {
                Column {
                    // A divider goes before every row except the first, so the five rows get four
                    // dividers inside the bordered card.
                    entries.forEachIndexed { index, (target, icon) ->
                        if (index > 0) HorizontalDivider(color = colors.border)
                        SettingsRow(target.label, icon) { page = target }
                    }
                }
            }
            // This only opens the first confirmation stage and deletes nothing.
            TextButton(onClick = { resetStage = 1 }) {
                Text(
                    stringResource(R.string.settings_reset_data),
                    color = Color(0xFFFB7185),
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            Text(
                stringResource(R.string.settings_version_value, installedVersion()),
                color = colors.secondary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // General gets callbacks to its two nested pages, and backPage maps both of them back to
        // GENERAL.
        Page.GENERAL -> GeneralScreen(app, settings, back,
            { page = Page.DISPLAY }, { page = Page.IDLE })
        Page.DISPLAY -> DisplayScreen(app, settings, back)
        Page.IDLE -> IdleScreen(app, settings, back)
        Page.SOUND -> SoundScreen(app, settings, back)
        Page.THEME -> ThemeScreen(app, settings, back)
        Page.LANGUAGE -> LanguageScreen(app, settings, back)
        // Evidence is reached only from About, which is why backPage sends it back to ABOUT.
        Page.ABOUT -> AboutScreen(back, { page = Page.EVIDENCE })
        Page.EVIDENCE -> EvidenceScreen(app.exercises, back)
    }
    // Confirming at stage 1 moves to stage 2 and swaps the body text. Confirming at stage 2 resets
    // the stage to 0 and then calls app.resetAll(). Dismissing or cancelling at either stage
    // returns to 0 without resetting anything.
    if (resetStage != 0) AlertDialog(
        onDismissRequest = { resetStage = 0 },
        confirmButton = {
            TextButton(onClick = {
                if (resetStage == 1) resetStage = 2
                else { resetStage = 0; app.resetAll() }
            }) { Text(stringResource(R.string.common_confirm), color = Color(0xFFFB7185)) }
        },
        dismissButton = { TextButton(onClick = { resetStage = 0 }) { Text(stringResource(R.string.common_cancel)) } },
        title = { Text(stringResource(R.string.settings_reset_data)) },
        text = { Text(stringResource(if (resetStage == 1) R.string.settings_reset_data_body else R.string.settings_reset_data_confirm)) },
    )
}

/**
 * Nested pages map to their parent, while every other value, including top-level pages and null,
 * maps to the root (null).
 */
private fun backPage(page: Page?): Page? = when (page) {
    Page.DISPLAY, Page.IDLE -> Page.GENERAL
    Page.EVIDENCE -> Page.ABOUT
    else -> null
}

@Composable
private fun SettingsRow(label: Int, icon: ImageVector, onClick: () -> Unit) {
    val colors = LocalMaColors.current
    Surface(onClick = onClick, color = colors.surface) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Surface(shape = RoundedCornerShape(10.dp), color = colors.alt) {
                Icon(icon, null, Modifier.padding(8.dp).size(20.dp), tint = colors.text)
            }
            // weight(1f) lets the label fill the remaining width, which pushes the chevron to the
            // row's end.
            Text(stringResource(label), modifier = Modifier.weight(1f), color = colors.text, style = MaterialTheme.typography.bodyLarge)
            Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, Modifier.size(20.dp), tint = colors.secondary)
        }
    }
}

@Composable
fun SettingsBack(back: () -> Unit) {
    TextButton(onClick = back) {
        Text(stringResource(R.string.common_back), style = MaterialTheme.typography.labelLarge)
    }
}

/*
 * Shows the settings destination by passing the app container and the current settings snapshot to
 * SettingsScreen.
 */
package com.zaltefen.ma.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import com.zaltefen.ma.core.model.MaSettings
import com.zaltefen.ma.data.AppContainer
import com.zaltefen.ma.ui.settings.SettingsScreen

internal class AppNavSettingsScreen(
  private val app: AppContainer,
  private val settings: State<MaSettings>,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Reading settings.value here subscribes this composable to settings, so SettingsScreen is
    // called again with the new values after a change.
    SettingsScreen(app, settings.value)
  }
}

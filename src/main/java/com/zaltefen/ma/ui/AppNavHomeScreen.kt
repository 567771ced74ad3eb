/*
 * Hosts the home destination by passing the app container and the current settings and engine
 * state values to HomeScreen.
 */
package com.zaltefen.ma.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import com.zaltefen.ma.core.model.EngineState
import com.zaltefen.ma.core.model.MaSettings
import com.zaltefen.ma.data.AppContainer
import com.zaltefen.ma.ui.home.HomeScreen

internal class AppNavHomeScreen(
  private val app: AppContainer,
  private val settings: State<MaSettings>,
  private val engineState: State<EngineState>,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Reading both State values here makes this composable recompose whenever either one changes.
    HomeScreen(app, settings.value, engineState.value)
  }
}

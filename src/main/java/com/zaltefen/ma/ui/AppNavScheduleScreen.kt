/*
 * Renders the schedule destination by handing the app container, the current settings and the
 * current engine state to ScheduleScreen.
 */
package com.zaltefen.ma.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import com.zaltefen.ma.core.model.EngineState
import com.zaltefen.ma.core.model.MaSettings
import com.zaltefen.ma.data.AppContainer
import com.zaltefen.ma.ui.schedule.ScheduleScreen

internal class AppNavScheduleScreen(
  private val app: AppContainer,
  private val settings: State<MaSettings>,
  private val engineState: State<EngineState>,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Because both State values are read here, a change to either one recomposes the screen with
    // the new snapshot.
    ScheduleScreen(app, settings.value, engineState.value)
  }
}

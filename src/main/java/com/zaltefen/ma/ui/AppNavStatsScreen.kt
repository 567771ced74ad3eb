/*
 * Shows the statistics destination by building its data with rememberStats from the app container
 * and handing the result to StatsScreen.
 */
package com.zaltefen.ma.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.zaltefen.ma.data.AppContainer
import com.zaltefen.ma.ui.stats.StatsScreen
import com.zaltefen.ma.ui.stats.rememberStats

internal class AppNavStatsScreen(
  private val app: AppContainer,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Unlike the other destinations, this one takes no settings or engine state.
    StatsScreen(rememberStats(app))
  }
}

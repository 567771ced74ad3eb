/*
 * The Compose root that MainActivity shows inside MaTheme. Until onboarding is complete it shows
 * OnboardingScreen, whose language choice and finish write settings through app.edit. Afterwards
 * it shows a bottom navigation bar with the four tabs and a NavHost that starts at home.
 */
package com.zaltefen.ma.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.zaltefen.ma.R
import com.zaltefen.ma.ma
import com.zaltefen.ma.ui.onboarding.OnboardingScreen

@Composable
fun MaRoot() {
  // app supplies the settings, the engine and the edit function. Its flows are collected below as
  // State objects rather than as plain values.
  val app = LocalContext.current.ma
  // collectAsStateWithLifecycle stops collecting while the activity is below STARTED and resumes
  // with the latest value.
  val settings = app.settings.collectAsStateWithLifecycle()
  val engineState = app.engine.state.collectAsStateWithLifecycle()
  Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
    // finish sets onboardingComplete through app.edit, and the new settings value recomposes this
    // branch into the tab layout.
    if (!settings.value.onboardingComplete) {
      OnboardingScreen(
        locale = settings.value.locale,
        changeLocale = { code -> app.edit { it.copy(locale = code) } },
        finish = { app.edit { it.copy(onboardingComplete = true) } },
      )
    } else {
      // The controller is created only in the tab branch, so navigation starts fresh at home once
      // onboarding completes.
      val nav = rememberNavController()
      val current = nav.currentBackStackEntryAsState()
      // Routes and labels in the order of maNavigationIcons.
      val bottomBar = remember(nav) {
        AppNavBottomBarContent(
          listOf(
            "home" to R.string.home_title,
            "schedule" to R.string.schedule_title,
            "stats" to R.string.stats_title,
            "settings" to R.string.settings_title,
          ),
          nav,
          current,
        )
      }
      // These holders are keyed on app only, yet they stay current because settings and
      // engineState are passed as State holders that the screens read each time they compose.
      val home = remember(app) { AppNavHomeScreen(app, settings, engineState) }
      val schedule = remember(app) { AppNavScheduleScreen(app, settings, engineState) }
      val stats = remember(app) { AppNavStatsScreen(app) }
      val settingsScreen = remember(app) { AppNavSettingsScreen(app, settings) }
      // The Scaffold's inner padding keeps the NavHost's content clear of the bottom bar.
      Scaffold(bottomBar = { NavigationBar { bottomBar(this) } }) { padding ->
        NavHost(nav, startDestination = "home", modifier = Modifier.padding(padding)) {
          // Each screen holder is called with the destination's animated content scope and its
          // back stack entry.
          composable("home") { home(this, it) }
          composable("schedule") { schedule(this, it) }
          composable("stats") { stats(this, it) }
          composable("settings") { settingsScreen(this, it) }
        }
      }
    }
  }
}

/*
 * Fills a navigation bar row with one item per tab, highlighting the tab whose route matches the
 * current destination and navigating to that route on click.
 */
package com.zaltefen.ma.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zaltefen.ma.ui.components.maNavigationIcons

/** 下方導覽列：每個分頁一個項目，點擊時切換到該分頁路由。 */
internal class AppNavBottomBarContent(
  private val tabs: List<Pair<String, Int>>,
  private val nav: NavHostController,
  private val current: State<NavBackStackEntry?>,
) {
  @Composable
  operator fun invoke(scope: RowScope) {
    tabs.forEachIndexed { i, (route, labelRes) ->
      val currentRoute = current.value?.destination?.route
      // If there is no back-stack entry or no route, no tab is selected.
      val selected = currentRoute == route
      val onNavClick = remember(nav, route) {
        {
          nav.navigate(route) {
            // Popping back to home and saving state keeps tab switches from stacking entries;
            // restoreState brings back a tab's saved state, and launchSingleTop avoids a duplicate
            // top entry.
            popUpTo("home") { saveState = true }
            restoreState = true
            launchSingleTop = true
          }
        }
      }
      scope.NavigationBarItem(
        selected = selected,
        onClick = onNavClick,
        icon = { AppNavTabIcon(i) },
        label = { AppNavTabLabel(labelRes) },
      )
    }
  }
}

/** Tab icon: the navigation icon at the tab's index; the label beside it names the tab. */
@Composable
private fun AppNavTabIcon(i: Int) {
  Icon(maNavigationIcons[i], contentDescription = null)
}

/** Tab label: the tab's title text. */
@Composable
private fun AppNavTabLabel(labelRes: Int) {
  Text(stringResource(labelRes))
}

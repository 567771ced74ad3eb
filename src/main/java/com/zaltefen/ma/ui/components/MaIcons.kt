package com.zaltefen.ma.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

// Outlined icons for the navigation destinations, in display order.
val maNavigationIcons: List<ImageVector> = listOf(
    Icons.Outlined.RadioButtonUnchecked,
    Icons.Outlined.Schedule,
    Icons.Outlined.BarChart,
    Icons.Outlined.Tune,
)

// Outlined icons drawn inside controls, such as the stepper's minus and plus buttons.
object MaSymbol {
    val add: ImageVector = Icons.Outlined.Add
    val remove: ImageVector = Icons.Outlined.Remove
}

/**
 * Draws a symbol without its own description; the control around it carries the spoken label.
 */
@Composable
fun MaIcon(symbol: ImageVector) {
    Icon(symbol, contentDescription = null)
}

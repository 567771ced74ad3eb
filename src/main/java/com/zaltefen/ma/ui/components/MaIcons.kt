package com.zaltefen.ma.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.ui.graphics.vector.ImageVector

// Outlined icons for the navigation destinations, in display order.
val maNavigationIcons: List<ImageVector> = listOf(
    Icons.Outlined.RadioButtonUnchecked,
    Icons.Outlined.Schedule,
    Icons.Outlined.BarChart,
    Icons.Outlined.Tune,
)

/*
 * One palette's colour roles; MaTheme maps most of them onto Material scheme slots and publishes
 * the whole set via LocalMaColors.
 */
package com.zaltefen.ma.ui.theme

import androidx.compose.ui.graphics.Color

data class MaColors(
    val background: Color,
    val surface: Color,
    val alt: Color,
    val text: Color,
    val secondary: Color,
    val border: Color,
    val accent: Color,
    val onAccent: Color,
    val micro: Color,
    val microSoft: Color,
)

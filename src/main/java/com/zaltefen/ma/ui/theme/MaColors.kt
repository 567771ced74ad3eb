/*
 * One palette's colour roles; MaTheme maps most of them onto Material scheme slots and publishes
 * the whole set via LocalMaColors.
 */
package com.zaltefen.ma.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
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

/**
 * Fixed light and dark palettes, plus the composition local that MaTheme fills with whichever one
 * it picks.
 */
val Paper = MaColors(
    background = Color(0xFFF7F3EB),
    surface = Color(0xFFFFFCF6),
    alt = Color(0xFFEFE8DA),
    text = Color(0xFF1B1916),
    secondary = Color(0xFF6D6558),
    border = Color(0xFFE2D8C7),
    accent = Color(0xFFC2452A),
    onAccent = Color(0xFFFFF8F2),
    micro = Color(0xFF3F7D63),
    microSoft = Color(0xFFDCEBE2),
)

val Sumi = MaColors(
    background = Color(0xFF0E0D0B),
    surface = Color(0xFF181613),
    alt = Color(0xFF232019),
    text = Color(0xFFF3EEE2),
    secondary = Color(0xFFA69C8B),
    border = Color(0xFF332E25),
    accent = Color(0xFFF0764F),
    onAccent = Color(0xFF1A0F0A),
    micro = Color(0xFF7FBFA1),
    microSoft = Color(0xFF1C2B23),
)

/**
 * Static local: reading it outside MaTheme yields Paper, and changing the provided value
 * recomposes the whole provided subtree rather than only its readers.
 */
val LocalMaColors = staticCompositionLocalOf { Paper }

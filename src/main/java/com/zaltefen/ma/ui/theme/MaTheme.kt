/*
 * Resolves the mode to a palette, overlays it on Material's default light or dark scheme, and
 * provides both to content.
 */
package com.zaltefen.ma.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.zaltefen.ma.core.model.ThemeMode

@Composable
fun MaTheme(mode: ThemeMode, content: @Composable () -> Unit) {
    // True for SUMI, and for SYSTEM while the device is dark; other modes give Paper with the
    // light scheme.
    val sum = mode == ThemeMode.SUMI ||
        (mode == ThemeMode.SYSTEM && isSystemInDarkTheme())
    val palette = if (sum) Sumi else Paper
    val base = if (sum) darkColorScheme() else lightColorScheme()
    // Unlisted slots keep the base scheme's defaults; micro and microSoft reach content only
    // through LocalMaColors.
    val scheme = base.copy(
        primary = palette.accent,
        onPrimary = palette.onAccent,
        background = palette.background,
        onBackground = palette.text,
        surface = palette.surface,
        onSurface = palette.text,
        surfaceVariant = palette.alt,
        onSurfaceVariant = palette.secondary,
        outline = palette.border,
    )
    CompositionLocalProvider(LocalMaColors provides palette) {
        MaterialTheme(colorScheme = scheme, typography = MaType, content = content)
    }
}

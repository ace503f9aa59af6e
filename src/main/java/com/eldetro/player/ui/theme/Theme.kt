/*
 * Maps a theme name to an accent color and wraps content in a dark TV Material color scheme that
 * uses this accent as its primary. The CyanAccent getter reads that primary from composables
 * inside this theme.
 */
package com.eldetro.player.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme

val RedAccent = Color(0xFFFF1744)
val GreenAccent = Color(0xFF00E676)
val YellowAccent = Color(0xFFFFEA00)
val MagentaAccent = Color(0xFFD500F9)

/**
 * Matching is exact and case-sensitive, so "cyan", the default "Cyan" and any unknown name all
 * fall to CyanDefault.
 */
fun getThemePrimaryColor(themeName: String): Color {
    return when (themeName) {
        "Magenta" -> MagentaAccent
        "Yellow" -> YellowAccent
        "Red" -> RedAccent
        "Green" -> GreenAccent
        else -> CyanDefault
    }
}

@Composable
fun EldeTroTheme(
    themeName: String = "Cyan",
    content: @Composable () -> Unit
) {
    val primaryColor = getThemePrimaryColor(themeName)
    
    val darkColorScheme = darkColorScheme(
        primary = primaryColor,
        onPrimary = BackgroundDark,
        background = BackgroundDark,
        onBackground = TextPrimary,
        surface = SurfaceDark,
        onSurface = TextPrimary,
        surfaceVariant = NavRailBackground
    )

    MaterialTheme(
        colorScheme = darkColorScheme,
        content = content
    )
}

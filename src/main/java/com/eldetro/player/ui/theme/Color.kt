package com.eldetro.player.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.tv.material3.MaterialTheme

val CyanDefault = Color(0xFF00E5FF)
/**
 * Resolves to the active theme's primary, so it can be read only inside a composable under
 * EldeTroTheme; CyanDefault is the fixed fallback.
 */
val CyanAccent: Color
    @Composable get() = MaterialTheme.colorScheme.primary

val BackgroundDark = Color(0xFF101010)
val SurfaceDark = Color(0xFF1E1E1E)
val TextPrimary = Color(0xFFFFFFFF)
val TextSecondary = Color(0xFFAAAAAA)
val NavRailBackground = Color(0xFF121212)

val PurpleAccent = Color(0xFF9D00FF)

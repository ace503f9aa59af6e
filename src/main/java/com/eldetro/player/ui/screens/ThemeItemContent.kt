/*
 * Draws one round color swatch per theme for a lazy list and lets the user pick a theme by
 * clicking it. Each item finds its theme name by index and reads the current theme from the shared
 * State to decide whether to draw the white selection ring. A single interaction source per item
 * feeds both focus tracking and clicks, and the focus state controls the inner dot. A click only
 * writes the theme name to the settings repository.
 */
package com.eldetro.player.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.eldetro.player.domain.repository.SettingsRepository
import com.eldetro.player.ui.theme.getThemePrimaryColor

class ThemeItemContent(
    private val themes: List<String>,
    private val currentTheme: State<String>,
    private val settingsRepo: SettingsRepository,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val themeName = themes[index]
        // Reading the State's value during composition makes this item recompose when the current
        // theme changes.
        val isSelected = themeName == currentTheme.value
        // remember keeps the same interaction source across recompositions, so focus tracking is
        // not reset.
        val themeInteractionSource = remember { MutableInteractionSource() }
        val isFocused by themeInteractionSource.collectIsFocusedAsState()
        // Modifier order makes the ring: the 40dp circle is white only when selected, and the 4dp
        // padding leaves a 32dp circle in the theme color, so a 4dp white band shows around it.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(if (isSelected) Color.White else Color.Transparent)
                .padding(4.dp)
                .clip(CircleShape)
                .background(getThemePrimaryColor(themeName))
                .focusable(interactionSource = themeInteractionSource)
                .clickable(interactionSource = themeInteractionSource, indication = null) {
                    // With indication set to null there is no ripple, so the focus dot is the only
                    // visual feedback.
                    settingsRepo.themeColor = themeName
                },
            contentAlignment = Alignment.Center
        ) {
            // Inner dot marks the focused swatch
            if (isFocused) {
                Box(modifier = Modifier
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.5f)))
            }
        }
    }
}

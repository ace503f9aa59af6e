/*
 * Draws a fixed-width, scrollable side menu for a TV screen and passes every choice back to the
 * caller as a route string through onNavigate. AppNavigationRail builds one NavItem per entry, and
 * each entry reports its own fixed string. The highlighted entry is found by comparing
 * currentRoute with that entry's string. Each NavItem keeps its own focus state, so focus
 * highlighting needs nothing from the caller. Strings such as "toggle_data_saver", "clear_cache"
 * and "exit" travel the same path as screen routes, and only the caller decides what each one
 * means.
 */
package com.eldetro.player.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.DataUsage
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.eldetro.player.ui.theme.CyanAccent
import com.eldetro.player.ui.theme.Typography

@Composable
fun AppNavigationRail(
    currentRoute: String,
    deviceCode: String = "",
    isDataSaverEnabled: Boolean = false,
    onNavigate: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The outer Box paints the background over the full 220dp height, so the strip stays filled
    // even when the scrolling Column inside is shorter.
    Box(modifier = modifier.fillMaxHeight().width(220.dp).background(MaterialTheme.colorScheme.surfaceVariant)) {
        // Vertical scrolling keeps the lower entries and the ID and version lines reachable on
        // screens too short to show the whole list.
        Column(
            modifier = Modifier.fillMaxHeight().width(220.dp)
                .verticalScroll(rememberScrollState())
                .padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Each entry is selected when currentRoute equals its own string. For example, with
            // currentRoute "movies" only the entry on this line's third line below is highlighted,
            // apart from any entry that has focus.
            NavItem(Icons.Default.PlayArrow, "S\u157c\u15e9\u15f0S \ua4c4\u142f", currentRoute == "home") { onNavigate("home") }
            NavItem(Icons.AutoMirrored.Filled.PlaylistAdd, "Плейлисты / EPG", currentRoute == "add_playlist") { onNavigate("add_playlist") }
            NavItem(Icons.Default.Link, "Фильмы", currentRoute == "movies") { onNavigate("movies") }
            // This entry takes its selected state from isDataSaverEnabled rather than from the
            // route, so it shows whether the mode is on no matter which screen is open.
            NavItem(Icons.Default.DataUsage, "Эконом режим", isDataSaverEnabled) { onNavigate("toggle_data_saver") }
            NavItem(Icons.Default.Settings, "Настройки", currentRoute == "settings") { onNavigate("settings") }
            NavItem(Icons.AutoMirrored.Filled.Chat, "Telegram", currentRoute == "telegram") { onNavigate("telegram") }
            NavItem(Icons.Default.Favorite, "Поддержка проекта", currentRoute == "support") { onNavigate("support") }
            // The clear-cache entry here and the exit entry below pass a constant false, so they
            // light up only while focused.
            NavItem(Icons.Default.Delete, "Очистить кэш", false) { onNavigate("clear_cache") }
            NavItem(Icons.Default.Info, "Инструкция", currentRoute == "help") { onNavigate("help") }
            NavItem(Icons.AutoMirrored.Filled.ExitToApp, "Выход", false) { onNavigate("exit") }
            Spacer(Modifier.height(8.dp))
            // With the default empty deviceCode the ID line is left out entirely.
            if (deviceCode.isNotEmpty()) {
                Text(
                    text = "ID: $deviceCode",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                    color = Color.Red,
                    fontSize = 36.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }
            Text(
                text = "Версия: 1.2.5",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = Color.White,
                style = Typography.titleMedium
            )
        }
    }
}

@Composable
fun NavItem(icon: ImageVector, label: String, isSelected: Boolean, onClick: () -> Unit) {
    // The source is remembered so it survives recomposition. Because focusable and clickable share
    // it, isFocused follows D-pad focus on this row.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(
                when {
                    // Focus and selection use the same accent, so a focused row and a selected row
                    // look identical.
                    isFocused || isSelected -> CyanAccent
                    else -> Color.Transparent
                }
            )
            .focusable(interactionSource = interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = icon, 
                contentDescription = label,
                tint = if (isFocused || isSelected) Color.Black else MaterialTheme.colorScheme.onSurface
            )
            Spacer(Modifier.width(16.dp))
            Text(
                text = label,
                color = if (isFocused || isSelected) Color.Black else MaterialTheme.colorScheme.onSurface,
                style = Typography.bodyLarge
            )
        }
    }
}

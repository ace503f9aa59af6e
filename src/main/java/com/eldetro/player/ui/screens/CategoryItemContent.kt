/*
 * Draws one category row in a TV list that can take focus and be clicked. The row finds its
 * category name by index, checks it against the shared set of locked names, and picks its
 * background and text colors from focus and lock state. A click builds a ToggleCategoryLockAction
 * from the settings repository, view model and category name, and runs it at once. Lock state
 * arrives as a Compose State, so reading its value during composition recomposes the row whenever
 * the set changes.
 */
package com.eldetro.player.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

import com.eldetro.player.domain.repository.SettingsRepository
import com.eldetro.player.ui.theme.CyanAccent
import com.eldetro.player.ui.theme.Typography

private class CategoryItemContent(
    private val categories: List<String>,
    private val lockedCategories: State<Set<String>>,
    private val settingsRepo: SettingsRepository,
    private val viewModel: HomeViewModel
) {
    @Composable
    operator fun invoke(index: Int) {
        // The index must lie in 0 until categories.size, or this lookup fails before anything is
        // drawn.
        val cat = categories[index]
        val isLocked = lockedCategories.value.contains(cat)
        // focusable and clickable share this one source, so isFocused reflects focus from either
        // of them. remember keeps the same source across recompositions.
        val interactionSource = remember { MutableInteractionSource() }
        val isFocused by interactionSource.collectIsFocusedAsState()

        // Focus takes priority over lock, so a focused locked row shows CyanAccent instead of the
        // red tint.
        val backgroundColor = when {
            isFocused -> CyanAccent
            isLocked -> Color.Red.copy(alpha = 0.2f)
            else -> Color.Transparent
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(4.dp))
                .background(backgroundColor)
                .focusable(interactionSource = interactionSource)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = {
                        ToggleCategoryLockAction(settingsRepo, viewModel, cat)()
                    }
                )
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A weight of 1f lets the name take all leftover width, which pushes the status label
            // to the row's end.
            Text(
                text = cat,
                modifier = Modifier.weight(1f),
                color = if (isFocused) Color.Black else Color.White,
                style = Typography.bodyMedium
            )

            val statusText = if (isLocked) "🔒 ЗАБЛОК." else "🔓 ОТКРЫТО"
            // For example, a focused locked row gets DarkGray status text and a black name on a
            // CyanAccent background.
            val statusColor = when {
                isFocused -> Color.DarkGray
                isLocked -> Color.Red
                else -> CyanAccent
            }
            Text(
                text = statusText,
                color = statusColor,
                style = Typography.bodyMedium
            )
        }
    }
}

/*
 * Renders one category tile in a lazy grid from shared Compose state, working out its lock status,
 * channel count and focus. A tap goes to CategoryTileClick, which either opens the PIN dialog or
 * opens the category. A long press goes to TogglePinRequest. The tile matching the view model's
 * last viewed category ("Все каналы" when none) gets focus through focusCategoryAfterDelay while
 * no category is open.
 */
package com.eldetro.player.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.eldetro.player.domain.model.Channel

class CategoryGridItem(
    private val displayCategories: List<String>,
    private val state: HomeUiState,
    private val channelsByCategory: Map<String, List<Channel>>,
    private val viewModel: HomeViewModel,
    private val lockedCategoriesState: State<Set<String>>,
    private val unlockedCategoriesSessionState: State<Set<String>>,
    private val favoriteChannelsState: State<List<String>>,
    private val viewingCategoryState: MutableState<String?>,
    private val pinDialogCategoryState: MutableState<String>,
    private val pinDialogActionState: MutableState<String>,
    private val pinInputState: MutableState<String>,
    private val pinErrorState: MutableState<Boolean>,
    private val showPinDialogState: MutableState<Boolean>,
    private val selectedCategoryState: MutableState<String>
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        val cat = displayCategories[index]

        val lockedCategories = lockedCategoriesState.value
        val sessionUnlocked = unlockedCategoriesSessionState.value
        // A tile is locked only if its category is marked locked and was not unlocked this
        // session. hasLock below ignores the session, so the lock icon stays on session-unlocked
        // tiles.
        val isLocked = lockedCategories.contains(cat) && !sessionUnlocked.contains(cat)

        // The all-channels count needs state to be HomeUiState.Success, since the cast throws
        // otherwise. An unknown category counts 0.
        val channelCount = if (cat == "Все каналы") {
            (state as HomeUiState.Success).channels.size
        } else if (cat == "Избранные") {
            favoriteChannelsState.value.size
        } else {
            channelsByCategory[cat]?.size ?: 0
        }

        val focusRequester = remember { FocusRequester() }

        val isTargetCategory = cat == (viewModel.lastViewedCategory ?: "Все каналы")

        // Because the effect is keyed on viewingCategory, closing a category (value back to null)
        // focuses the target tile again.
        LaunchedEffect(viewingCategoryState.value, isTargetCategory) {
            focusCategoryAfterDelay(isTargetCategory, focusRequester, viewingCategoryState)
        }

        val hasLock = lockedCategories.contains(cat)

        // The handler is rebuilt only when the lock status or name changes, so after a session
        // unlock a tap opens the category.
        val onClick = remember(isLocked, cat) {
            CategoryTileClick(isLocked, cat, pinDialogCategoryState, pinDialogActionState, pinInputState, pinErrorState, showPinDialogState, selectedCategoryState, viewingCategoryState)
        }

        val onLongClick = TogglePinRequest(cat, viewModel, pinDialogCategoryState, pinDialogActionState, pinInputState, pinErrorState, showPinDialogState)
        CategoryTile(
            cat, channelCount, hasLock, onClick, onLongClick,
            Modifier.focusRequester(focusRequester)
        )
    }
}

/*
 * Renders one cell of a lazy channel grid by position in filteredChannels, reading its current
 * program and favourite flag from shared state. The cell that should take focus is the channel
 * matching the view model's selected URL when that URL is in the list, otherwise the cell at index
 * 0. A click stores the URL in the view model before calling onChannelSelected with the whole
 * list.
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
import com.eldetro.player.domain.model.EpgProgram

class ChannelGridItem(
    private val filteredChannels: List<Channel>,
    private val viewModel: HomeViewModel,
    private val currentProgramsMap: State<Map<String, EpgProgram>>,
    private val favoriteChannels: State<List<String>>,
    private val onChannelSelected: (Channel, List<Channel>) -> Unit,
    private val selectedCategory: MutableState<String>
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // Throws if index is outside filteredChannels, so the grid's item count must come from
        // this same list.
        val ch = filteredChannels[index]
        // Null when the map has no program for this stream URL, and ChannelCard then receives
        // null.
        val currentProgram = currentProgramsMap.value[ch.streamUrl]
        val isFavorite = favoriteChannels.value.contains(ch.streamUrl)
        
        // Safeguard against restoring focus to a channel that no longer exists in this category
        val hasLastSelected = remember(filteredChannels, viewModel.selectedChannelUrl) {
            filteredChannels.any { it.streamUrl == viewModel.selectedChannelUrl }
        }
        // Example: if the selected URL is absent from this list, hasLastSelected is false and only
        // the cell at index 0 requests focus.
        val shouldFocusChannel = if (hasLastSelected) {
            ch.streamUrl == viewModel.selectedChannelUrl
        } else {
            index == 0
        }
        val focusRequester = remember { FocusRequester() }

        // Keyed on shouldFocusChannel, so a cell that later becomes the focus target runs the
        // effect again and requests focus; other cells do nothing.
        LaunchedEffect(Unit, shouldFocusChannel) {
            if (shouldFocusChannel) {
                focusRequester.requestFocus()
            }
        }

        ChannelCard(
            channel = ch,
            currentProgram = currentProgram,
            isFavorite = isFavorite,
            onClick = {
                viewModel.selectedChannelUrl = ch.streamUrl
                onChannelSelected(ch, filteredChannels)
            },
            onLongPress = {
                // Favourites are not toggled from within the favourites category itself
                if (selectedCategory.value != "Избранные") {
                    viewModel.toggleFavorite(ch.streamUrl)
                }
            },
            modifier = Modifier.focusRequester(focusRequester)
        )
    }
}

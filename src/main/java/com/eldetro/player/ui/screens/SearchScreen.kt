/*
 * Searches the home playlist's channels by name as the user types. The query lives in remembered
 * state, and results are recomputed only when the UI state or the query changes. The results feed
 * a grid of channel cards. Clicking a card plays from the filtered list at that card's position. A
 * long press toggles the channel's favourite by stream URL, and the favourites flow then updates
 * the card's mark.
 */
package com.eldetro.player.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.eldetro.player.ui.theme.Typography

/**
 * Channel search: the loaded playlist's channels whose names contain the typed text, in any case.
 */
@Composable
fun SearchScreen(
    homeViewModel: HomeViewModel,
    onPlayClick: (List<com.eldetro.player.domain.model.Channel>, Int) -> Unit
) {
    val uiState by homeViewModel.uiState.collectAsState()
    val favorites by homeViewModel.favoriteChannels.collectAsState()
    var query by remember { mutableStateOf("") }
    // Results are empty when the query is blank or the playlist is not in the Success state. The
    // query is trimmed before matching, so " спорт " matches "Спорт 1". A query of only spaces
    // gives no results rather than every channel.
    val results = remember(uiState, query) {
        val channels = (uiState as? HomeUiState.Success)?.channels ?: emptyList()
        if (query.isBlank()) emptyList() else channels.filter { it.name.contains(query.trim(), ignoreCase = true) }
    }
    val focusRequester = remember { FocusRequester() }
    // This runs once on entry to focus the text field. If the requester is not attached yet, the
    // exception is ignored.
    LaunchedEffect(Unit) {
        try {
            focusRequester.requestFocus()
        } catch (e: Exception) {
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(24.dp)) {
        Text("Поиск каналов", color = Color.White, style = Typography.headlineMedium)
        Spacer(Modifier.height(16.dp))
        // The decoration box draws the placeholder under the inner field only while the query is
        // empty.
        BasicTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester)
                .background(Color.White, RoundedCornerShape(8.dp))
                .padding(16.dp),
            textStyle = Typography.bodyLarge.copy(color = Color.Black),
            singleLine = true,
            decorationBox = { innerTextField ->
                if (query.isEmpty()) Text("Название канала", color = Color.Gray)
                innerTextField()
            }
        )
        Spacer(Modifier.height(16.dp))
        LazyVerticalGrid(
            columns = GridCells.Adaptive(180.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Item keys come from StreamKeyAt built over the current results. The grid requires
            // them to be unique within one results list.
            items(results.size, key = StreamKeyAt(results)) { index ->
                val channel = results[index]
                // No programme is passed to search cards. onClick hands over the filtered results
                // and the index into them, not the full playlist.
                ChannelCard(
                    channel = channel,
                    currentProgram = null,
                    isFavorite = favorites.contains(channel.streamUrl),
                    onClick = { onPlayClick(results, index) },
                    onLongPress = { homeViewModel.toggleFavorite(channel.streamUrl) }
                )
            }
        }
    }
}

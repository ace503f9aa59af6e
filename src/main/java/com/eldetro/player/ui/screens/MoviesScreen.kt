/*
 * Lets the user switch between saved movie playlists and browse the chosen one. The playlist list
 * lives in settingsRepository and the loaded items in MoviesViewModel. On entering composition it
 * loads defaultPlaylistUrl only if the view model has no selected playlist yet, so a playlist
 * already chosen stays loaded. While isEditing is true the InputUrlScreen editor replaces the
 * whole screen; otherwise a sidebar of playlists sits beside the loaded items. Items show as one
 * horizontal row per category, and a click hands the full item list and the item's index in it to
 * onMovieClick.
 */
package com.eldetro.player.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.eldetro.player.domain.model.Channel
import com.eldetro.player.ui.theme.CyanAccent
import com.eldetro.player.ui.theme.Typography

/**
 * The saved movie playlists beside the items of the chosen one (defaultPlaylistUrl until one is
 * chosen), grouped by category. "Добавить" opens the form that adds, picks and deletes them.
 */
@Composable
fun MoviesScreen(
    viewModel: MoviesViewModel,
    defaultPlaylistUrl: String,
    onMovieClick: (List<Channel>, Int) -> Unit
) {
    val settings = viewModel.settingsRepository
    val playlists by settings.savedMoviePlaylistsFlow.collectAsState()
    val uiState by viewModel.uiState.collectAsState()
    // Plain remember, so the editor closes if the screen leaves composition.
    var isEditing by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the check runs each time the screen enters composition, not on every
        // recomposition.
        if (viewModel.selectedPlaylistUrl == null) viewModel.loadPlaylist(defaultPlaylistUrl)
    }

    if (isEditing) {
        // onSave always saves first and then closes the editor. The playlist is loaded only when
        // the URL is not blank, while a blank URL is still passed to saveMoviePlaylist.
        InputUrlScreen(
            title = "Плейлист фильмов",
            initialUrl = "",
            showNameField = true,
            savedPlaylists = playlists,
            onSave = { url, name ->
                settings.saveMoviePlaylist(name, url)
                if (url.isNotBlank()) viewModel.loadPlaylist(url)
                isEditing = false
            },
            onCancel = { isEditing = false },
            onDeletePlaylist = { settings.deleteMoviePlaylist(it) }
        )
        // The early return keeps the browser out of composition while the editor is open.
        return
    }

    Row(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.width(280.dp).fillMaxHeight().background(Color(0xFF1E1E1E)).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Фильмы и сериалы", color = CyanAccent, style = Typography.headlineMedium)
            Button(onClick = { isEditing = true }) { Text("Добавить") }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Items have no keys, so each one is tracked by its position in the list.
                items(playlists.size) { index ->
                    val playlist = playlists[index]
                    // A click loads that playlist. The highlight matches on URL, so two saved
                    // entries with the same URL are both highlighted.
                    Surface(
                        onClick = { viewModel.loadPlaylist(playlist.url) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
                        colors = ClickableSurfaceDefaults.colors(
                            containerColor = if (playlist.url == viewModel.selectedPlaylistUrl) Color.White.copy(alpha = 0.2f) else MaterialTheme.colorScheme.surfaceVariant,
                            contentColor = Color.White,
                            focusedContainerColor = CyanAccent,
                            focusedContentColor = Color.Black
                        )
                    ) {
                        Text(playlist.name, modifier = Modifier.padding(12.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
        Box(modifier = Modifier.weight(1f).fillMaxHeight().padding(16.dp)) {
            // The same HomeUiState type that drives HomeScreen drives this pane.
            when (val state = uiState) {
                is HomeUiState.Loading -> CircularProgressIndicator(color = CyanAccent, modifier = Modifier.align(Alignment.Center))
                is HomeUiState.Error -> Text(state.message, color = Color.Red, style = Typography.titleLarge, modifier = Modifier.align(Alignment.Center))
                is HomeUiState.Success -> LazyColumn(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    // The rows follow state.categories; a category with no matching items still
                    // shows its title above an empty row.
                    items(state.categories.size) { categoryIndex ->
                        val category = state.categories[categoryIndex]
                        Text(category, color = Color.White, style = Typography.titleLarge)
                        Spacer(Modifier.height(8.dp))
                        // Holds indices into the full list rather than the items, so a click can
                        // pass a position in state.channels. For example, if items 0 and 3 are in
                        // a category, its second card sends index 3. Every category scans the
                        // whole list.
                        val indices = state.channels.indices.filter { state.channels[it].category == category }
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            items(indices.size) { i ->
                                val item = state.channels[indices[i]]
                                // Movies reuse the channel card with no programme and no favourite
                                // mark, and a long press does nothing.
                                ChannelCard(
                                    channel = item,
                                    currentProgram = null,
                                    isFavorite = false,
                                    onClick = { onMovieClick(state.channels, indices[i]) },
                                    onLongPress = {},
                                    modifier = Modifier.width(180.dp)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

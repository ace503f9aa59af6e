package com.eldetro.player.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * "Плейлисты / EPG": the playlist form with the saved playlists, and under it the EPG sources with
 * their editor; the screen scrolls to the focused part.
 */
@Composable
fun SourcesScreen(
    homeViewModel: HomeViewModel,
    onBack: () -> Unit,
    onSourceSelected: () -> Unit
) {
    val settings = homeViewModel.settingsRepository
    val savedPlaylists by settings.savedPlaylistsFlow.collectAsState()
    var isEditingEpg by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // Inside verticalScroll the height is unbounded, so the embedded form gets a fixed 460 dp.
        Box(modifier = Modifier.fillMaxWidth().height(460.dp)) {
            InputUrlScreen(
                title = "Плейлист",
                initialUrl = settings.getCustomPlaylistUrl() ?: "",
                initialName = settings.getCustomPlaylistName() ?: "",
                showNameField = true,
                savedPlaylists = savedPlaylists,
                onSave = { url, name ->
                    // The name goes first, so the URL is saved to the list under it.
                    settings.setCustomPlaylistName(name)
                    settings.setCustomPlaylistUrl(url)
                    homeViewModel.reloadPlaylist()
                    onSourceSelected()
                },
                onCancel = onBack,
                onDeletePlaylist = { homeViewModel.deletePlaylist(it) },
                isEmbedded = true
            )
        }
        // The list's LazyColumn needs a bounded height; the editor takes its own, so that it scrolls into view.
        Box(modifier = if (isEditingEpg) Modifier.fillMaxWidth() else Modifier.fillMaxWidth().height(420.dp)) {
            if (isEditingEpg) {
                // selectedEpgSource is set before the flag flips, so the editor composes with the
                // chosen source. Back or save only returns to the list.
                EpgEditScreen(
                    viewModel = homeViewModel,
                    sourceToEdit = homeViewModel.selectedEpgSource,
                    onNavigateBack = { isEditingEpg = false },
                    onSaved = { isEditingEpg = false }
                )
            } else {
                // Back from the list leaves the whole screen, unlike back from the editor.
                EpgListScreen(
                    viewModel = homeViewModel,
                    onNavigateBack = onBack,
                    onEditEpg = { source ->
                        homeViewModel.selectedEpgSource = source
                        isEditingEpg = true
                    },
                    isEmbedded = true
                )
            }
        }
    }
}

/*
 * Loads a movie playlist through its own PlaylistRepository, built with its own file name, and
 * publishes the outcome as a HomeUiState flow for screens to collect. loadPlaylist records the
 * chosen URL at once. Then, on the IO dispatcher, it sets Loading, fetches the items and publishes
 * either the error text or the items with their categories.
 */
package com.eldetro.player.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.eldetro.player.domain.repository.PlaylistRepository
import com.eldetro.player.domain.repository.SettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The movie playlists and the loaded one. Its copy is kept apart from the home playlist's.
 */
class MoviesViewModel(application: Application) : AndroidViewModel(application) {
    val settingsRepository = SettingsRepository(application)
    private val repository = PlaylistRepository(application, "movies_playlist.m3u")

    private val _uiState = MutableStateFlow<HomeUiState>(HomeUiState.Loading)
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    var selectedPlaylistUrl: String? = null
        private set

    fun loadPlaylist(url: String) {
        selectedPlaylistUrl = url
        // Each call starts a new coroutine and earlier ones are not cancelled, so with overlapping
        // loads the one that finishes last sets the state.
        viewModelScope.launch(Dispatchers.IO) {
            _uiState.value = HomeUiState.Loading
            val items = repository.fetchPlaylist(url)
            _uiState.value = if (items.isEmpty()) {
                HomeUiState.Error("Плейлист пуст или не найден")
            } else {
                // distinct keeps first-appearance order: item categories A, B, A give [A, B].
                HomeUiState.Success(items, items.map { it.category }.distinct())
            }
        }
    }
}

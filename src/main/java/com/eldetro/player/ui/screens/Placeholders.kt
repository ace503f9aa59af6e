package com.eldetro.player.ui.screens

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.lifecycle.AndroidViewModel
import com.eldetro.player.domain.model.Channel
import com.eldetro.player.domain.repository.SettingsRepository

// Smallest compiling forms, each to be written by its own issue.
@Composable fun SourcesScreen(homeViewModel: HomeViewModel, onBack: () -> Unit, onSourceSelected: () -> Unit) {}
internal class PlaylistClickAction(val onSave: (String, String) -> Unit, val pl: SettingsRepository.SavedPlaylist, val showDeleteDialog: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit { override fun invoke() {} }
internal class PlaylistLongClickAction(val pl: SettingsRepository.SavedPlaylist, val a: androidx.compose.runtime.MutableState<String>, val b: androidx.compose.runtime.MutableState<String>, val c: androidx.compose.runtime.MutableState<Long>, val d: androidx.compose.runtime.MutableState<Boolean>, val e: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit { override fun invoke() {} }
@Composable internal fun PlaylistItemActions(pl: SettingsRepository.SavedPlaylist, onDeletePlaylist: (String) -> Unit) {}
class MoviesViewModel(application: Application) : AndroidViewModel(application)
@Composable fun MoviesScreen(viewModel: MoviesViewModel, defaultPlaylistUrl: String, onMovieClick: (List<Channel>, Int) -> Unit) {}
@Composable fun SearchScreen(homeViewModel: HomeViewModel, onPlayClick: (List<Channel>, Int) -> Unit) {}
@Composable fun SupportScreen() {}

package com.eldetro.player.ui.screens

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.lifecycle.AndroidViewModel
import com.eldetro.player.domain.model.Channel

// Smallest compiling forms, each to be written by its own issue.
class MoviesViewModel(application: Application) : AndroidViewModel(application)
@Composable fun MoviesScreen(viewModel: MoviesViewModel, defaultPlaylistUrl: String, onMovieClick: (List<Channel>, Int) -> Unit) {}
@Composable fun SupportScreen() {}

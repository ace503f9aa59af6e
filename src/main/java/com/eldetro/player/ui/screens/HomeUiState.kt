package com.eldetro.player.ui.screens

import com.eldetro.player.domain.model.Channel

/**
 * Loading, Success and Error are the only screen states, so a when over them needs no else branch.
 */
sealed class HomeUiState {
    object Loading : HomeUiState()
    // Not a data class: each Success is a new value, so one published again after an EPG reload
    // reaches its observers.
    class Success(val channels: List<Channel>, val categories: List<String>) : HomeUiState()
    data class Error(val message: String) : HomeUiState()
}

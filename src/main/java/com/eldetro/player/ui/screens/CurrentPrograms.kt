/*
 * Maps each channel's stream URL to the EPG program found for its tvgId and name, calling the
 * repository once per channel in list order.
 */
package com.eldetro.player.ui.screens

import com.eldetro.player.domain.model.Channel
import com.eldetro.player.domain.model.EpgProgram

suspend fun loadCurrentPrograms(
    filteredChannels: List<Channel>,
    viewModel: HomeViewModel
): Map<String, EpgProgram?> {
    // Channels that share a stream URL keep only the program of the last one in the list.
    return filteredChannels.associate { ch ->
         ch.streamUrl to viewModel.epgRepository
            .findCurrentProgram(ch.tvgId, ch.name)
    }
}

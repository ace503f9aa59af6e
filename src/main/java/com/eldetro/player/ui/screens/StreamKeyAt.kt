package com.eldetro.player.ui.screens

import com.eldetro.player.domain.model.Channel

class StreamKeyAt(
    private val filteredChannels: List<Channel>
) : (Int) -> String {
    override fun invoke(index: Int): String {
        // Appending the index keeps keys unique when two channels share a stream URL; for example,
        // "url" at indices 0 and 3 gives "url0" and "url3".
        return "${filteredChannels[index].streamUrl}$index"
    }
}

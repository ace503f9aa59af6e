package com.eldetro.player.ui.screens

import com.eldetro.player.domain.model.Channel

class StreamKeyAt(
    private val filteredChannels: List<Channel>
) : (Int) -> String {
    override fun invoke(index: Int): String {
        // Appending the index after a "#" keeps keys unique when two channels share a stream URL;
        // for example, "url" at indices 0 and 3 gives "url#0" and "url#3". Without the separator,
        // "u11" at 0 and "u1" at 10 would both give "u110".
        return "${filteredChannels[index].streamUrl}#$index"
    }
}

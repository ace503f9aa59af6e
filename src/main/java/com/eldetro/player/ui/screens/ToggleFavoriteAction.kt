/*
 * Passes a fixed channel's stream URL to the favorite-toggle callback, then stamps the shared
 * last-interaction time with the current wall-clock milliseconds.
 */
package com.eldetro.player.ui.screens

import androidx.compose.runtime.MutableLongState
import com.eldetro.player.domain.model.Channel

internal class ToggleFavoriteAction(
    private val onToggleFavorite: (String) -> Unit,
    private val channel: Channel,
    private val lastInteractionTimeState: MutableLongState,
) : Function0<Unit> {
    override fun invoke() {
        onToggleFavorite(channel.streamUrl)
        setLastInteractionTime(lastInteractionTimeState, System.currentTimeMillis())
    }
}

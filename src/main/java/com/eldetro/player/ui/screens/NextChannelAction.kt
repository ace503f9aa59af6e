/*
 * Moves the shared channel index forward by one and records the time of the interaction.
 */
package com.eldetro.player.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import com.eldetro.player.domain.model.Channel

internal class NextChannelAction(
    private val channels: List<Channel>,
    private val currentIndexState: MutableIntState,
    private val lastInteractionTimeState: MutableLongState,
) : Function0<Unit> {
    override fun invoke() {
        // The index is clamped to the last position instead of wrapping: with 5 channels, index 4
        // stays 4. An empty list gives -1.
        val newIndex =
            (currentIndex(currentIndexState) + 1).coerceAtMost(channels.size - 1)
        setCurrentIndex(currentIndexState, newIndex)
        setLastInteractionTime(lastInteractionTimeState, System.currentTimeMillis())
    }
}

/*
 * Moves the shared channel index back by one and records the time of the interaction.
 */
package com.eldetro.player.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState

internal class PreviousChannelAction(
    private val currentIndexState: MutableIntState,
    private val lastInteractionTimeState: MutableLongState,
) : Function0<Unit> {
    override fun invoke() {
        // The index is clamped at 0 without wrapping, so index 0 stays 0.
        val newIndex = (currentIndex(currentIndexState) - 1).coerceAtLeast(0)
        setCurrentIndex(currentIndexState, newIndex)
        setLastInteractionTime(lastInteractionTimeState, System.currentTimeMillis())
    }
}

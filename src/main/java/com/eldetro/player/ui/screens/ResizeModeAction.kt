/*
 * Moves the player's resize mode one step through a fixed three-mode cycle on each call and
 * records the time of the interaction.
 */
package com.eldetro.player.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.media3.ui.AspectRatioFrameLayout

internal class ResizeModeAction(
    private val resizeModeState: MutableIntState,
    private val lastInteractionTimeState: MutableLongState,
) : Function0<Unit> {
    override fun invoke() {
        // Cycles fit (0) -> fill (3) -> zoom (4) -> fit
        setResizeMode(
            resizeModeState,
            when (resizeMode(resizeModeState)) {
                // Any stored value not matched here, whether zoom or something else, falls through
                // to else and returns to fit.
                AspectRatioFrameLayout.RESIZE_MODE_FIT -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                AspectRatioFrameLayout.RESIZE_MODE_FILL -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
        )
        // The interaction time is refreshed on every press, whichever mode results.
        setLastInteractionTime(lastInteractionTimeState, System.currentTimeMillis())
    }
}

/*
 * Closes the info panel and opens the archive list in one step, then stamps the shared
 * last-interaction time with the current wall-clock milliseconds.
 */
package com.eldetro.player.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class HideInfoPanelAction(
    private val isInfoPanelVisibleState: MutableState<Boolean>,
    private val showArchiveListState: MutableState<Boolean>,
    private val lastInteractionTimeState: MutableLongState,
) : Function0<Unit> {
    override fun invoke() {
        setInfoPanelVisible(isInfoPanelVisibleState, false)
        setShowArchiveList(showArchiveListState, true)
        setLastInteractionTime(lastInteractionTimeState, System.currentTimeMillis())
    }
}

/*
 * Replaces the info panel with the channel list by hiding the panel and showing the list, then
 * stamps the shared last-interaction time with the current milliseconds.
 */
package com.eldetro.player.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class ShowChannelListAction(
    private val isInfoPanelVisibleState: MutableState<Boolean>,
    private val showChannelListState: MutableState<Boolean>,
    private val lastInteractionTimeState: MutableLongState,
) : Function0<Unit> {
    override fun invoke() {
        setInfoPanelVisible(isInfoPanelVisibleState, false)
        setShowChannelList(showChannelListState, true)
        setLastInteractionTime(lastInteractionTimeState, System.currentTimeMillis())
    }
}

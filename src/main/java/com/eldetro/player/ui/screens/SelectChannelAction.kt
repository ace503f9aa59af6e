package com.eldetro.player.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/**
 * A pick in the channel list: plays that channel, shows its info panel and restarts the list's
 * close timer.
 */
internal class SelectChannelAction(
    private val index: Int,
    private val currentIndexState: MutableIntState,
    private val lastSelectedTimeState: MutableLongState,
    private val isInfoPanelVisibleState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The index is fixed when the action is built, so each row carries its own. The time is
     * written directly rather than through a setter.
     */
    override fun invoke() {
        setCurrentIndex(currentIndexState, index)
        setInfoPanelVisible(isInfoPanelVisibleState, true)
        lastSelectedTimeState.longValue = System.currentTimeMillis()
    }
}

/*
 * Thin accessors over Compose state holders, each reading or writing the holder's value directly.
 * The writes go to snapshot state, so any composable that reads those holders recomposes after
 * them.
 */
package com.eldetro.player.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

// Reads and writes of the player's states, shared by the action classes.

internal fun currentIndex(state: MutableIntState): Int = state.intValue
internal fun setCurrentIndex(state: MutableIntState, index: Int) { state.intValue = index }
/**
 * This takes the same holder type as the current index. Which holder the caller passes decides
 * which value is read.
 */
internal fun resizeMode(state: MutableIntState): Int = state.intValue
internal fun setResizeMode(state: MutableIntState, mode: Int) { state.intValue = mode }
internal fun setLastInteractionTime(state: MutableLongState, time: Long) { state.longValue = time }
internal fun setInfoPanelVisible(state: MutableState<Boolean>, visible: Boolean) { state.value = visible }
internal fun setShowChannelList(state: MutableState<Boolean>, show: Boolean) { state.value = show }
internal fun setShowArchiveList(state: MutableState<Boolean>, show: Boolean) { state.value = show }

package com.eldetro.player.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.media3.common.Player
import com.eldetro.player.domain.model.Channel
import com.eldetro.player.domain.repository.PlaybackPositionRepository
import com.eldetro.player.utils.UpdateInfo

// Smallest compiling forms, each to be written by its own issue.
@Composable fun UpdateDialog(updateInfo: UpdateInfo, downloadProgress: Int, onUpdate: () -> Unit, onDismiss: () -> Unit) {}
@Composable fun VideoPlayer(
    channels: List<Channel>, currentIndex: Int, playbackPositionRepository: PlaybackPositionRepository, catchupUrl: String?,
    modifier: Modifier, onChannelChange: (Int) -> Unit, onControllerVisibilityChanged: (Boolean) -> Unit,
    onToggleChannelList: () -> Unit, onTap: () -> Unit, onShowQuickMenu: () -> Unit, isDataSaverEnabled: Boolean,
    antiFreezeMode: Int, resizeMode: Int, isOverlayVisible: Boolean, onEnableDataSaver: () -> Unit,
    content: @Composable (Player) -> Unit
) {}

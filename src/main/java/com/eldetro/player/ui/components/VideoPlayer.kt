/*
 * Owns one ExoPlayer per anti-freeze mode and drives it from the composable's inputs: the buffer
 * profile, the data-saver size cap and the URL to play. Changing antiFreezeMode builds a new
 * player, and the old one is released in the first effect's onDispose. Changing the URL swaps the
 * media item and saves a VOD position first. Key events on the wrapping Box turn OK, the arrows
 * and a held OK into the callbacks. The PlayerView shows the video, and content draws on top with
 * the same Player.
 */
package com.eldetro.player.ui.components

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.eldetro.player.domain.model.Channel
import com.eldetro.player.domain.repository.PlaybackPositionRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * One player for the screen: it plays catchupUrl when set, else the current channel's stream.
 * Left/Right change the channel while no overlay is shown, Up/Down open the channel list, a long
 * OK opens the quick menu and a tap on the video calls onTap. A VOD item resumes where it was left.
 */
@Composable
fun VideoPlayer(
    channels: List<Channel>,
    currentIndex: Int,
    playbackPositionRepository: PlaybackPositionRepository,
    catchupUrl: String?,
    modifier: Modifier = Modifier,
    onChannelChange: (Int) -> Unit,
    onControllerVisibilityChanged: (Boolean) -> Unit,
    onToggleChannelList: () -> Unit,
    onTap: () -> Unit,
    onShowQuickMenu: () -> Unit,
    isDataSaverEnabled: Boolean,
    antiFreezeMode: Int,
    resizeMode: Int,
    isOverlayVisible: Boolean,
    onEnableDataSaver: () -> Unit,
    content: @Composable (Player) -> Unit
) {
    val context = LocalContext.current
    // Anti-freeze mode 0 buffers the most, 2 the least (min, max, to start, after a stall; ms).
    val player = remember(antiFreezeMode) {
        // Mode 1, for example, starts playing after 2.5 s of media and resumes 5 s after a stall.
        // Any mode other than 0 or 1 gets the smallest buffers.
        val loadControl = when (antiFreezeMode) {
            0 -> DefaultLoadControl.Builder().setBufferDurationsMs(30_000, 120_000, 5_000, 10_000).build()
            1 -> DefaultLoadControl.Builder().setBufferDurationsMs(15_000, 60_000, 2_500, 5_000).build()
            else -> DefaultLoadControl.Builder().setBufferDurationsMs(2_500, 15_000, 1_000, 2_000).build()
        }
        ExoPlayer.Builder(context).setLoadControl(loadControl).build()
    }
    // Held as updated state because the listener below is added once per player and would
    // otherwise keep the flag and callback from its first composition.
    val currentIsDataSaverEnabled = rememberUpdatedState(isDataSaverEnabled)
    val currentOnEnableDataSaver = rememberUpdatedState(onEnableDataSaver)
    // Declared first, so it is disposed last: a VOD position is saved before the release.
    DisposableEffect(player) {
        player.addListener(object : Player.Listener {
            // A stream that fails without data saver gets another try with the smaller video.
            override fun onPlayerError(error: PlaybackException) {
                // Once isDataSaverEnabled comes back true, later errors no longer call the
                // callback.
                if (!currentIsDataSaverEnabled.value) currentOnEnableDataSaver.value()
            }
        })
        onDispose { player.release() }
    }

    // Data saver limits the video to 854x480.
    LaunchedEffect(player, isDataSaverEnabled) {
        // Int.MAX_VALUE lifts the cap when data saver is off. The effect reruns when the player or
        // the flag changes, so a rebuilt player gets the cap too.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setMaxVideoSize(if (isDataSaverEnabled) 854 else Int.MAX_VALUE, if (isDataSaverEnabled) 480 else Int.MAX_VALUE)
            .build()
    }

    val channel = channels.getOrNull(currentIndex)
    // A catch-up URL wins over the channel stream. With no channel at currentIndex and no catch-up
    // URL, url is null and no media is set.
    val url = catchupUrl ?: channel?.streamUrl
    // Catch-up playback is never resumed from a saved position or saved, even on a VOD channel.
    val isVod = channel?.isVod == true && catchupUrl == null
    // Keyed on url, so a channel switch first disposes the old effect. That saves the old VOD
    // position under its own URL before the new item is loaded.
    DisposableEffect(player, url) {
        if (url != null) {
            player.setMediaItem(MediaItem.fromUri(url))
            // Seeks before prepare so playback starts at the saved spot; a URL with no saved
            // position starts at 0.
            if (isVod) player.seekTo(playbackPositionRepository.getPosition(url))
            player.prepare()
            player.playWhenReady = true
        }
        onDispose {
            if (isVod && url != null) playbackPositionRepository.savePosition(url, player.currentPosition)
        }
    }

    val scope = rememberCoroutineScope()
    // A one-slot array remembered across recompositions. It holds the pending long-press job,
    // which the key handler can replace without touching Compose state.
    val longPressJob = remember { arrayOfNulls<Job>(1) }
    Box(
        modifier = modifier
            .background(Color.Black)
            .onKeyEvent { event ->
                val isOk = event.isOk
                when {
                    isOk && event.type == KeyEventType.KeyDown -> {
                        // Held OK for half a second is a long press.
                        if (longPressJob[0]?.isActive != true) {
                            longPressJob[0] = scope.launch {
                                delay(500)
                                onShowQuickMenu()
                            }
                        }
                        // Returns false so the event is not consumed and stays available to other
                        // handlers.
                        false
                    }
                    isOk && event.type == KeyEventType.KeyUp -> {
                        // Releasing OK before 500 ms cancels the timer, so the quick menu never
                        // opens. After the menu has opened, the cancel does nothing.
                        longPressJob[0]?.cancel()
                        false
                    }
                    // From here only KeyDown counts, and while an overlay is shown the arrows are
                    // left unconsumed.
                    event.type != KeyEventType.KeyDown || isOverlayVisible -> false
                    // The bounds checks stop at the list ends: Right on the last channel or Left
                    // on the first channel is not consumed.
                    event.key == Key.DirectionRight && currentIndex < channels.size - 1 -> {
                        onChannelChange(currentIndex + 1); true
                    }
                    event.key == Key.DirectionLeft && currentIndex > 0 -> {
                        onChannelChange(currentIndex - 1); true
                    }
                    event.key == Key.DirectionUp || event.key == Key.DirectionDown -> {
                        onToggleChannelList(); true
                    }
                    else -> false
                }
            }
            .focusable()
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onTap)
    ) {
        // The factory runs once. update runs on recomposition, so a player rebuilt by an
        // anti-freeze change, or a new resizeMode, reaches the existing PlayerView.
        AndroidView(
            factory = { PlayerView(it).apply {
                this.player = player
                setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
                    onControllerVisibilityChanged(visibility == View.VISIBLE)
                })
            } },
            modifier = Modifier.fillMaxSize(),
            update = { it.player = player; it.resizeMode = resizeMode }
        )
        // Composed after the AndroidView, so overlays sit above the video.
        content(player)
    }
}

/** The remote's OK key. */
internal val KeyEvent.isOk: Boolean
    get() = key == Key.DirectionCenter || key == Key.Enter || key == Key.NumPadEnter

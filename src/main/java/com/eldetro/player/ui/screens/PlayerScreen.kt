/*
 * Shows a full-screen TV player and stacks overlays on top of it: an info panel, a quick menu, an
 * archive list on the left and a channel list on the right. Every piece of screen state is a
 * remembered Compose variable. A key-preview handler on the outer Box opens and closes the
 * overlays, and LaunchedEffects keyed on that state run the auto-hide timers and move focus.
 * Channel changes from the player callbacks, the info-panel buttons and the list all write
 * currentIndex, which clears catchup, reloads the current and next EPG programs and shows the info
 * panel. Picking an archive entry sets a catchup URL for VideoPlayer, and Back clears it.
 */
package com.eldetro.player.ui.screens

import android.util.Log
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.tv.material3.Text
import com.eldetro.player.domain.model.Channel
import com.eldetro.player.domain.model.EpgProgram
import com.eldetro.player.domain.repository.EpgRepository
import com.eldetro.player.domain.repository.PlaybackPositionRepository
import com.eldetro.player.ui.components.VideoPlayer
import com.eldetro.player.ui.theme.CyanAccent
import com.eldetro.player.ui.theme.Typography
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * favoriteChannels holds stream URLs, and onToggleFavorite receives a channel's streamUrl.
 * isDataSaverEnabled, onEnableDataSaver and antiFreezeMode go straight to VideoPlayer. onClose
 * runs only when Back finds no overlay, panel or catchup left to close.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PlayerScreen(
    channels: List<Channel>,
    startIndex: Int,
    epgRepository: EpgRepository,
    playbackPositionRepository: PlaybackPositionRepository,
    favoriteChannels: List<String>,
    onToggleFavorite: (String) -> Unit,
    isDataSaverEnabled: Boolean = false,
    onEnableDataSaver: () -> Unit = {},
    antiFreezeMode: Int = 0,
    onClose: () -> Unit
) {
    // startIndex is read only on first composition, because the value is remembered; later changes
    // to startIndex do not move playback.
    var currentIndex by remember { mutableIntStateOf(startIndex) }
    var isInfoPanelVisible by remember { mutableStateOf(false) }
    var isQuickMenuVisible by remember { mutableStateOf(false) }
    var showChannelList by remember { mutableStateOf(false) }
    var showArchiveList by remember { mutableStateOf(false) }
    var isExoControllerVisible by remember { mutableStateOf(false) }
    // Cycles FIT to FILL to ZOOM and back to FIT. Any other value falls back to FIT on the next
    // press.
    var resizeMode by remember { mutableIntStateOf(AspectRatioFrameLayout.RESIZE_MODE_FIT) }
    // null means the live stream; a non-null URL makes VideoPlayer play that archive item instead.
    var currentCatchupUrl by remember { mutableStateOf<String?>(null) }
    // Stays 0 until the first click in the channel list. After that, each click writes a new
    // timestamp and so restarts the list's close timer.
    var lastSelectedTime by remember { mutableLongStateOf(0L) }
    // Used as a LaunchedEffect key, so each new timestamp cancels and restarts the info-panel and
    // archive auto-hide countdowns.
    var lastInteractionTime by remember { mutableLongStateOf(System.currentTimeMillis()) }

    // Attached only to the channel-list row at currentIndex. Requesting focus before that row is
    // composed throws, which is why the callers catch exceptions.
    val itemFocusRequester = remember { FocusRequester() }
    // Remembered at screen level and shared with the channel LazyColumn, so the scroll position
    // outlives the list being closed. It starts scrolled to startIndex.
    val listState = rememberLazyListState(startIndex)

    // Reset catchup URL when the channel changes
    LaunchedEffect(currentIndex) {
        // Also runs on first composition, when the URL is already null. After that, any channel
        // switch drops back to live.
        currentCatchupUrl = null
    }

    // Collected so the EPG lookups below are keyed on it and run again when the name-to-id map
    // changes.
    val channelNameToId by epgRepository.channelNameToId.collectAsState()

    // Logs on every recomposition, with the current index.
    Log.d("ShamTvRecomposition", "PlayerScreen recomposed: currentIndex=$currentIndex")

    // Sets the repository flag while this screen is in composition and clears it in onDispose when
    // the screen leaves.
    DisposableEffect(Unit) {
        epgRepository.isPlayerActive = true
        onDispose { epgRepository.isPlayerActive = false }
    }

    // Focuses the selected row when the list opens. FocusRequester throws if no node is attached
    // yet, and that failure is swallowed here.
    LaunchedEffect(showChannelList) {
        if (showChannelList) {
            try {
                itemFocusRequester.requestFocus()
            } catch (e: Exception) {
            }
        }
    }

    // Auto-hide info panel after 3 seconds of inactivity, but only if no lists are open; the
    // countdown starts again when a list closes.
    LaunchedEffect(isInfoPanelVisible, lastInteractionTime, showChannelList, showArchiveList) {
        // For example, the panel is shown at t=0 and a key-up at t=2 s stamps lastInteractionTime.
        // The effect restarts and hides the panel at t=5 s.
        if (isInfoPanelVisible && !showChannelList && !showArchiveList) {
            delay(3000)
            isInfoPanelVisible = false
        }
    }

    // Keyed only on lastSelectedTime, so the list closes 3.5 s after the last click in it. Merely
    // opening the list starts no timer.
    LaunchedEffect(lastSelectedTime) {
        if (lastSelectedTime > 0L && showChannelList) {
            delay(3500)
            showChannelList = false
        }
    }

    // Closes the archive 7 s after it opens or after the last key-up. Because key-ups are stamped
    // in the preview handler, navigating inside the list also extends the time.
    LaunchedEffect(showArchiveList, lastInteractionTime) {
        if (showArchiveList) {
            delay(7000)
            showArchiveList = false
        }
    }

    // onPreviewKeyEvent runs before the focused child sees the key. Returning true consumes the
    // event; returning false lets it continue to the player or the lists.
    Box(
        modifier = Modifier.fillMaxSize()
            .onPreviewKeyEvent { event ->
                Log.d("ShamTvInput", "PlayerScreen onPreviewKeyEvent: type=${event.type} key=${event.key}")

                // Let the player controller handle D-pad keys while it is visible
                if (event.type == KeyEventType.KeyDown && !showChannelList && !showArchiveList) {
                    // Returning false leaves these key-downs to the player's controller while it
                    // is shown and no list is open.
                    if (isExoControllerVisible && (event.key in listOf(
                            Key.DirectionLeft,
                            Key.DirectionRight,
                            Key.DirectionCenter,
                            Key.Enter
                        ))
                    ) return@onPreviewKeyEvent false
                    if (event.key == Key.DirectionRight) return@onPreviewKeyEvent false
                    if (event.key == Key.DirectionLeft) return@onPreviewKeyEvent false
                }

                // Handle key actions
                if (event.type == KeyEventType.KeyUp) {
                    // Every key-up stamps the time, including the ones handled below, so any press
                    // restarts the auto-hide countdowns.
                    lastInteractionTime = System.currentTimeMillis()
                    
                    // Show info panel, leaving the key to the player
                    if ((event.key == Key.DirectionCenter || 
                        event.key == Key.Enter ||
                        event.key == Key.NumPadEnter) &&
                        !showChannelList && !showArchiveList && !isQuickMenuVisible) {
                        // Returning false lets the player still receive the OK key-up after the
                        // panel is shown. This branch is skipped while a list or the quick menu is
                        // open.
                        isInfoPanelVisible = true
                        return@onPreviewKeyEvent false
                    }
                    
                    // Channel list toggle
                    if (event.key == Key.Menu || event.key == Key.Settings) {
                        // Menu or Settings toggles the list whatever else is shown, and the key is
                        // consumed.
                        showChannelList = !showChannelList
                        return@onPreviewKeyEvent true
                    }

                    // BACK handling: close lists/menus, then the info panel, then catchup, then the player
                    if (event.key == Key.Back) {
                        // Order of priority: channel list, archive (which reopens the info panel),
                        // quick menu, info panel, catchup, then close. For example, while watching
                        // catchup with the panel up, the first Back hides the panel, the second
                        // returns to live and the third calls onClose.
                        when {
                            showChannelList -> { showChannelList = false; return@onPreviewKeyEvent true }
                            showArchiveList -> { showArchiveList = false; isInfoPanelVisible = true; return@onPreviewKeyEvent true }
                            isQuickMenuVisible -> { isQuickMenuVisible = false; return@onPreviewKeyEvent true }
                            isInfoPanelVisible -> { isInfoPanelVisible = false; return@onPreviewKeyEvent true }
                            currentCatchupUrl != null -> { currentCatchupUrl = null; return@onPreviewKeyEvent true }
                            else -> { onClose(); return@onPreviewKeyEvent true }
                        }
                    }
                }
                // Any other key, and any key-down not handled above, is passed on unconsumed.
                false
            }
    ) {
        // On the first composition and on every channel change, the panel is shown and its 3 s
        // countdown restarts.
        LaunchedEffect(currentIndex) {
            isInfoPanelVisible = true
            lastInteractionTime = System.currentTimeMillis()
        }

        // Attached to VideoPlayer's modifier so focus can be pulled back to the player.
        val playerFocusRequester = remember { FocusRequester() }

        // Return focus to the player when no overlay holds it
        LaunchedEffect(showChannelList, isInfoPanelVisible, showArchiveList, isQuickMenuVisible) {
            // The info panel is a key but not a condition, so showing or hiding it also sends
            // focus back to the player. Only the two lists and the quick menu keep focus away.
            if (!showChannelList && !showArchiveList && !isQuickMenuVisible) {
                try {
                    playerFocusRequester.requestFocus()
                } catch (e: Exception) {
                }
            }
        }

        // getOrNull yields null for an empty list or an out-of-range index. The overlays that need
        // a channel then do not render.
        val channel = channels.getOrNull(currentIndex)
        var currentProgram by remember { mutableStateOf<EpgProgram?>(null) }
        var nextProgram by remember { mutableStateOf<EpgProgram?>(null) }

        // Both programs are cleared first, so the panel never shows the previous channel's EPG
        // while the new lookup runs. The panel opens on its own only when a current program is
        // found and no list or quick menu is open.
        LaunchedEffect(channel?.tvgId, channel?.name, channelNameToId) {
            if (channel != null) {
                currentProgram = null
                nextProgram = null
                val (cur, next) = epgRepository.findCurrentAndNextPrograms(channel.tvgId, channel.name)
                currentProgram = cur
                nextProgram = next
                if (cur != null && !showChannelList && !showArchiveList && !isQuickMenuVisible) {
                    isInfoPanelVisible = true
                    lastInteractionTime = System.currentTimeMillis()
                }
            }
        }

        // 1. Player Layer (Base)
        VideoPlayer(
            channels = channels,
            currentIndex = currentIndex,
            playbackPositionRepository = playbackPositionRepository,
            catchupUrl = currentCatchupUrl,
            modifier = Modifier.fillMaxSize().focusRequester(playerFocusRequester),
            onChannelChange = { newIndex -> currentIndex = newIndex },
            onControllerVisibilityChanged = { visible -> isExoControllerVisible = visible },
            onToggleChannelList = { showChannelList = !showChannelList },
            onTap = { 
                isInfoPanelVisible = !isInfoPanelVisible
                lastInteractionTime = System.currentTimeMillis()
            },
            onShowQuickMenu = {
                isQuickMenuVisible = true
                lastInteractionTime = System.currentTimeMillis()
            },
            isDataSaverEnabled = isDataSaverEnabled,
            antiFreezeMode = antiFreezeMode,
            resizeMode = resizeMode,
            isOverlayVisible = showChannelList || showArchiveList || isInfoPanelVisible || isQuickMenuVisible,
            onEnableDataSaver = onEnableDataSaver
        ) { exoPlayer ->
            // 2. Info panel at the bottom of the player
            if (isInfoPanelVisible) {
                // The panel fills the player area, and the inner Box pins it to the bottom centre.
                Box(modifier = Modifier.fillMaxSize()) {
                    Box(modifier = Modifier.align(Alignment.BottomCenter)) {
                        if (channel != null) {
                            // Favourites are matched by stream URL, not by name.
                            val isFavorite = favoriteChannels.contains(channel.streamUrl)
                            // The six lambdas are passed by position. By what they do, they open
                            // the archive, cycle the resize mode, open the channel list, toggle
                            // the favourite, step to the next channel and step to the previous
                            // channel.
                            PlayerInfoPanel(
                                channel,
                                currentProgram,
                                nextProgram,
                                isFavorite,
                                {
                                    // The panel is hidden before the archive opens; Back from the
                                    // archive shows it again.
                                    isInfoPanelVisible = false
                                    showArchiveList = true
                                    lastInteractionTime = System.currentTimeMillis()
                                },
                                {
                                    resizeMode = when (resizeMode) {
                                        AspectRatioFrameLayout.RESIZE_MODE_FIT -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                                        AspectRatioFrameLayout.RESIZE_MODE_FILL -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                                        else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                                    }
                                    lastInteractionTime = System.currentTimeMillis()
                                },
                                {
                                    isInfoPanelVisible = false
                                    showChannelList = true
                                    lastInteractionTime = System.currentTimeMillis()
                                },
                                {
                                    onToggleFavorite(channel.streamUrl)
                                    lastInteractionTime = System.currentTimeMillis()
                                },
                                {
                                    // Stops at the last index with no wraparound. For example,
                                    // with 10 channels, index 9 stays at 9.
                                    if (currentIndex < channels.size - 1) currentIndex++
                                    lastInteractionTime = System.currentTimeMillis()
                                },
                                {
                                    // Stops at index 0; there is no wrap to the end of the list.
                                    if (currentIndex > 0) currentIndex--
                                    lastInteractionTime = System.currentTimeMillis()
                                },
                                exoPlayer
                            )
                        }
                    }
                }
            }
        }

        // 3. Quick Menu Layer
        if (channel != null && isQuickMenuVisible) {
            // The menu is centred over the player and is shown only when a channel exists, because
            // the "favorite" action needs its streamUrl.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                QuickMenuPanel(
                    { id ->
                        isQuickMenuVisible = false
                        // The menu is closed before the action runs. An id not listed here just
                        // closes the menu and stamps the interaction time.
                        when (id) {
                            "screen" -> {
                                // Uses the same FIT, FILL, ZOOM cycle as the info panel's resize
                                // button.
                                resizeMode = when (resizeMode) {
                                    AspectRatioFrameLayout.RESIZE_MODE_FIT -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                                    AspectRatioFrameLayout.RESIZE_MODE_FILL -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                                    else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                                }
                            }
                            "archive" -> showArchiveList = true
                            "favorite" -> onToggleFavorite(channel.streamUrl)
                        }
                        lastInteractionTime = System.currentTimeMillis()
                    },
                    true
                )
            }
        }

        // 4. Archive Overlay - left side
        if (showArchiveList) {
            // A 400 dp translucent column pinned to the left edge.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(400.dp)
                    .align(Alignment.CenterStart)
                    .background(Color.Black.copy(alpha = 0.85f))
                    .padding(16.dp)
            ) {
                Column {
                    Text("Архив передач", modifier = Modifier.padding(bottom = 16.dp), color = CyanAccent, style = Typography.headlineMedium)

                    val ch = channels.getOrNull(currentIndex)
                    if (ch != null) {
                        // Remembered inside the shown-only block, so closing the archive discards
                        // the list and every reopening fetches it again. The list starts empty
                        // until that fetch returns.
                        var allPrograms by remember { mutableStateOf<List<EpgProgram>>(emptyList()) }
                        LaunchedEffect(ch.tvgId, ch.name, channelNameToId) {
                            allPrograms = epgRepository.findPrograms(ch.tvgId, ch.name)
                        }

                        val archiveFocusRequester = remember { FocusRequester() }
                        // Waits 150 ms so the first row, which carries the requester, is composed
                        // before focus is requested. Any failure is ignored.
                        LaunchedEffect(showArchiveList, allPrograms) {
                            if (showArchiveList && allPrograms.isNotEmpty()) {
                                delay(150)
                                try {
                                    archiveFocusRequester.requestFocus()
                                } catch (e: Exception) {
                                }
                            }
                        }
                        
                        // This text also shows while programs are still loading, since the list
                        // starts empty.
                        if (allPrograms.isEmpty()) {
                            Text("Нет данных о передачах", color = Color.Gray, style = Typography.bodyLarge)
                        } else {
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Only the first row (idx 0) gets archiveFocusRequester, so
                                // opening the archive focuses the earliest program in the list.
                                items(allPrograms.size) { idx ->
                                    val p = allPrograms[idx]
                                    // The time is formatted in the device locale and time zone.
                                    // For example, start at 18:30 on 5 March shows as "05.03
                                    // 18:30".
                                    val timeStr = remember(p.start) {
                                        SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()).format(Date(p.start))
                                    }
                                    // Per-row focus flag that drives the highlight background.
                                    var isFocused by remember { mutableStateOf(false) }

                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .then(if (idx == 0) Modifier.focusRequester(archiveFocusRequester) else Modifier)
                                            .onFocusChanged { isFocused = it.isFocused }
                                            .background(
                                                if (isFocused) CyanAccent.copy(alpha = 0.15f) else Color.Transparent,
                                                RoundedCornerShape(6.dp)
                                            )
                                            .clickable {
                                                // Builds the catchup URL from the program's start
                                                // and stop, which are epoch milliseconds as
                                                // Date(p.start) shows, then closes the list.
                                                // VideoPlayer picks the URL up on the next
                                                // composition.
                                                currentCatchupUrl = ch.getCatchupUrl(p.start, p.stop)
                                                showArchiveList = false
                                            }
                                            .padding(16.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // A fixed 90 dp time column keeps the titles aligned from
                                        // row to row.
                                        Text(
                                            text = timeStr,
                                            color = CyanAccent,
                                            modifier = Modifier.width(90.dp),
                                            style = Typography.labelSmall
                                        )
                                        Spacer(modifier = Modifier.width(8.dp))
                                        // weight(1f) gives the title the rest of the row, cut to
                                        // two lines.
                                        Text(
                                            text = p.title,
                                            color = Color.White,
                                            maxLines = 2,
                                            overflow = TextOverflow.Ellipsis,
                                            style = Typography.labelSmall,
                                            modifier = Modifier.weight(1f)
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Scroll to the current channel and focus it when the list opens
        LaunchedEffect(showChannelList) {
            // Scrolls first so the row at currentIndex is composed and its requester attached,
            // then focuses it after 100 ms. coerceAtLeast(0) keeps a negative index out of
            // scrollToItem.
            if (showChannelList) {
                try {
                    listState.scrollToItem(currentIndex.coerceAtLeast(0))
                    delay(100)
                    itemFocusRequester.requestFocus()
                } catch (e: Exception) {
                }
            }
        }

        // 5. Channel List Overlay (Menu key) - right side
        if (showChannelList) {
             // A 350 dp translucent column pinned to the right edge.
             Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(350.dp)
                    .align(Alignment.CenterEnd)
                    .background(Color.Black.copy(alpha = 0.85f))
                    .padding(16.dp)
             ) {
                 Column {
                     Text("Список каналов", color = CyanAccent, style = Typography.headlineMedium, modifier = Modifier.padding(bottom = 16.dp))
                     Text(
                        "Влево/Вправо - переключение каналов\nДолгое 'ОК' (в плеере) - в избранное", 
                        color = Color.Gray, 
                        style = Typography.bodySmall,
                        modifier = Modifier.padding(bottom = 8.dp)
                     )
                     LazyColumn(
                         state = listState,
                         modifier = Modifier.fillMaxSize(),
                         verticalArrangement = Arrangement.spacedBy(8.dp)
                     ) {
                         // One row per channel. Only the row matching currentIndex carries
                         // itemFocusRequester, which the open-list effects focus.
                         items(channels.size) { index ->
                             val ch = channels[index]
                             // Selection is by position, so it follows currentIndex whether it was
                             // changed here, by the player or from the info panel.
                             val isSelected = index == currentIndex
                             val isFavorite = favoriteChannels.contains(ch.streamUrl)
                             var isFocused by remember { mutableStateOf(false) }

                             // A click switches the channel, shows the panel and stamps
                             // lastSelectedTime, which starts the 3.5 s close timer. A long click
                             // only toggles the favourite by stream URL.
                             Row(
                                 modifier = Modifier
                                     .fillMaxWidth()
                                     .then(if (isSelected) Modifier.focusRequester(itemFocusRequester) else Modifier)
                                     .onFocusChanged { isFocused = it.isFocused }
                                     .background(
                                         when {
                                             // The selected channel's highlight wins over the
                                             // focus highlight, so a focused row that is also
                                             // selected shows the stronger tint.
                                             isSelected -> CyanAccent.copy(alpha = 0.3f)
                                             isFocused -> CyanAccent.copy(alpha = 0.1f)
                                             else -> Color.Transparent
                                         },
                                         RoundedCornerShape(4.dp)
                                     )
                                     .combinedClickable(
                                         onClick = {
                                             currentIndex = index
                                             isInfoPanelVisible = true
                                             lastSelectedTime = System.currentTimeMillis()
                                         },
                                         onLongClick = { onToggleFavorite(ch.streamUrl) }
                                     )
                                     .padding(horizontal = 8.dp, vertical = 4.dp),
                                 verticalAlignment = Alignment.CenterVertically
                             ) {
                                 Text(
                                     text = ch.name,
                                     color = if (isSelected) CyanAccent else Color.White,
                                     maxLines = 1,
                                     overflow = TextOverflow.Ellipsis,
                                     style = Typography.labelSmall,
                                     modifier = Modifier.weight(1f)
                                 )
                                 // The heart marks a channel whose streamUrl is in
                                 // favoriteChannels.
                                 if (isFavorite) {
                                     Text(" ❤️", style = Typography.labelSmall)
                                 }
                                 // The red dot marks channels whose hasArchive is set.
                                 if (ch.hasArchive) {
                                     Text(" 🔴", style = Typography.labelSmall)
                                 }
                             }
                         }
                     }
                 }
             }
        }
    }
}

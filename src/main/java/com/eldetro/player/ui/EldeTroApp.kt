/*
 * The root composable of the app shows a splash for 1.5 seconds, then either a full-screen player
 * or a navigation rail next to the screen picked by a string route. All navigation lives in
 * remembered local state: currentScreen names the route, and a non-null playingChannels list
 * switches the whole UI to PlayerScreen, starting at startIndex. Each screen's play callback sets
 * that list and index, and an effect saves the chosen channel to settings so the next launch can
 * reopen it after the splash. Two overlays are drawn over the rail layout: a timed Telegram dialog
 * and a crash report dialog that is read once from shared preferences.
 */
package com.eldetro.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.eldetro.player.R
import com.eldetro.player.domain.model.Channel
import com.eldetro.player.ui.navigation.AppNavigationRail
import com.eldetro.player.ui.screens.EpgEditScreen
import com.eldetro.player.ui.screens.HelpScreen
import com.eldetro.player.ui.screens.HomeScreen
import com.eldetro.player.ui.screens.HomeViewModel
import com.eldetro.player.ui.screens.MoviesScreen
import com.eldetro.player.ui.screens.MoviesViewModel
import com.eldetro.player.ui.screens.PlayerScreen
import com.eldetro.player.ui.screens.SearchScreen
import com.eldetro.player.ui.screens.SettingsScreen
import com.eldetro.player.ui.screens.SourcesScreen
import com.eldetro.player.ui.screens.SupportScreen
import com.eldetro.player.ui.theme.CyanAccent
import com.eldetro.player.ui.theme.EldeTroTheme
import com.eldetro.player.ui.theme.Typography
import kotlinx.coroutines.delay

/**
 * The state below is held with remember, not rememberSaveable, so it survives recomposition but
 * resets when the activity is recreated.
 */
@Composable
fun EldeTroApp() {
    // viewModel() returns the instance scoped to the current owner, so every screen given this
    // object shares one HomeViewModel.
    val viewModel: HomeViewModel = viewModel()
    val context = LocalContext.current
    // Route strings are matched in the when block further down; any other value leaves the content
    // area empty.
    var currentScreen by remember { mutableStateOf("home") }
    // Null means no player. Setting a list replaces the rail and screens with PlayerScreen until
    // it is reset to null.
    var playingChannels by remember { mutableStateOf<List<Channel>?>(null) }
    var startIndex by remember { mutableStateOf(0) }
    var showTelegramDialog by remember { mutableStateOf(false) }
    
    // The report is cleared from preferences as soon as it is read, so it is shown for one launch
    // only and then lives in memory until dismissed.
    var crashReport by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        val prefs = context.getSharedPreferences("crash_prefs", android.content.Context.MODE_PRIVATE)
        val report = prefs.getString("last_crash_report", null)
        if (report != null) {
            crashReport = report
            prefs.edit().remove("last_crash_report").apply()
        }
    }
    
    val isDataSaverEnabled by viewModel.settingsRepository.isDataSaverEnabledFlow.collectAsState()
    val antiFreezeMode by viewModel.settingsRepository.antiFreezeModeFlow.collectAsState()
    
    // Guards the restore in the splash effect so it is attempted at most once while this state is
    // remembered.
    var hasAutoPlayed by remember { mutableStateOf(false) }
    val viewModelState by viewModel.uiState.collectAsState()
    
    val themeColor by viewModel.settingsRepository.themeColorFlow.collectAsState()
    
    var showSplash by remember { mutableStateOf(true) }
    // After the delay the splash ends and the last played channel is restored from its saved JSON.
    // If nothing was saved or Channel.fromJson returns null, the app just stays on home. A VOD
    // channel also switches the route to movies, so closing the player lands there.
    LaunchedEffect(Unit) {
        delay(1500) // Show splash for 1.5 seconds
        showSplash = false
        if (!hasAutoPlayed) {
            val savedJson = viewModel.settingsRepository.getLastPlayedChannelJson()
            if (savedJson != null) {
                val savedChannel = Channel.fromJson(savedJson)
                if (savedChannel != null) {
                    playingChannels = listOf(savedChannel)
                    startIndex = 0
                    if (savedChannel.isVod) {
                        currentScreen = "movies"
                    }
                }
            }
            // Set even when nothing was restored, so a missing or unreadable entry is not retried.
            hasAutoPlayed = true
        }
    }
    
    // Keyed on both values, so it runs again whenever a new list or start index is chosen,
    // including the restored channel above. The indices check skips an empty list or an index past
    // its end, so nothing is written for them.
    LaunchedEffect(playingChannels, startIndex) {
        val list = playingChannels
        if (list != null && startIndex in list.indices) {
            val channel = list[startIndex]
            viewModel.settingsRepository.setLastPlayedStreamUrl(channel.streamUrl)
            // currentScreen is read when the effect runs, so a non-VOD channel started from the
            // movies route is still saved as a movie.
            viewModel.settingsRepository.setLastPlayedIsMovie(channel.isVod || currentScreen == "movies")
            viewModel.settingsRepository.setLastPlayedChannelJson(channel.toJson().toString())
        }
    }

    EldeTroTheme(themeName = themeColor) {
        // The splash takes priority over the player and the rail for as long as showSplash is
        // true.
        if (showSplash) {
            Box(modifier = Modifier.fillMaxSize().background(Color(0xFF101010)), contentAlignment = Alignment.Center) {
                Image(
                    painter = painterResource(id = R.drawable.shams_logo),
                    contentDescription = null,
                    modifier = Modifier.size(300.dp)
                )
                // The 220dp offset from the centre places the text below the 300dp logo, which is
                // also centred.
                Text(
                    text = "Welcome",
                    color = CyanAccent,
                    style = MaterialTheme.typography.displayMedium,
                    modifier = Modifier.align(Alignment.Center).offset(y = 220.dp)
                )
            }
        } else if (playingChannels != null) {
            // Favorites are collected only while the player is composed.
            val favorites by viewModel.favoriteChannels.collectAsState()
            
            PlayerScreen(
                // The branch condition guarantees the list is non-null here.
                channels = playingChannels!!,
                startIndex = startIndex,
                epgRepository = viewModel.epgRepository,
                playbackPositionRepository = viewModel.playbackPositionRepository,
                favoriteChannels = favorites,
                onToggleFavorite = { channel -> viewModel.toggleFavorite(channel) },
                isDataSaverEnabled = isDataSaverEnabled,
                onEnableDataSaver = { viewModel.toggleDataSaver() },
                antiFreezeMode = antiFreezeMode,
                onClose = { playingChannels = null }
            )
            // Back only clears the list; currentScreen is untouched, so the user returns to the
            // route they started playback from.
            BackHandler { playingChannels = null }
        } else {
            // Every route other than telegram, exit, toggle_data_saver and clear_cache is stored
            // as currentScreen; those four run their action and leave the route as it is.
            Row(
                modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                // "telegram", "exit", "toggle_data_saver" and "clear_cache" are actions, not
                // screens. They never become currentScreen, so the when block below never has to
                // handle them.
                AppNavigationRail(
                    currentRoute = currentScreen,
                    deviceCode = viewModel.deviceCodeManager.getDeviceCode(),
                    isDataSaverEnabled = isDataSaverEnabled,
                    onNavigate = { screen ->
                        if (screen == "telegram") {
                            showTelegramDialog = true
                        } else if (screen == "exit") {
                            (context as? android.app.Activity)?.finish()
                        } else if (screen == "toggle_data_saver") {
                            viewModel.toggleDataSaver()
                        } else if (screen == "clear_cache") {
                            // Cached EPG downloads, images and player media all live under cacheDir.
                            context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
                            viewModel.reloadPlaylist()
                        } else {
                            currentScreen = screen
                        }
                    }
                )

                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // There is no else branch, so an unknown route renders an empty box next to
                    // the rail.
                    when (currentScreen) {
                        "home" -> HomeScreen(
                            onPlayClick = { channels, index ->
                                playingChannels = channels
                                startIndex = index
                            },
                            onSearchClick = { currentScreen = "search" },
                            viewModel = viewModel
                        )
                        "movies" -> {
                            // This URL is handed to MoviesScreen as its default source.
                            val defaultPlaylistUrl = "https://raw.githubusercontent.com/example-user/TV/main/FREE/FILMS.m3u"
                            // Because viewModel() is scoped to the owner, the movies state is kept
                            // when the user leaves this route and comes back.
                            val moviesViewModel: MoviesViewModel = viewModel()
                            MoviesScreen(
                                viewModel = moviesViewModel,
                                defaultPlaylistUrl = defaultPlaylistUrl,
                                onMovieClick = { channels, index ->
                                    playingChannels = channels
                                    startIndex = index
                                }
                            )
                        }
                        "support" -> SupportScreen()
                        "help" -> HelpScreen()
                        "settings" -> SettingsScreen(viewModel = viewModel)
                        "epg_edit" -> EpgEditScreen(
                            viewModel = viewModel,
                            sourceToEdit = viewModel.selectedEpgSource,
                            onNavigateBack = { currentScreen = "home" },
                            onSaved = { currentScreen = "home" }
                        )
                        "add_playlist" -> SourcesScreen(
                            homeViewModel = viewModel,
                            onBack = { currentScreen = "home" },
                            onSourceSelected = { currentScreen = "home" }
                        )
                        "search" -> SearchScreen(
                            homeViewModel = viewModel,
                            onPlayClick = { channels, index ->
                                playingChannels = channels
                                startIndex = index
                            }
                        )
                    }
                }
            }

            // Drawn after the Row, so the dialog and its dark scrim cover the rail and the current
            // screen.
            if (showTelegramDialog) {
                // Close the dialog automatically after a while
                LaunchedEffect(Unit) {
                    delay(10_000)
                    showTelegramDialog = false
                }
                // Without this handler, back would fall through to the default handling instead of
                // closing the dialog.
                BackHandler { showTelegramDialog = false }
                // A tap anywhere on the scrim closes the dialog; indication = null removes the
                // press highlight, and the interaction source is remembered so it stays the same
                // across recompositions.
                Box(
                    modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.8f))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) { showTelegramDialog = false },
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .padding(32.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = "Наш Telegram",
                            color = Color.White,
                            style = Typography.headlineMedium
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        Text(
                            text = "Присоединяйтесь к нашей группе для обсуждений:",
                            color = Color.White,
                            style = Typography.bodyLarge
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = "https://t.me/example_group",
                            color = CyanAccent,
                            style = Typography.headlineMedium
                        )
                        Spacer(modifier = Modifier.height(24.dp))
                        // Gives remote users a focusable target to close the dialog, since the
                        // scrim itself is not focusable.
                        Button(
                            onClick = { showTelegramDialog = false }
                        ) {
                            Text("Закрыть")
                        }
                    }
                }
            }

            // Drawn last, so the crash dialog sits above the Telegram dialog if both are open; its
            // BackHandler is composed later as well and so handles back first.
            if (crashReport != null) {
                // Focus moves to the close button once, when the dialog first appears, so the
                // remote's select button can dismiss it at once.
                val focusRequester = remember { FocusRequester() }
                LaunchedEffect(Unit) {
                    focusRequester.requestFocus()
                }
                BackHandler { crashReport = null }
                Box(
                    modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.9f)).padding(32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(RoundedCornerShape(12.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .padding(24.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = "⚠️ Приложение было закрыто из-за ошибки",
                            color = Color.Red,
                            style = Typography.headlineMedium
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        // weight(1f) gives the log area all the height left between the heading
                        // and the button, so a long report scrolls inside it instead of pushing
                        // the button off screen.
                        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth().background(Color.Black.copy(alpha = 0.5f)).padding(16.dp)) {
                            item {
                                Text(
                                    text = crashReport ?: "",
                                    color = Color.White,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }
                        Spacer(modifier = Modifier.height(16.dp))
                        // Clearing the state removes the dialog; the report was already deleted
                        // from preferences when it was loaded.
                        Button(
                            onClick = { crashReport = null },
                            modifier = Modifier.align(Alignment.CenterHorizontally).focusRequester(focusRequester)
                        ) {
                            Text("Закрыть")
                        }
                    }
                }
            }
        }
    }
}

/*
 * Shows the playlist held by HomeViewModel as a grid of category tiles, then as the channels of
 * the opened category. Locked categories are gated by a PIN. The open and selected category live
 * in local state that is copied into the view model after each composition, so they come back when
 * the screen is shown again. Loading, error and success switch through AnimatedContent keyed on a
 * small number. Tiles and the shared PinDialog talk through hoisted states; on a correct PIN,
 * confirm either unlocks the category for the session and opens it, or toggles its lock, depending
 * on the action recorded in pinDialogActionState.
 */
package com.eldetro.player.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil.compose.SubcomposeAsyncImage
import com.eldetro.player.domain.model.Channel
import com.eldetro.player.domain.model.EpgProgram
import com.eldetro.player.ui.theme.CyanAccent
import com.eldetro.player.ui.theme.Typography

/**
 * The category tiles of the loaded playlist and, once one is opened, its channels.
 */
@Composable
fun HomeScreen(
    onPlayClick: (List<Channel>, Int) -> Unit,
    onSearchClick: () -> Unit,
    viewModel: HomeViewModel
) {
    // The category and favourite flows are kept as State objects rather than delegated values, so
    // the grid items passed these states read the latest values themselves.
    val uiState by viewModel.uiState.collectAsState()
    val lockedCategoriesState = viewModel.lockedCategories.collectAsState()
    val unlockedCategoriesSessionState = viewModel.unlockedCategoriesSession.collectAsState()
    val favoriteChannelsState = viewModel.favoriteChannels.collectAsState()
    // Used as a produceState key below, so current programmes reload once the channel mapping
    // changes.
    val channelNameToId by viewModel.epgRepository.channelNameToId.collectAsState()

    // Kept in the view model too, so the open category survives a trip to the player.
    val viewingCategoryState = remember { mutableStateOf(viewModel.viewingCategory) }
    // Starts from the view model's value for the same reason as the open category above.
    val selectedCategoryState = remember { mutableStateOf(viewModel.selectedCategory) }
    // SideEffect runs after every composition that commits, copying both local values back into
    // the view model.
    SideEffect {
        viewModel.viewingCategory = viewingCategoryState.value
        viewModel.selectedCategory = selectedCategoryState.value
    }
    // A reload closes the open category, as loadPlaylist does in the view model.
    LaunchedEffect(uiState) {
        // Keyed on uiState, so it runs for each new state object, but only Loading clears the open
        // category.
        if (uiState is HomeUiState.Loading) viewingCategoryState.value = null
    }

    // These states are shared by the category tiles and the dialog. They hold the category and
    // action the dialog is for, the typed PIN, whether the last try failed and whether the dialog
    // shows.
    val pinDialogCategoryState = remember { mutableStateOf("") }
    val pinDialogActionState = remember { mutableStateOf("") }
    val pinInputState = remember { mutableStateOf("") }
    val pinErrorState = remember { mutableStateOf(false) }
    val showPinDialogState = remember { mutableStateOf(false) }

    val viewingCategory = viewingCategoryState.value
    // Disabled while the PIN dialog is open, so Back goes to the dialog's own handler. With no
    // category open, Back is left to handlers outside this screen.
    BackHandler(enabled = viewingCategory != null && !showPinDialogState.value) {
        // Records the category being left before the open one is cleared.
        viewModel.lastViewedCategory = viewingCategory
        viewingCategoryState.value = null
    }

    Column(modifier = Modifier.fillMaxSize().padding(24.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = viewingCategory ?: "Категории",
                color = Color.White,
                style = Typography.headlineMedium,
                modifier = Modifier.weight(1f)
            )
            Button(onClick = onSearchClick) {
                Icon(Icons.Default.Search, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Поиск")
            }
        }
        Spacer(Modifier.height(16.dp))

        // AnimatedContent animates between these keys rather than the state objects, so a new
        // Success carrying new data does not start a transition.
        val stateKey = when (uiState) {
            is HomeUiState.Loading -> 0
            is HomeUiState.Error -> 1
            is HomeUiState.Success -> 2
        }
        AnimatedContent(
            targetState = stateKey,
            transitionSpec = { ShamTvLoadingAnimationTransform(this) },
            label = "home"
        ) { key ->
            val state = uiState
            when {
                key == 0 -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = CyanAccent)
                }
                // Key 1 draws only while the state is still an Error; otherwise it falls through
                // to the success check.
                key == 1 && state is HomeUiState.Error -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(state.message, color = Color.Red, style = Typography.titleLarge)
                }
                state is HomeUiState.Success -> {
                    // Grouped once per state. A category with no channels has no entry, and the
                    // lookup below falls back to an empty list.
                    val channelsByCategory = remember(state) { state.channels.groupBy { it.category } }
                    if (viewingCategory == null) {
                        // The two fixed tiles come first, so indices 0 and 1 are the all-channels
                        // and favourites tiles, and playlist categories start at index 2.
                        val displayCategories = remember(state) { listOf("Все каналы", "Избранные") + state.categories }
                        val categoryGridItem = CategoryGridItem(
                            displayCategories, state, channelsByCategory, viewModel,
                            lockedCategoriesState, unlockedCategoriesSessionState, favoriteChannelsState,
                            viewingCategoryState, pinDialogCategoryState, pinDialogActionState, pinInputState,
                            pinErrorState, showPinDialogState, selectedCategoryState
                        )
                        LazyVerticalGrid(
                            columns = GridCells.Adaptive(200.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            items(displayCategories.size, key = CategoryNameAt(displayCategories)) { index ->
                                categoryGridItem(this, index)
                            }
                        }
                    } else {
                        // Read here so the remember below can use the favourites as a key.
                        val favorites = favoriteChannelsState.value
                        // Recomputed when the state, the open category or the favourites change. A
                        // favourite whose URL is no longer in the playlist is dropped from the
                        // list.
                        val filteredChannels = remember(state, viewingCategory, favorites) {
                            when (viewingCategory) {
                                "Все каналы" -> state.channels
                                // Favourites are stream URLs, listed in the order they were added.
                                "Избранные" -> favorites.mapNotNull { url -> state.channels.find { it.streamUrl == url } }
                                else -> channelsByCategory[viewingCategory] ?: emptyList()
                            }
                        }
                        // Restarts whenever the channel list, the name-to-id map or the state
                        // changes, and starts from an empty map so cards first show no programme.
                        // Channels with no current programme are left out; for example, three
                        // channels where one has no EPG give a two-entry map.
                        val currentProgramsMap = produceState(emptyMap<String, EpgProgram>(), filteredChannels, channelNameToId, state) {
                            value = loadCurrentPrograms(filteredChannels, viewModel)
                                .mapNotNull { (url, program) -> program?.let { url to it } }.toMap()
                        }
                        // The play callback passes the shown list and the channel's index in that
                        // list to onPlayClick.
                        val channelGridItem = ChannelGridItem(
                            filteredChannels, viewModel, currentProgramsMap, favoriteChannelsState,
                            { channel, list -> onPlayClick(list, list.indexOf(channel)) },
                            selectedCategoryState
                        )
                        // The message is drawn above an empty grid rather than in its place.
                        if (filteredChannels.isEmpty()) {
                            Text("Нет каналов", color = Color.Gray, style = Typography.titleLarge)
                        }
                        LazyVerticalGrid(
                            columns = GridCells.Adaptive(180.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            items(filteredChannels.size, key = StreamKeyAt(filteredChannels)) { index ->
                                with(channelGridItem) { invoke(index) }
                            }
                        }
                    }
                }
            }
        }
    }

    // Composed after the Column, so its full-screen backdrop covers everything.
    if (showPinDialogState.value) {
        PinDialog(
            pin = pinInputState.value,
            isError = pinErrorState.value,
            onPinChange = { pinInputState.value = it; pinErrorState.value = false },
            onDismiss = { showPinDialogState.value = false },
            onConfirm = {
                val cat = pinDialogCategoryState.value
                if (viewModel.verifyPin(pinInputState.value)) {
                    showPinDialogState.value = false
                    // Any action other than unlock toggles the category's lock.
                    if (pinDialogActionState.value == "unlock") {
                        viewModel.unlockCategorySession(cat)
                        // Sets both the selected and the viewing category, so the category opens
                        // straight after it is unlocked.
                        selectedCategoryState.value = cat
                        viewingCategoryState.value = cat
                    } else {
                        viewModel.toggleCategoryLock(cat)
                    }
                } else {
                    // The dialog stays open with the error shown; onPinChange clears the error on
                    // the next edit.
                    pinErrorState.value = true
                }
            }
        )
    }
}

/** Asks for the PIN over the screen: home's locked tiles and the lock changes in Settings. */
@Composable
fun PinDialog(
    pin: String,
    isError: Boolean,
    onPinChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    val focusRequester = remember { FocusRequester() }
    // Asks for focus once so the field is ready for the remote. If the request throws, the
    // exception is swallowed and the field just stays unfocused.
    LaunchedEffect(Unit) {
        try {
            focusRequester.requestFocus()
        } catch (e: Exception) {
        }
    }
    // Back always cancels, whatever was typed.
    BackHandler { onDismiss() }
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.8f)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .width(360.dp)
                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Введите ПИН-код", color = Color.White, style = Typography.titleLarge)
            Spacer(Modifier.height(16.dp))
            BasicTextField(
                value = pin,
                onValueChange = { if (it.length <= 4) onPinChange(it) },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester)
                    .background(Color.White, RoundedCornerShape(8.dp))
                    .padding(12.dp),
                textStyle = Typography.bodyLarge.copy(color = Color.Black),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
                visualTransformation = PasswordVisualTransformation()
            )
            if (isError) {
                Spacer(Modifier.height(8.dp))
                Text("Неверный ПИН-код", color = Color.Red, style = Typography.bodyMedium)
            }
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Button(onClick = onDismiss) { Text("Отмена") }
                Button(
                    onClick = onConfirm,
                    colors = ButtonDefaults.colors(containerColor = CyanAccent, contentColor = Color.Black)
                ) { Text("OK") }
            }
        }
    }
}

/** Tiles and cards: light text on the surface, dark text on the accent when focused. */
@Composable
private fun tileColors() = ClickableSurfaceDefaults.colors(
    containerColor = MaterialTheme.colorScheme.surface,
    contentColor = Color.White,
    focusedContainerColor = CyanAccent,
    focusedContentColor = Color.Black
)

/** A category tile: its name, its channel count and a lock mark when it is locked. */
@Composable
fun CategoryTile(
    name: String,
    channelCount: Int,
    hasLock: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The tile has a fixed height of 110 dp and fills the width of its grid cell.
    Surface(
        onClick = onClick,
        onLongClick = onLongClick,
        modifier = modifier.fillMaxWidth().height(110.dp),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(12.dp)),
        colors = tileColors()
    ) {
        Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.SpaceBetween) {
            // Color.Unspecified leaves the text on the Surface's content colour, so it turns black
            // with the tile when focused.
            Text(
                text = if (hasLock) "🔒 $name" else name,
                style = Typography.titleLarge.copy(color = Color.Unspecified),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Text("Каналов: $channelCount", style = Typography.bodyMedium)
        }
    }
}

/** A channel: its logo, name, current programme and favourite mark. */
@Composable
fun ChannelCard(
    channel: Channel,
    currentProgram: EpgProgram?,
    isFavorite: Boolean,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
    modifier: Modifier = Modifier
) {
    Surface(
        onClick = onClick,
        onLongClick = onLongPress,
        modifier = modifier.fillMaxWidth().height(150.dp),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(12.dp)),
        colors = tileColors()
    ) {
        Column(modifier = Modifier.fillMaxSize().padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SubcomposeAsyncImage(model = channel.logoUrl, contentDescription = null, modifier = Modifier.size(48.dp))
                // The weighted spacer pushes the favourite mark to the right edge.
                Spacer(Modifier.weight(1f))
                if (isFavorite) {
                    Icon(Icons.Default.Favorite, contentDescription = "Избранное", tint = Color.Red)
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(channel.name, style = Typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // With no programme only the name shows, which is always the case for items shown on
            // the movies screen.
            if (currentProgram != null) {
                Text(currentProgram.title, style = Typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/*
 * Holds the home screen's state. It loads the channel playlist from a local cache or the network
 * and publishes it through uiState as Loading, Success or Error, then loads EPG data in the
 * background. Favorites, category locks, data saver and the PIN live in SettingsRepository, while
 * PIN unlocks for the session are kept only in memory. A remote listener keyed by the device code
 * can set or clear a custom playlist URL. Each such change, like deleting the current playlist,
 * forces a fresh network load.
 */
package com.eldetro.player.ui.screens

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.eldetro.player.data.FirebaseManager
import com.eldetro.player.domain.model.Channel
import com.eldetro.player.domain.model.EpgSource
import com.eldetro.player.domain.repository.EpgRepository
import com.eldetro.player.domain.repository.PlaybackPositionRepository
import com.eldetro.player.domain.repository.PlaylistRepository
import com.eldetro.player.domain.repository.SettingsRepository
import com.eldetro.player.utils.CryptoUtils
import com.eldetro.player.utils.DeviceCodeManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "HomeViewModel"
    }

    val repository = PlaylistRepository(application)
    val settingsRepository = SettingsRepository(application)
    val epgRepository = EpgRepository(application)
    val playbackPositionRepository = PlaybackPositionRepository(application)
    val deviceCodeManager = DeviceCodeManager(application)
    private val firebaseManager = FirebaseManager()

    /**
     * These are plain fields, not flows, so changing them does not notify the UI. loadPlaylist
     * resets viewingCategory to null on every load.
     */
    var selectedCategory: String = "Все каналы"
    var viewingCategory: String? = null
    var lastViewedCategory: String? = null
    var selectedEpgSource: EpgSource? = null
    var selectedChannelUrl: String? = null

    val lockedCategories: StateFlow<Set<String>> = settingsRepository.lockedCategoriesFlow
    val favoriteChannels: StateFlow<List<String>> = settingsRepository.favoriteChannelsFlow

    /**
     * Holds categories unlocked with the PIN for this ViewModel's lifetime only. Unlike
     * lockedCategories, nothing here persists them.
     */
    private val _unlockedCategoriesSession = MutableStateFlow<Set<String>>(emptySet())
    val unlockedCategoriesSession: StateFlow<Set<String>> = _unlockedCategoriesSession.asStateFlow()

    private val _uiState = MutableStateFlow<HomeUiState>(HomeUiState.Loading)
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    init {
        // Drop a stored custom playlist that points at this specific address
        if (settingsRepository.getCustomPlaylistUrl() == "http://203.0.113.10:80/playlist/demo/sample/m3u_plus") {
            settingsRepository.setCustomPlaylistUrl("")
            settingsRepository.setCustomPlaylistName("")
        }

        loadPlaylist()
        startFirebaseListener()
    }

    private var loadJob: Job? = null

    private fun loadPlaylist(forceNetwork: Boolean = false) {
        // Each load runs in its own IO coroutine; a new load cancels the one before it, so an
        // older playlist cannot overwrite the newer one in uiState.
        loadJob?.cancel()
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            _uiState.value = HomeUiState.Loading
            viewingCategory = null
            try {
                // A cleared URL is stored as "", which getCustomPlaylistUrl reads as null, so the
                // default URL is used whenever no custom playlist is set.
                val playlistUrl = settingsRepository.getCustomPlaylistUrl()
                    ?: CryptoUtils.defaultPlaylistUrl

                var channels = emptyList<Channel>()

                // 1. Try local first
                if (!forceNetwork && repository.hasLocalPlaylist()) {
                    channels = repository.loadLocalPlaylist()
                    Log.d(TAG, "Loaded ${channels.size} channels from local cache")
                }

                // 2. Fetch from network if needed
                if (channels.isEmpty() && !playlistUrl.isNullOrBlank()) {
                    Log.d(TAG, "Fetching playlist from: $playlistUrl")
                    channels = repository.fetchPlaylist(playlistUrl)
                    Log.d(TAG, "Fetched ${channels.size} channels from network")
                }

                if (channels.isEmpty()) {
                    _uiState.value = HomeUiState.Error("Плейлист пуст или не найден")
                    return@launch
                }

                // distinct keeps first-seen order; for example, channel categories News, Sport,
                // News give [News, Sport].
                val categories = channels.map { it.category }.distinct()
                _uiState.value = HomeUiState.Success(channels, categories)

                // 3. Load EPG in background
                viewModelScope.launch(Dispatchers.IO) {
                    try {
                        val epgSources = settingsRepository.getEpgSources()
                        val tvgUrl = repository.epgUrl
                        epgRepository.loadEpg(epgSources, tvgUrl, channels)
                    } catch (e: Exception) {
                        Log.e(TAG, "EPG load error", e)
                    }
                }

            } catch (e: Exception) {
                // Rethrown so that a load cancelled by a newer one ends quietly instead of writing
                // an Error over the newer load's state.
                if (e is CancellationException) throw e
                Log.e(TAG, "Playlist load error", e)
                _uiState.value = HomeUiState.Error(e.message ?: "Ошибка загрузки плейлиста")
            }
        }
    }

    fun reloadPlaylist() {
        loadPlaylist(forceNetwork = true)
    }

    /**
     * Reloads EPG for the channels in the current Success state. In any other state it still calls
     * loadEpg, but with an empty channel list.
     */
    fun reloadEpg() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val currentState = _uiState.value
                val channels = if (currentState is HomeUiState.Success) {
                    currentState.channels
                } else {
                    emptyList()
                }

                val epgSources = settingsRepository.getEpgSources()
                val tvgUrl = repository.epgUrl
                epgRepository.loadEpg(epgSources, tvgUrl, channels)

                // Publishes a new Success built from the snapshot taken before the EPG load. If
                // uiState changed in the meantime, this replaces that newer state with the
                // snapshot.
                if (currentState is HomeUiState.Success) {
                    _uiState.value = HomeUiState.Success(currentState.channels, currentState.categories)
                }
            } catch (e: Exception) {
                Log.e(TAG, "EPG reload error", e)
            }
        }
    }

    fun toggleDataSaver() {
        // Reads and then writes the stored flag, so two calls return it to its first value.
        settingsRepository.isDataSaverEnabled = !settingsRepository.isDataSaverEnabled
    }

    fun toggleFavorite(channelId: String) {
        settingsRepository.toggleFavorite(channelId)
    }

    /**
     * Flips the stored lock only. A session unlock made through unlockCategorySession is separate
     * and is not cleared here.
     */
    fun toggleCategoryLock(category: String) {
        if (settingsRepository.isCategoryLocked(category)) {
            settingsRepository.unlockCategory(category)
        } else {
            settingsRepository.lockCategory(category)
        }
    }

    fun unlockCategorySession(category: String) {
        // Copies the set so the StateFlow receives a new value. Adding a category that is already
        // present yields an equal set, which StateFlow does not re-emit.
        val current = _unlockedCategoriesSession.value.toMutableSet()
        current.add(category)
        _unlockedCategoriesSession.value = current
    }

    /**
     * Compares the entered PIN with the stored one by exact string equality; no failed attempts
     * are counted here.
     */
    fun verifyPin(pin: String): Boolean {
        return settingsRepository.getGlobalPin() == pin
    }

    fun deletePlaylist(url: String) {
        settingsRepository.deletePlaylist(url)
        val currentUrl = settingsRepository.getCustomPlaylistUrl()
        // Only deleting the active playlist clears it, clears its remote record for this device
        // code and forces a network reload. Deleting any other entry leaves uiState unchanged.
        if (url == currentUrl) {
            settingsRepository.setCustomPlaylistUrl("")
            settingsRepository.setCustomPlaylistName("")
            firebaseManager.clearPlaylist(deviceCodeManager.getDeviceCode())
            loadPlaylist(forceNetwork = true)
        }
    }

    fun moveFavorite(fromIndex: Int, toIndex: Int) {
        settingsRepository.moveFavorite(fromIndex, toIndex)
    }

    private fun startFirebaseListener() {
        // The callback receives a url and a name; a null url means there is no remote playlist for
        // this device.
        firebaseManager.listenForPlaylistUpdate(deviceCodeManager.getDeviceCode()) { url, name ->
            if (url != null) {
                // A null or blank name falls back to a fixed label, so a name of "" is compared
                // and stored as that label.
                val finalName = if (name.isNullOrBlank()) "Дистанционный" else name
                // Only update if the URL or name actually changed
                if (url != settingsRepository.getCustomPlaylistUrl() || finalName != settingsRepository.getCustomPlaylistName()) {
                    settingsRepository.setCustomPlaylistName(finalName)
                    settingsRepository.setCustomPlaylistUrl(url)
                    // forceNetwork bypasses the local cache, which may still hold the previous
                    // playlist's channels.
                    loadPlaylist(forceNetwork = true)
                }
            } else {
                // No remote playlist: clear the stored custom one, if any
                val currentUrl = settingsRepository.getCustomPlaylistUrl()
                if (!currentUrl.isNullOrBlank()) {
                    settingsRepository.setCustomPlaylistUrl("")
                    settingsRepository.setCustomPlaylistName("")
                    loadPlaylist(forceNetwork = true)
                }
            }
        }
    }
}

/*
 * Stores the player's settings in one private SharedPreferences file and mirrors most of them into
 * StateFlows that other code can observe. The playlist, EPG and favorites lists are kept as JSON
 * array strings. Each change reads the current list, edits it, writes the whole array back and
 * then pushes the new value to the matching flow. Reading a playlist list re-adds the built-in
 * entries and writes the result back, so a read can change what is stored. Property initializers
 * and the init block run in the order they are declared, so the EPG migration clears old sources
 * before the EPG flow first loads them.
 */
package com.eldetro.player.domain.repository

import android.content.Context
import android.content.SharedPreferences
import com.eldetro.player.domain.model.EpgSource
import com.eldetro.player.utils.CryptoUtils
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class SettingsRepository(context: Context) {
    /**
     * Every key used in this class lives in this one file, so key names must stay unique across
     * sections.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("eldetro_settings", Context.MODE_PRIVATE)

    init {
        // Migration: reset stored EPG sources (run only once)
        val currentMigrationVersion = prefs.getInt("epg_migration_version", 0)
        // For example, a stored version of 0 drops "epg_sources" and stores 3 in the same edit.
        // Later launches read 3 and skip this block. With the key gone, the first getEpgSources
        // call takes its default branch.
        if (currentMigrationVersion < 3) {
            prefs.edit()
                .remove("epg_sources")
                .putInt("epg_migration_version", 3)
                .apply()
        }
    }

    // =========================================================================
    // LAST PLAYED STREAM
    // =========================================================================
    fun getLastPlayedStreamUrl(): String? = prefs.getString("last_played_stream_url", null)
    /**
     * Passing null stores null, which SharedPreferences treats as removing the key, so the getter
     * returns null again.
     */
    fun setLastPlayedStreamUrl(url: String?) = prefs.edit().putString("last_played_stream_url", url).apply()
    fun getLastPlayedIsMovie(): Boolean = prefs.getBoolean("last_played_is_movie", false)
    fun setLastPlayedIsMovie(isMovie: Boolean) = prefs.edit().putBoolean("last_played_is_movie", isMovie).apply()
    fun getLastPlayedPlaylistUrl(): String? = prefs.getString("last_played_playlist_url", null)
    fun setLastPlayedPlaylistUrl(url: String?) = prefs.edit().putString("last_played_playlist_url", url).apply()
    fun getLastPlayedChannelJson(): String? = prefs.getString("last_played_channel_json", null)
    fun setLastPlayedChannelJson(json: String?) = prefs.edit().putString("last_played_channel_json", json).apply()

    // =========================================================================
    // LIVE PLAYLIST
    // =========================================================================

    data class SavedPlaylist(val name: String, val url: String)

    /**
     * Lazy, so the first load happens on first access of the flow or of a save or delete below. A
     * plain getSavedPlaylists call never updates this flow.
     */
    private val _savedPlaylistsFlow by lazy { MutableStateFlow(getSavedPlaylists()) }
    val savedPlaylistsFlow: StateFlow<List<SavedPlaylist>>
        get() = _savedPlaylistsFlow.asStateFlow()

    /**
     * Parses the stored JSON, runs the one-time cleanup, adds any missing built-in URLs, writes
     * the list back and returns it.
     */
    fun getSavedPlaylists(): List<SavedPlaylist> {
        // A missing key reads as "[]", so a fresh install ends up with only the built-in
        // playlists.
        val jsonStr = prefs.getString("saved_playlists", "[]") ?: "[]"
        val list = mutableListOf<SavedPlaylist>()
        // A parse error stops the loop at the bad entry. Entries parsed before it are kept, and
        // the write below overwrites the stored JSON with that shorter list.
        try {
            val arr = org.json.JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                list.add(SavedPlaylist(obj.getString("name"), obj.getString("url")))
            }
        } catch (e: Exception) {}
        
        // One-time cleanup (v6) of blank and outdated default playlists
        if (!prefs.getBoolean("default_playlists_v6_cleanup", false)) {
            // Drops blank URLs and the listed URLs once. The flag is set even when nothing was
            // removed, so the cleanup never runs again after the first read.
            list.removeAll { 
                it.url.isBlank() || 
                it.url == "http://iptv-list.example/playlist.m3u" ||
                it.url == "https://raw.githubusercontent.com/tvuser/TV/tvuser/FREE/TV" ||
                it.url == "https://raw.githubusercontent.com/tvuser/TV/tvuser/FREE/FILMS.m3u" ||
                it.url == "https://raw.githubusercontent.com/mediauser/tv/refs/heads/main/MediaUZ"
            }
            prefs.edit().putBoolean("default_playlists_v6_cleanup", true).apply()
        }

        // Ensure the 3 built-in playlists are always present
        val shamUrl = CryptoUtils.eldeTroUrl
        // The first built-in is inserted at index 0 and the other two are appended. An empty
        // stored list therefore becomes three entries in the order Shams, PANDA, ХАЛьВА.
        if (list.none { it.url == shamUrl }) {
            list.add(0, SavedPlaylist("Shams TV 📺", shamUrl))
        }
        val pandaUrl = CryptoUtils.pandaTvUrl
        if (list.none { it.url == pandaUrl }) {
            list.add(SavedPlaylist("PANDA TV 📺", pandaUrl))
        }
        val halvaUrl = CryptoUtils.halvaTvUrl
        if (list.none { it.url == halvaUrl }) {
            list.add(SavedPlaylist("ХАЛьВА TV 📺", halvaUrl))
        }

        // Persist to prefs
        val arr = org.json.JSONArray()
        list.forEach { 
            val obj = JSONObject()
            obj.put("name", it.name); obj.put("url", it.url); arr.put(obj)
        }
        // This write happens on every call, including plain reads.
        prefs.edit().putString("saved_playlists", arr.toString()).apply()
        return list
    }

    fun savePlaylist(name: String, url: String) {
        if (url.isBlank()) return
        if (url.contains("portal", ignoreCase = true) || url.contains("vportalka.net", ignoreCase = true)) {
            saveMoviePlaylist(name, url)
            return
        }
        val list = getSavedPlaylists().toMutableList()
        // Removing before adding moves an existing URL to the end under the new name. For example,
        // saving "B" with url2 into [A:url1, X:url2] gives [A:url1, B:url2].
        list.removeAll { it.url == url }
        // A blank name falls back to "Плейлист".
        list.add(SavedPlaylist(if (name.isBlank()) "Плейлист" else name, url))
        val arr = org.json.JSONArray()
        list.forEach { 
            val obj = org.json.JSONObject()
            obj.put("name", it.name); obj.put("url", it.url); arr.put(obj) 
        }
        prefs.edit().putString("saved_playlists", arr.toString()).apply()
        // Re-reading makes the flow include the built-ins. If the lazy flow has not been created
        // yet, this access creates it first.
        _savedPlaylistsFlow.value = getSavedPlaylists()  // re-read from prefs
    }

    /**
     * Deleting a built-in URL removes it from the stored JSON, but the re-read below adds it back.
     */
    fun deletePlaylist(url: String) {
        val list = getSavedPlaylists().toMutableList()
        list.removeAll { it.url == url }
        val arr = org.json.JSONArray()
        list.forEach { 
            val obj = org.json.JSONObject()
            obj.put("name", it.name); obj.put("url", it.url); arr.put(obj) 
        }
        prefs.edit().putString("saved_playlists", arr.toString()).apply()
        _savedPlaylistsFlow.value = getSavedPlaylists()  // re-read from prefs
    }

    /**
     * A blank stored value is returned as null.
     */
    fun getCustomPlaylistUrl(): String? = prefs.getString("custom_playlist_url", null)?.takeIf { it.isNotBlank() }

    /**
     * History is saved only when a non-blank name is already stored, so callers must call
     * setCustomPlaylistName before this method.
     */
    fun setCustomPlaylistUrl(url: String?) {
        prefs.edit().putString("custom_playlist_url", url).apply()
        // Auto-save to playlist history
        if (!url.isNullOrBlank() && !getCustomPlaylistName().isNullOrBlank()) {
            savePlaylist(getCustomPlaylistName()!!, url)
        }
    }

    fun getCustomPlaylistName(): String? = prefs.getString("custom_playlist_name", null)?.takeIf { it.isNotBlank() }

    fun setCustomPlaylistName(name: String?) {
        prefs.edit().putString("custom_playlist_name", name).apply()
    }

    // =========================================================================
    // MOVIE / SERIES PLAYLISTS
    // =========================================================================

    private val _savedMoviePlaylistsFlow by lazy { MutableStateFlow(getSavedMoviePlaylists()) }
    val savedMoviePlaylistsFlow: StateFlow<List<SavedPlaylist>>
        get() = _savedMoviePlaylistsFlow.asStateFlow()

    /**
     * Works like getSavedPlaylists but has no cleanup step and only writes when the list is
     * non-empty.
     */
    fun getSavedMoviePlaylists(): List<SavedPlaylist> {
        val jsonStr = prefs.getString("saved_movie_playlists", "[]") ?: "[]"
        val list = mutableListOf<SavedPlaylist>()
        try {
            val arr = org.json.JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                list.add(SavedPlaylist(obj.getString("name"), obj.getString("url")))
            }
        } catch (e: Exception) {}

        // Ensure the built-in movie playlists are present
        val targetMediatekaUrl = CryptoUtils.mediatekaUrl
        // This built-in goes to index 0; the other two are appended if they are missing.
        if (list.none { it.url == targetMediatekaUrl }) {
            list.add(0, SavedPlaylist("MEDIATEKA 🎦", targetMediatekaUrl))
        }

        val targetFilmsUrl = CryptoUtils.dimonovichFilmsUrl
        if (list.none { it.url == targetFilmsUrl }) {
            list.add(SavedPlaylist("Фильмы 🎬", targetFilmsUrl))
        }
        
        val uzUrl = CryptoUtils.mediaUzUrl
        if (list.none { it.url == uzUrl }) {
            list.add(SavedPlaylist("Фильмы на UZB языке 🎬", uzUrl))
        }

        // Persist only a non-empty list
        if (list.isNotEmpty()) {
            val arr = org.json.JSONArray()
            list.forEach { 
                val obj = org.json.JSONObject()
                obj.put("name", it.name); obj.put("url", it.url); arr.put(obj)
            }
            prefs.edit().putString("saved_movie_playlists", arr.toString()).apply()
        }
        return list
    }

    /**
     * Unlike savePlaylist, this method does no URL routing. A blank name falls back to "Фильмы",
     * and a duplicate URL moves to the end.
     */
    fun saveMoviePlaylist(name: String, url: String) {
        if (url.isBlank()) return
        
        val list = getSavedMoviePlaylists().toMutableList()
        list.removeAll { it.url == url }
        list.add(SavedPlaylist(if (name.isBlank()) "Фильмы" else name, url))
        val arr = org.json.JSONArray()
        list.forEach { 
            val obj = org.json.JSONObject()
            obj.put("name", it.name); obj.put("url", it.url); arr.put(obj) 
        }
        prefs.edit().putString("saved_movie_playlists", arr.toString()).apply()
        _savedMoviePlaylistsFlow.value = getSavedMoviePlaylists()
    }

    /**
     * A deleted built-in URL comes back on the re-read below.
     */
    fun deleteMoviePlaylist(url: String) {
        val list = getSavedMoviePlaylists().toMutableList()
        list.removeAll { it.url == url }
        val arr = org.json.JSONArray()
        list.forEach { 
            val obj = org.json.JSONObject()
            obj.put("name", it.name); obj.put("url", it.url); arr.put(obj) 
        }
        prefs.edit().putString("saved_movie_playlists", arr.toString()).apply()
        _savedMoviePlaylistsFlow.value = getSavedMoviePlaylists()
    }

    // =========================================================================
    // EPG SOURCES (Multiple independent sources)
    // =========================================================================

    private val _epgSourcesFlow = MutableStateFlow(getEpgSources())
    /**
     * Created during construction, after the init block, so the migration has already run when
     * this first loads.
     */
    val epgSourcesFlow = _epgSourcesFlow.asStateFlow()

    fun getEpgSources(): List<EpgSource> {
        val jsonStr = prefs.getString("epg_sources", null)
        // Only a missing key triggers the defaults. A stored "[]" parses to an empty list and
        // stays empty.
        if (jsonStr == null) {
            // Default EPG source — IT999
            val defaults = listOf(
                EpgSource(
                    name = "EPG IT999 (основной)",
                    url = CryptoUtils.epgIt999Url,
                    isEnabled = true,
                    updateFrequencyHours = 12 // Default to 12 hours
                )
            )
            // Save defaults immediately
            val saveArr = org.json.JSONArray()
            // Uses the same field set as saveEpgSources, so the default reads back through the
            // parser below unchanged.
            defaults.forEach {
                val obj = org.json.JSONObject()
                obj.put("id", it.id)
                obj.put("name", it.name)
                obj.put("url", it.url)
                obj.put("isEnabled", it.isEnabled)
                obj.put("updateFrequencyHours", it.updateFrequencyHours)
                obj.put("timeShiftHours", it.timeShiftHours)
                obj.put("lastUpdated", it.lastUpdated)
                saveArr.put(obj)
            }
            prefs.edit().putString("epg_sources", saveArr.toString()).apply()
            return defaults
        }
        
        val list = mutableListOf<EpgSource>()
        try {
            val arr = org.json.JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // Missing fields get defaults: a new random id, an update interval of 24 hours, a
                // shift of 0 and lastUpdated of 0. A generated id is not written back until the
                // next saveEpgSources call, so each read gives such an entry a different id.
                list.add(EpgSource(
                    id = obj.optString("id", UUID.randomUUID().toString()),
                    name = obj.optString("name", "Unnamed"),
                    url = obj.optString("url", ""),
                    isEnabled = obj.optBoolean("isEnabled", true),
                    updateFrequencyHours = obj.optInt("updateFrequencyHours", 24),
                    timeShiftHours = obj.optInt("timeShiftHours", 0),
                    lastUpdated = obj.optLong("lastUpdated", 0)
                ))
            }
        } catch (e: Exception) {
            // On a parse error the method returns only the entries parsed before the bad one,
            // which may be an empty list.
            e.printStackTrace()
        }

        return list
    }

    /**
     * Replaces the whole stored array with the given list, so callers pass the full list, not just
     * the changes.
     */
    fun saveEpgSources(sources: List<EpgSource>) {
        val arr = org.json.JSONArray()
        sources.forEach { source ->
            val obj = org.json.JSONObject()
            obj.put("id", source.id)
            obj.put("name", source.name)
            obj.put("url", source.url)
            obj.put("isEnabled", source.isEnabled)
            obj.put("updateFrequencyHours", source.updateFrequencyHours)
            obj.put("timeShiftHours", source.timeShiftHours)
            obj.put("lastUpdated", source.lastUpdated)
            arr.put(obj)
        }
        prefs.edit().putString("epg_sources", arr.toString()).apply()
        // The flow gets the caller's list itself rather than a re-read copy.
        _epgSourcesFlow.value = sources
    }

    /**
     * Nothing checks for duplicates, so adding the same id twice stores two entries.
     */
    fun addEpgSource(source: EpgSource) {
        val list = getEpgSources().toMutableList()
        list.add(source)
        saveEpgSources(list)
    }

    fun updateEpgSource(source: EpgSource) {
        val list = getEpgSources().toMutableList()
        // For example, with ids [a, b, c] and a source whose id is b, index is 1 and that slot is
        // replaced. An unknown id leaves index at -1, and nothing is saved.
        val index = list.indexOfFirst { it.id == source.id }
        if (index != -1) {
            list[index] = source
            saveEpgSources(list)
        }
    }

    /**
     * The list is saved even when no id matched.
     */
    fun deleteEpgSource(id: String) {
        val list = getEpgSources().toMutableList()
        list.removeAll { it.id == id }
        saveEpgSources(list)
    }

    // =========================================================================
    // PARENTAL & RESTRICTION (GLOBAL PIN)
    // =========================================================================

    fun getGlobalPin(): String? = prefs.getString("global_pin", null)?.takeIf { it.isNotBlank() }
    
    /**
     * Storing null or a blank PIN makes getGlobalPin return null.
     */
    fun setGlobalPin(pin: String?) {
        prefs.edit().putString("global_pin", pin).apply()
    }

    // =========================================================================
    // GENERAL SETTINGS
    // =========================================================================

    private val _isDataSaverEnabledFlow = MutableStateFlow(prefs.getBoolean("data_saver_enabled", false))
    val isDataSaverEnabledFlow = _isDataSaverEnabledFlow.asStateFlow()

    /**
     * The getter reads the flow, not prefs, and the setter writes prefs first and then the flow,
     * so the two stay in step.
     */
    var isDataSaverEnabled: Boolean
        get() = _isDataSaverEnabledFlow.value
        set(value) {
            prefs.edit().putBoolean("data_saver_enabled", value).apply()
            _isDataSaverEnabledFlow.value = value
        }

    /**
     * A missing key defaults to "Cyan".
     */
    private val _themeColorFlow = MutableStateFlow(prefs.getString("theme_color", "Cyan") ?: "Cyan")
    val themeColorFlow = _themeColorFlow.asStateFlow()

    var themeColor: String
        get() = _themeColorFlow.value
        set(value) {
            prefs.edit().putString("theme_color", value).apply()
            _themeColorFlow.value = value
        }

    /**
     * A missing key defaults to 0. The flow and prefs are kept in step like the properties above.
     */
    private val _antiFreezeModeFlow = MutableStateFlow(prefs.getInt("anti_freeze_mode", 0))
    val antiFreezeModeFlow = _antiFreezeModeFlow.asStateFlow()

    var antiFreezeMode: Int
        get() = _antiFreezeModeFlow.value
        set(value) {
            prefs.edit().putInt("anti_freeze_mode", value).apply()
            _antiFreezeModeFlow.value = value
        }

    // =========================================================================
    // FAVORITE CHANNELS
    // =========================================================================

    private val _favoriteChannelsFlow = MutableStateFlow(getFavoriteChannelsFromPrefs())
    val favoriteChannelsFlow = _favoriteChannelsFlow.asStateFlow()

    /**
     * Prefers the ordered JSON list. If it cannot be read, the method falls back to the legacy
     * string set and then to an empty list.
     */
    private fun getFavoriteChannelsFromPrefs(): List<String> {
        val jsonStr = prefs.getString("favorite_channels_list", null)
        if (jsonStr != null) {
            try {
                val arr = org.json.JSONArray(jsonStr)
                val list = mutableListOf<String>()
                for (i in 0 until arr.length()) list.add(arr.getString(i))
                return list
            } catch (e: Exception) {}
        }
        
        // Fallback for migration from old Set format
        val oldSet = prefs.getStringSet("favorite_channels", null)
        // Converts the legacy set into the JSON list and removes the old key, so this branch runs
        // at most once. The resulting order follows whatever order the set's iteration gives.
        if (oldSet != null) {
            val list = oldSet.toList()
            // Called while the flow is being created, so only write to prefs here
            val arr = org.json.JSONArray()
            list.forEach { arr.put(it) }
            // These run while the favorites flow is still being built, which is why this path
            // writes only prefs and does not touch the flow.
            prefs.edit().putString("favorite_channels_list", arr.toString()).apply()
            prefs.edit().remove("favorite_channels").apply()
            return list
        }
        
        return emptyList()
    }

    private fun saveFavoriteChannelsToPrefs(channels: List<String>) {
        val arr = org.json.JSONArray()
        channels.forEach { arr.put(it) }
        prefs.edit().putString("favorite_channels_list", arr.toString()).apply()
        _favoriteChannelsFlow.value = channels
    }

    /**
     * Toggles membership. For example, [a, b] with b gives [a], and [a] with c gives [a, c]. New
     * favorites go at the end.
     */
    fun toggleFavorite(channelId: String) {
        val current = _favoriteChannelsFlow.value.toMutableList()
        if (current.contains(channelId)) current.remove(channelId) else current.add(channelId)
        saveFavoriteChannelsToPrefs(current)
    }

    /**
     * Both indices must be in range, or nothing happens. For example, [a, b, c, d] moved from 0 to
     * 2 becomes [b, c, a] after the removal and [b, c, a, d] after the insert.
     */
    fun moveFavorite(fromIndex: Int, toIndex: Int) {
        val current = _favoriteChannelsFlow.value.toMutableList()
        if (fromIndex in current.indices && toIndex in current.indices) {
            val item = current.removeAt(fromIndex)
            current.add(toIndex, item)
            saveFavoriteChannelsToPrefs(current)
        }
    }

    fun isFavorite(channelId: String): Boolean = _favoriteChannelsFlow.value.contains(channelId)

    // =========================================================================
    // PER-CATEGORY RESTRICTION
    // =========================================================================

    private val _lockedCategoriesFlow = MutableStateFlow(getLockedCategoriesFromPrefs())
    val lockedCategoriesFlow = _lockedCategoriesFlow.asStateFlow()

    /**
     * A missing key gives an empty set.
     */
    private fun getLockedCategoriesFromPrefs(): Set<String> {
        return prefs.getStringSet("locked_categories", emptySet()) ?: emptySet()
    }

    private fun saveLockedCategoriesToPrefs(categories: Set<String>) {
        // Callers pass a fresh set rather than editing the stored one, and the flow gets that same
        // set.
        prefs.edit().putStringSet("locked_categories", categories).apply()
        _lockedCategoriesFlow.value = categories
    }

    /**
     * Adding a category that is already locked leaves the set unchanged, but the set is still
     * saved again.
     */
    fun lockCategory(category: String) {
        val current = _lockedCategoriesFlow.value.toMutableSet()
        current.add(category)
        saveLockedCategoriesToPrefs(current)
    }

    fun unlockCategory(category: String) {
        val current = _lockedCategoriesFlow.value.toMutableSet()
        current.remove(category)
        saveLockedCategoriesToPrefs(current)
    }

    fun isCategoryLocked(category: String): Boolean {
        return _lockedCategoriesFlow.value.contains(category)
    }
}

/*
 * Turns M3U playlist text into a list of Channel objects, reading either a copy kept in the app's
 * files directory or a URL whose content is first saved into that copy. fetchPlaylist deals with
 * the portal-prefixed URL form, then downloads, and then reads the stored file. Both fetchPlaylist
 * and loadLocalPlaylist hand a BufferedReader to parsePlaylist. parsePlaylist walks the lines as a
 * small state machine: #EXTINF and #EXTGRP lines set pending attributes, and the next non-comment
 * line turns them into a Channel. While parsing, it also sets epgUrl from the header, so that
 * property depends on which playlist was parsed most recently.
 */
package com.eldetro.player.domain.repository

import android.content.Context
import com.eldetro.player.domain.model.Channel
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.net.URL
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Playlists are stored under fileName in the app's files; the movie screen keeps its own.
 */
class PlaylistRepository(private val context: Context, private val fileName: String = "local_playlist.m3u") {

    /**
     * Set only when a #EXTM3U header carries url-tvg or x-tvg-url. Nothing clears it, so parsing a
     * playlist without either attribute keeps the earlier value.
     */
    var epgUrl: String? = null
        private set

    /**
     * Checks the same path the loaders read, without opening the file. An empty file still counts
     * as present.
     */
    fun hasLocalPlaylist(): Boolean {
        return File(context.filesDir, fileName).exists()
    }

    /**
     * Reads only the stored copy and never touches the network. A missing file gives an empty
     * list.
     */
    suspend fun loadLocalPlaylist(): List<Channel> = withContext(Dispatchers.IO) {
        val localPlaylistFile = File(context.filesDir, fileName)
        if (localPlaylistFile.exists()) {
            FileInputStream(localPlaylistFile).use { fis ->
                InputStreamReader(fis).use { isr ->
                    BufferedReader(isr).use { reader ->
                        parsePlaylist(reader)
                    }
                }
            }
        } else {
            emptyList()
        }
    }

    suspend fun fetchPlaylist(url: String): List<Channel> = withContext(Dispatchers.IO) {
        try {
            val localPlaylistFile = File(context.filesDir, fileName)
            if (url.startsWith("portal::")) {
                val keyMatch = Regex("\\[key:([a-zA-Z0-9-]+)\\]").find(url)
                val key = keyMatch?.groupValues?.get(1) ?: ""
                val httpUrl = url.substringAfter("]").trim()

                // When the host and key both match, a notice playlist overwrites the stored copy
                // and is read back. In every other case the full string, prefix included, goes to
                // URL(), which rejects the unknown protocol, and the catch returns an empty list.
                if (httpUrl.contains("vportalka.net") && key.isNotEmpty()) {
                    // The portal:: format isn't supported: store a notice playlist instead and show it
                    localPlaylistFile.writeText(
                        "#EXTM3U\n#EXTINF:-1 group-title=\"Внимание!\" tvg-logo=\"https://i.imgur.com/W29F1rF.png\",Формат portal:: не поддерживается\nhttp://commondatastorage.googleapis.com/gtv-videos-bucket/sample/ForBiggerBlazes.mp4\n#EXTINF:-1 group-title=\"Внимание!\",Используйте M3U ссылку (например: /vod/m3u) из кабинета iLook\nhttp://commondatastorage.googleapis.com/gtv-videos-bucket/sample/ForBiggerBlazes.mp4"
                    )
                    return@withContext loadLocalPlaylist()
                }
            }

            // openConnection serves both http(s) and file: URLs, so imported files take the same
            // path.
            val urlConnection = URL(url).openConnection()
            // Caching is turned off and no-cache headers are sent, so a playlist changed on the
            // server is fetched fresh.
            urlConnection.useCaches = false
            urlConnection.setRequestProperty("Cache-Control", "no-cache")
            urlConnection.setRequestProperty("Pragma", "no-cache")
            // Values are milliseconds. The read timeout limits each stalled read, not the whole
            // download.
            urlConnection.connectTimeout = 5000
            urlConnection.readTimeout = 15000
            // A whole download replaces the stored playlist before parsing; one that breaks off
            // leaves the stored playlist as it was. Later calls to loadLocalPlaylist then see the
            // same content. An imported file already is that playlist, and copying it onto itself
            // would empty it.
            if (url != "file://" + localPlaylistFile.absolutePath) {
                // With the default fileName, the download lands in "local_playlist.m3u.part" and
                // is swapped in below.
                val partFile = File(context.filesDir, "$fileName.part")
                urlConnection.getInputStream().use { input ->
                    partFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                partFile.renameTo(localPlaylistFile)
            }
            // Parses the stored file instead of the network stream, so the result matches what
            // loadLocalPlaylist would return later.
            FileInputStream(localPlaylistFile).use { fis ->
                InputStreamReader(fis).use { isr ->
                    BufferedReader(isr).use { reader ->
                        parsePlaylist(reader)
                    }
                }
            }
        } catch (e: Exception) {
            // Any Exception (bad URL, network or I/O) ends here as an empty list.
            e.printStackTrace()
            emptyList()
        }
    }

    /**
     * Values may be percent-encoded. URLDecoder also turns '+' into a space, so "A+B" becomes "A
     * B". A malformed escape such as "100%" throws, and the text is then returned unchanged.
     */
    private fun decodeSafely(text: String): String {
        return try {
            URLDecoder.decode(text, "UTF-8")
        } catch (e: Exception) {
            text
        }
    }

    /**
     * Compiled once and shared by all instances. Each captures a quoted value up to the next
     * double quote, so values cannot contain quotes.
     */
    companion object {
        private val urlTvgRegex = Regex("(url-tvg|x-tvg-url)=\"([^\"]+)\"")
        private val groupTitleRegex = Regex("group-title=\"([^\"]+)\"")
        private val logoRegex = Regex("tvg-logo=\"([^\"]+)\"")
        private val tvgIdRegex = Regex("tvg-id=\"([^\"]+)\"")
        private val tvgNameRegex = Regex("tvg-name=\"([^\"]+)\"")
        private val xuiIdRegex = Regex("xui-id=\"([^\"]+)\"")
        private val catchupRegex = Regex("catchup(-source|-days)?=\"([^\"]+)\"")
        private val tvArchiveRegex = Regex("tv_archive=\"1\"")
        /**
         * Captures the signed number right after "#EXTINF:". For example, "#EXTINF:-1 tvg-id=..."
         * gives -1 and "#EXTINF:5400,Film" gives 5400.
         */
        private val durationRegex = Regex("#EXTINF:\\s*(-?\\d+)")
    }

    /**
     * Pending fields hold the latest #EXTINF data until a URL line consumes them. A read error
     * keeps the channels collected so far.
     */
    private fun parsePlaylist(reader: BufferedReader): List<Channel> {
        val channels = mutableListOf<Channel>()
        var currentChannelName = ""
        var currentGroup = "Uncategorized"
        var currentLogo: String? = null
        var currentTvgId: String = ""
        var currentHasArchive: Boolean = false
        var currentCatchupSource: String? = null
        var currentCatchupDays: Int = 0
        var currentCatchupType: String? = null
        var currentDuration: Int = -1

        try {
            var line: String? = reader.readLine()
            while (line != null) {
                // Trimming lets indented lines and CRLF line endings match the prefix checks.
                line = line.trim()
                
                if (line.startsWith("#EXTM3U")) {
                    val epgMatch = urlTvgRegex.find(line)
                    if (epgMatch != null) {
                        epgUrl = epgMatch.groupValues[2] // 2 because group 1 is alternative url-tvg/x-tvg-url
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    val groupMatch = groupTitleRegex.find(line)
                    // Every #EXTINF resets the group. A #EXTGRP placed before it is therefore
                    // overwritten, and only one placed after it takes effect.
                    currentGroup = decodeSafely(groupMatch?.groupValues?.get(1) ?: "Uncategorized")
                    
                    val logoMatch = logoRegex.find(line)
                    currentLogo = logoMatch?.groupValues?.get(1)

                    val idMatch = tvgIdRegex.find(line)
                    val nameMatch = tvgNameRegex.find(line)
                    val xuiMatch = xuiIdRegex.find(line)
                    // Order of precedence: tvg-id, then tvg-name, then xui-id, skipping blank
                    // values. For example, tvg-id="" tvg-name="News" gives "News".
                    currentTvgId = idMatch?.groupValues?.get(1)?.takeIf { it.isNotBlank() }
                        ?: nameMatch?.groupValues?.get(1)?.takeIf { it.isNotBlank() }
                        ?: xuiMatch?.groupValues?.get(1)?.takeIf { it.isNotBlank() }
                        ?: ""

                    // Reset here so that two #EXTINF lines with no URL between them don't mix
                    // archive data.
                    currentHasArchive = false
                    currentCatchupSource = null
                    currentCatchupDays = 0
                    currentCatchupType = null

                    // Matches are visited left to right, so a repeated attribute takes its last
                    // value.
                    val attributeMatches = Regex("([a-zA-Z0-9_-]+)=\"([^\"]+)\"").findAll(line)
                    for (match in attributeMatches) {
                        val key = match.groupValues[1]
                        val value = match.groupValues[2]
                        when (key) {
                            "catchup-source" -> currentCatchupSource = value
                            "catchup-days" -> currentCatchupDays = value.toIntOrNull() ?: 0
                            "catchup-type" -> currentCatchupType = value
                            "catchup" -> {
                                currentHasArchive = true
                                currentCatchupType = value
                            }
                            "tv_archive" -> if (value == "1") currentHasArchive = true
                            "tvg-rec" -> {
                                val days = value.toIntOrNull() ?: 0
                                if (days > 0) {
                                    currentHasArchive = true
                                    currentCatchupDays = days
                                }
                            }
                        }
                    }
                    // catchup-days="7" alone is enough to mark an archive.
                    if (currentCatchupDays > 0) {
                        currentHasArchive = true
                    }

                    // The name is the text after the last comma. "#EXTINF:-1,News, Live" gives
                    // "Live". With no comma, the whole #EXTINF line becomes the name.
                    currentChannelName = decodeSafely(line.substringAfterLast(",").trim())
                    
                    val durationMatch = durationRegex.find(line)
                    currentDuration = durationMatch?.groupValues?.get(1)?.toIntOrNull() ?: -1
                } else if (line.startsWith("#EXTGRP:")) {
                    currentGroup = decodeSafely(line.substringAfter("#EXTGRP:").trim())
                } else if (line.isNotEmpty() && !line.startsWith("#")) {
                    if (currentChannelName.isNotEmpty()) {
                        val lowerUrl = line.lowercase()
                        // Any single test marks the entry as VOD: a group name containing either
                        // listed word (case-insensitive), a .mp4/.mkv/.avi ending, or a positive
                        // #EXTINF duration. A typical live line, "#EXTINF:-1", passes none of
                        // these through duration.
                        val isVod = currentGroup.contains("VOD", ignoreCase = true) || 
                                    currentGroup.contains("Видеотека", ignoreCase = true) ||
                                    lowerUrl.endsWith(".mp4") ||
                                    lowerUrl.endsWith(".mkv") ||
                                    lowerUrl.endsWith(".avi") ||
                                    currentDuration > 0

                        channels.add(Channel(
                            name = currentChannelName,
                            category = currentGroup,
                            streamUrl = line,
                            logoUrl = currentLogo,
                            tvgId = if (currentTvgId.isEmpty()) currentChannelName else currentTvgId,
                            hasArchive = currentHasArchive,
                            catchupSource = currentCatchupSource,
                            catchupDays = currentCatchupDays,
                            catchupType = currentCatchupType,
                            isVod = isVod
                        ))
                        // Restores the defaults, so a second URL line after one #EXTINF is
                        // ignored.
                        currentChannelName = ""
                        currentGroup = "Uncategorized"
                        currentLogo = null
                        currentTvgId = ""
                        currentHasArchive = false
                        currentCatchupSource = null
                        currentCatchupDays = 0
                        currentCatchupType = null
                        currentDuration = -1
                    }
                }
                line = reader.readLine()
            }
        } catch (e: Exception) {
            // Stops reading but still returns the channels parsed before the error.
            e.printStackTrace()
        }
        return channels
    }
}

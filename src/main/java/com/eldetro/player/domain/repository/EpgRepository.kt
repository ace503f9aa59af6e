/*
 * Downloads XMLTV programme guides, keeps only programmes for channels that match the playlist,
 * and stores them through the database DAO so channels can be asked for their current, next or
 * full schedule. loadEpg trims the database and the cache files, puts playlist guide URLs before
 * the manual sources, then reuses or downloads one cache file per URL. It streams each file
 * through parseEpgFile, which inserts programmes in batches and collects lowercased display name
 * to channel id pairs. That map is published through channelNameToId and saved to epg_names.txt.
 * findXmltvId turns a playlist channel into a guide id using the database and that map, and
 * memoises hits until the next load. Setting isPlayerActive to true cancels a running load.
 */
package com.eldetro.player.domain.repository

import android.content.Context
import com.eldetro.player.domain.model.Channel
import com.eldetro.player.domain.model.EpgProgram
import com.eldetro.player.domain.model.EpgProgramEntity
import com.eldetro.player.domain.model.EpgSource
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class EpgRepository(private val context: Context) {

    /**
     * Setting this to true cancels the running guide load through cancelEpgUpdate. Setting it to
     * false only stores the flag and starts nothing.
     */
    var isPlayerActive: Boolean = false
        set(value) {
            field = value
            if (value) cancelEpgUpdate()
        }

    /**
     * Cancels the coroutine that loadEpg recorded. Cancellation is cooperative: the source loop
     * and the parser call ensureActive, so the load stops before the next source or at the next
     * XML event. A null or finished job is a no-op.
     */
    fun cancelEpgUpdate() {
        updateJob?.cancel()
        updateJob = null
    }
    private val dao = AppDatabase.getDatabase(context).epgDao()
    
    // Lowercased EPG display name -> XMLTV channel id
    private val _channelNameToId = kotlinx.coroutines.flow.MutableStateFlow<Map<String, String>>(emptyMap())
    /**
     * Read-only view used by findXmltvId. It is replaced as a whole after each load that read any
     * display names, or at construction from the saved file.
     */
    val channelNameToId: kotlinx.coroutines.flow.StateFlow<Map<String, String>> = _channelNameToId

    
    
    /**
     * A stalled server fails quickly: 5 s to connect, and 15 s allowed between reads rather than
     * for the whole body. downloadEpg then returns false and the loop moves to the next source.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    
    /**
     * Job of the loadEpg call now running. Each new load cancels the previous job before storing
     * its own.
     */
    private var updateJob: Job? = null

    /**
     * Restores the saved name map at construction, so lookups can resolve ids before the first
     * load completes.
     */
    init {
        loadNameMap()
    }

    /**
     * Reads one entry per line, with key and value separated by ":::". A line that does not split
     * into exactly two parts is skipped, so "a:::b:::c" is dropped. If reading fails, the error is
     * printed and the map stays empty.
     */
    private fun loadNameMap() {
        try {
            val file = File(context.filesDir, "epg_names.txt")
            if (file.exists()) {
                val map = mutableMapOf<String, String>()
                file.readLines().forEach { line ->
                    val parts = line.split(":::")
                    if (parts.size == 2) map[parts[0]] = parts[1]
                }
                _channelNameToId.value = map
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Writes the whole map in the format loadNameMap reads and overwrites the previous file.
     * Errors are printed and otherwise ignored.
     */
    private fun saveNameMap(map: Map<String, String>) {
        try {
            val file = File(context.filesDir, "epg_names.txt")
            val content = map.entries.joinToString("\n") { "${it.key}:::${it.value}" }
            file.writeText(content)
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Main entry point for EPG update.
     * Handles Tier 1 (Playlist) and Tier 2 (Manual) sources.
     */
    suspend fun loadEpg(
        sources: List<EpgSource>,
        playlistEpgUrl: String?,
        filterChannels: List<Channel>
    ): Boolean = withContext(Dispatchers.IO) {
        // The previous load is cancelled first, then this coroutine's Job is recorded, so
        // cancelEpgUpdate and isPlayerActive can stop this load.
        cancelEpgUpdate()
        updateJob = coroutineContext[Job]

        // Shared across all sources. A later source overwrites the id for a display name that an
        // earlier source also used.
        val mergedNameToId = mutableMapOf<String, String>()
        val currentTime = System.currentTimeMillis()
        var parsedCount = 0
        val startTime = System.currentTimeMillis()
        
        // 0. Cleanup & Limits (50MB limit)
        val dbFile = context.getDatabasePath("shams_tv_db")
        // 50 * 1024 * 1024 is 52,428,800 bytes. A missing database file has length 0 and takes the
        // pruning branch. Pruning passes a cutoff of now minus 172,800,000 ms to
        // deleteOldPrograms.
        if (dbFile.length() > 50 * 1024 * 1024) {
            android.util.Log.d("EpgRepository", "DB size exceeded 50MB, clearing DB")
            dao.clearAll()
        } else {
            // Remove programs older than 48 hours
            dao.deleteOldPrograms(currentTime - (48 * 60 * 60 * 1000L))
        }
        
        val cacheDir = context.cacheDir
        var cacheSize = 0L
        // Only files prefixed epg_cache_ are counted, and a null listing counts as zero. Above the
        // limit every such file is deleted, which forces fresh downloads below.
        cacheDir.listFiles()?.forEach { if (it.name.startsWith("epg_cache_")) cacheSize += it.length() }
        if (cacheSize > 50 * 1024 * 1024) {
            android.util.Log.d("EpgRepository", "Cache size exceeded 50MB, clearing old caches")
            cacheDir.listFiles()?.forEach { if (it.name.startsWith("epg_cache_")) it.delete() }
        }
        
        // Only enabled sources with a non-blank URL are used. The list is mutable so playlist
        // sources can be put first.
        val enabledSources = sources.filter { it.isEnabled && it.url.isNotBlank() }.toMutableList()
        
        if (!playlistEpgUrl.isNullOrBlank()) {
            // The playlist value may hold several comma-separated URLs. For example, " a.xml ,
            // ,b.gz" gives [a.xml, b.gz], and each becomes a source with a 24-hour refresh and no
            // time shift.
            val pUrls = playlistEpgUrl.split(",")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                
            val pSources = pUrls.map { url ->
                EpgSource(
                    name = "Вшитая из плейлиста",
                    url = url,
                    isEnabled = true,
                    updateFrequencyHours = 24,
                    timeShiftHours = 0
                )
            }
                
            // Add playlist sources at the beginning
            enabledSources.addAll(0, pSources)
        }

        // Sources run in list order, so for a display name that appears in both, a manual source's
        // mapping replaces the playlist's. Programmes from every source are inserted.
        for (source in enabledSources) {
            ensureActive()
            val url = source.url
            // One cache file per URL, named by the string's hashCode.
            val cacheFile = File(context.cacheDir, "epg_cache_${url.hashCode()}.tmp")
            // For example, 24 hours gives 86,400,000 ms. The cache is reused only if the file is
            // non-empty and was modified within that interval. A frequency of 0 means it is never
            // reused.
            val updateIntervalMs = source.updateFrequencyHours * 60 * 60 * 1000L
            val isCacheValid = cacheFile.exists() && cacheFile.length() > 0 && 
                              (currentTime - cacheFile.lastModified() < updateIntervalMs)
            
            val downloadSuccess = if (isCacheValid) {
                true
            } else {
                // The old file is removed first. After a failed download the existence check below
                // fails, so stale data is never parsed.
                cacheFile.delete()
                downloadEpg(url, cacheFile)
            }

            // A reused cache file is parsed again on every load, so its programmes and names count
            // toward the result.
            if (downloadSuccess && cacheFile.exists() && cacheFile.length() > 0) {
                parsedCount += parseEpgFile(cacheFile, filterChannels, mergedNameToId, source.timeShiftHours)
            }
        }

        // Memoised lookups may point at ids from the old map, so they are dropped before the new
        // map is published.
        lookupCache.clear()
        // The new map replaces the old one completely. When no guide was read, because every
        // source failed, the old map and its saved copy stay, as the programmes stay in the
        // database.
        if (mergedNameToId.isNotEmpty()) {
            _channelNameToId.value = mergedNameToId
            saveNameMap(mergedNameToId)
        }
        
        val timeTaken = System.currentTimeMillis() - startTime
        // JVM heap in use at the end of the load, in whole MiB after integer division.
        val memUsed = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 / 1024
        android.util.Log.d("EpgRepository", "EPG Performance: Parsed $parsedCount programs in ${timeTaken}ms. Memory used: ${memUsed}MB")
        
        // True only if at least one programme was kept across all sources, counting re-parsed
        // cache files.
        return@withContext parsedCount > 0
    }

    /**
     * Saves one guide URL's response body to destFile and returns whether that worked. Because
     * Accept-Encoding is set by hand, OkHttp does not decompress the body. A gzip-encoded response
     * is therefore saved compressed, and parseEpgFile unwraps it.
     */
    private suspend fun downloadEpg(urlStr: String, destFile: File): Boolean = withContext(Dispatchers.IO) {
        try {
            android.util.Log.d("EpgRepository", "Downloading EPG from $urlStr")
            val request = Request.Builder()
                .url(urlStr)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                .header("Accept-Encoding", "gzip")
                .build()
                
            // execute blocks the thread until headers arrive, which is why this runs on
            // Dispatchers.IO.
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                android.util.Log.e("EpgRepository", "HTTP ${response.code} from $urlStr")
                response.close()
                return@withContext false
            }
            val responseBody = response.body ?: return@withContext false

            // Streams the body to the file without holding the whole guide in memory. use closes
            // both streams even on error.
            responseBody.byteStream().use { input ->
                FileOutputStream(destFile).use { output ->
                    input.copyTo(output)
                }
            }
            android.util.Log.d("EpgRepository", "Successfully downloaded EPG to ${destFile.absolutePath}")
            true
        } catch (e: Exception) {
            android.util.Log.e("EpgRepository", "Failed to download EPG from $urlStr", e)
            // Removes a partial file so a truncated download is never parsed or later treated as a
            // valid cache.
            if (destFile.exists()) destFile.delete()
            false
        }
    }

    /**
     * Returns the number of programmes kept from one file. Channel ids become allowed only when a
     * matching channel element is read, so a programme is kept only if its channel element came
     * earlier in the file. Any exception is logged, and the count reached so far is returned.
     */
    private suspend fun parseEpgFile(
        file: File,
        filterChannels: List<Channel>,
        nameToIdAcc: MutableMap<String, String>,
        timeShiftHours: Int
    ): Int = withContext(Dispatchers.IO) {
        var parsedCount = 0
        var inputStream: java.io.InputStream? = null
        try {
            inputStream = java.io.FileInputStream(file)
            
            // The GZIP constructor reads the header and throws on a non-gzip file. In that case a
            // zip is tried and only its first entry is read. If that also fails or finds no entry,
            // the file is read as plain XML.
            try {
                inputStream = java.util.zip.GZIPInputStream(inputStream)
            } catch (e: Exception) {
                // The probe already consumed header bytes, so the file is reopened from the start
                // rather than reusing this stream.
                inputStream.close()
                inputStream = java.io.FileInputStream(file)
                
                try {
                    val zipStream = java.util.zip.ZipInputStream(inputStream)
                    val firstEntry = zipStream.nextEntry
                    if (firstEntry != null) {
                        inputStream = zipStream
                    } else {
                        inputStream.close()
                        inputStream = java.io.FileInputStream(file)
                    }
                } catch (e2: Exception) {
                    inputStream.close()
                    inputStream = java.io.FileInputStream(file)
                }
            }

            val parserFactory = XmlPullParserFactory.newInstance()
            val parser = parserFactory.newPullParser()
            // A null encoding lets the parser take the encoding from the XML declaration or its
            // default.
            parser.setInput(inputStream, null)
            
            // Playlist filters are normalised the same way as guide values are compared: ids
            // lowercased and trimmed, names passed through cleanChannelName. Empty values are
            // dropped so they never match.
            val allowedTvgIds = filterChannels.map { it.tvgId.lowercase().trim() }.filter { it.isNotEmpty() }.toSet()
            val allowedNames = filterChannels.map { cleanChannelName(it.name) }.filter { it.isNotEmpty() }.toSet()
            val allowedXmltvIds = mutableSetOf<String>()
            
            var eventType = parser.eventType
            // Set at a channel start tag and reset at its end tag. While insideChannel is true,
            // title and desc tags are ignored.
            var currentXmltvChannelId = ""
            var insideChannel = false
            
            // Program tracking
            var pChannelId = ""
            var pTitle = ""
            var pDesc = ""
            var pStart = 0L
            var pStop = 0L
            var isRelevantProgram = false

            // Holds kept programmes until BATCH_SIZE is reached, so inserts go to the database in
            // bulk.
            val batch = mutableListOf<EpgProgramEntity>()

            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Checked on every parser event, so a cancelled load stops partway through a large
                // file.
                ensureActive() // Check for cancellation
                
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        when (parser.name) {
                            "channel" -> {
                                insideChannel = true
                                // A channel without an id gets "", so its display names are
                                // ignored.
                                currentXmltvChannelId = parser.getAttributeValue(null, "id")?.lowercase()?.trim() ?: ""
                            }
                            "display-name" -> {
                                if (insideChannel && currentXmltvChannelId.isNotEmpty()) {
                                    // nextText moves the parser to this element's end tag. A
                                    // channel with several display-name elements gets one map key
                                    // per name, lowercased but not cleaned.
                                    val name = parser.nextText().trim()
                                    if (name.isNotBlank()) {
                                        val lowerName = name.lowercase()
                                        // Recorded for every guide channel, relevant or not, so
                                        // lookups can reach ids the playlist filter did not match.
                                        nameToIdAcc[lowerName] = currentXmltvChannelId
                                        
                                        // Strict matching: Verify if this channel in EPG corresponds to any channel in the playlist
                                        if (isChannelRelevant(allowedTvgIds, allowedNames, currentXmltvChannelId, name)) {
                                            allowedXmltvIds.add(currentXmltvChannelId)
                                        }
                                    }
                                }
                            }
                            "programme" -> {
                                // Lowercased and trimmed so it compares equal to ids taken from
                                // channel elements.
                                pChannelId = parser.getAttributeValue(null, "channel")?.lowercase()?.trim() ?: ""
                                
                                // We only care about programmes for channels we actually have or might display
                                if (allowedXmltvIds.contains(pChannelId)) {
                                    // For example, timeShiftHours = 3 adds 10,800,000 ms to both
                                    // start and stop.
                                    val shiftMs = timeShiftHours * 60 * 60 * 1000L
                                    // A missing or unparseable start gives 0 plus the shift. With
                                    // stop also 0, stop is set two hours later, both fall near the
                                    // epoch, and the window test drops the programme.
                                    pStart = parseDate(parser.getAttributeValue(null, "start")) + shiftMs
                                    pStop = parseDate(parser.getAttributeValue(null, "stop")) + shiftMs
                                    
                                    // A programme with zero or negative length, such as one with
                                    // no stop, is given two hours.
                                    if (pStop <= pStart) pStop = pStart + (2 * 60 * 60 * 1000L)
                                    
                                    // Keep only relevant time window (-3 days to +2 days)
                                    val now = System.currentTimeMillis()
                                    val threeDaysAgo = now - (3L * 24 * 60 * 60 * 1000L)
                                    val twoDaysHence = now + (2L * 24 * 60 * 60 * 1000L)
                                    
                                    // Overlap test: the programme is kept if it ends after three
                                    // days ago and starts before two days from now. This window is
                                    // wider than the 48-hour cutoff that the next load prunes
                                    // with.
                                    isRelevantProgram = pStop > threeDaysAgo && pStart < twoDaysHence
                                } else {
                                    isRelevantProgram = false
                                }
                            }
                            "title" -> {
                                // Only read inside a relevant programme. If a programme has
                                // several title elements, the last one wins.
                                if (!insideChannel && isRelevantProgram) {
                                    pTitle = parser.nextText()
                                }
                            }
                            "desc" -> {
                                if (!insideChannel && isRelevantProgram) {
                                    pDesc = parser.nextText()
                                }
                            }
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        when (parser.name) {
                            "channel" -> {
                                insideChannel = false
                                currentXmltvChannelId = ""
                            }
                            "programme" -> {
                                // A relevant programme is still dropped if it has no title.
                                // parsedCount counts only kept programmes.
                                if (isRelevantProgram && pChannelId.isNotEmpty() && pTitle.isNotEmpty()) {
                                    batch.add(EpgProgramEntity(
                                        xmltvId = pChannelId,
                                        title = pTitle,
                                        startTime = pStart,
                                        stopTime = pStop,
                                        description = pDesc
                                    ))
                                    parsedCount++
                                    if (batch.size >= BATCH_SIZE) {
                                        // A copy is inserted because the batch is cleared and
                                        // reused right after.
                                        dao.insertPrograms(batch.toList())
                                        batch.clear()
                                    }
                                }
                                // Reset so the next programme cannot inherit this one's title or
                                // description.
                                pTitle = ""
                                pDesc = ""
                                isRelevantProgram = false
                            }
                        }
                    }
                }
                eventType = parser.next()
            }
            
            // Flushes the final batch, which is smaller than BATCH_SIZE.
            if (batch.isNotEmpty()) {
                dao.insertPrograms(batch.toList())
            }
            batch.clear()
            
            // Closing the outermost stream also closes the GZIP or Zip wrapper and the file stream
            // under it. If parsing throws, this line is skipped and the finally below closes it.
            inputStream.close()
        } catch (e: Exception) {
            android.util.Log.e("EpgRepository", "Error parsing EPG", e)
        } finally {
            inputStream?.close()
        }
        // Count of programmes from this file that were added to a batch.
        parsedCount
    }

    /**
     * Matches a guide channel in this order: exact id, then exact cleaned name, then a substring
     * either way when the shorter side has at least two characters. allowedNames are already
     * cleaned. For example, playlist "Sport 1 HD" cleans to "sport1", and guide "Sport 1 Extra"
     * cleans to "sport1extra", which contains it.
     */
    private fun isChannelRelevant(allowedIds: Set<String>, allowedNames: Set<String>, xmltvId: String, displayName: String): Boolean {
        if (allowedIds.contains(xmltvId)) return true
        val cleanDisp = cleanChannelName(displayName)
        if (allowedNames.contains(cleanDisp)) return true
        
        // Inclusive substring match:
        for (n in allowedNames) {
            if (n.length >= 2 && cleanDisp.contains(n)) return true
            if (cleanDisp.length >= 2 && n.contains(cleanDisp)) return true
        }
        return false
    }

    /**
     * Converts an XMLTV timestamp to epoch milliseconds. It returns 0 for null or text that
     * neither pattern can parse.
     */
    private fun parseDate(dateStr: String?): Long {
        if (dateStr == null) return 0L
        // Format: 20091009085500 +0300
        return try {
            // A new formatter is made on each call because SimpleDateFormat instances are not
            // thread-safe.
            val sdf = java.text.SimpleDateFormat("yyyyMMddHHmmss Z", java.util.Locale.US)
            sdf.parse(dateStr)?.time ?: 0L
        } catch (e: Exception) {
            try {
                // Keeps only the text before the first space, dropping the offset. The time is
                // then read in the device's default time zone.
                val cleanStr = dateStr.split(" ").first()
                val sdf2 = java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.US)
                sdf2.parse(cleanStr)?.time ?: 0L
            } catch (e2: Exception) {
                0L
            }
        }
    }

    /**
     * Removes quality tokens and bracketed text, then every character except Latin letters,
     * Cyrillic а-я and digits, then lowercases. For example, "Sport 1 HD (backup)" becomes
     * "sport1".
     */
    private fun cleanChannelName(name: String): String {
        if (name.isEmpty()) return ""
        return name.replace(CLEAN_QUALITY_REGEX, "")
            .replace(CLEAN_NON_ALPHA_REGEX, "")
            .lowercase().trim()
    }

    /**
     * Key is "tvgId|channelName" and the value is the resolved id. Only successes are stored, so
     * misses are searched again each time. Cleared after every load.
     */
    private val lookupCache = java.util.concurrent.ConcurrentHashMap<String, String>()
    /**
     * Maps an id to the time stored and the (current, next) pair. On read, an entry is reused only
     * while its current programme still spans now.
     */
    private val currentAndNextCache = java.util.concurrent.ConcurrentHashMap<String, Pair<Long, Pair<EpgProgram?, EpgProgram?>>>()

    /**
     * Resolves an id in this order: the lowercased tvg id if the database has programmes under it,
     * the tvg id as a map key, the lowercased channel name as a map key, cleaned equality with a
     * map key, then a substring either way. The first hit in the map's iteration order wins.
     */
    private suspend fun findXmltvId(tvgId: String, channelName: String): String? {
        val cacheKey = "$tvgId|$channelName"
        lookupCache[cacheKey]?.let { return it }

        val map = _channelNameToId.value
        
        if (tvgId.isNotBlank()) {
            val tId = tvgId.lowercase()
            
            // Check if there are any programs for this ID in the DB
            val storedPrograms = dao.getAllProgramsForChannel(tId)
            if (storedPrograms.isNotEmpty()) {
                lookupCache[cacheKey] = tId
                return tId
            }
            
            // Try from mapping
            map[tId.trim()]?.let { 
                lookupCache[cacheKey] = it
                return it 
            }
        }
        
        val cName = channelName.lowercase().trim()
        map[cName]?.let { 
            lookupCache[cacheKey] = it
            return it 
        }
        
        val cleanTvgId = cleanChannelName(tvgId)
        val cleanName = cleanChannelName(channelName)
        
        // Each map key is cleaned again on every uncached call, so the cost grows with the map
        // size.
        for ((k, v) in map) {
            val cleanK = cleanChannelName(k)
            if (cleanTvgId.isNotEmpty() && cleanK == cleanTvgId) {
                lookupCache[cacheKey] = v
                return v
            }
            if (cleanName.isNotEmpty() && cleanK == cleanName) {
                lookupCache[cacheKey] = v
                return v
            }
        }
        
        // For example, name "Sport 1" cleans to "sport1", which is contained in the key "sport 1
        // extra" cleaned to "sport1extra", so that key's id is returned. Keys or inputs shorter
        // than two characters are not matched this way.
        for ((k, v) in map) {
            val cleanK = cleanChannelName(k)
            if (cleanTvgId.length >= 2 && cleanK.contains(cleanTvgId)) {
                lookupCache[cacheKey] = v
                return v
            }
            if (cleanTvgId.isNotEmpty() && cleanK.length >= 2 && cleanTvgId.contains(cleanK)) {
                lookupCache[cacheKey] = v
                return v
            }
            if (cleanName.length >= 2 && cleanK.contains(cleanName)) {
                lookupCache[cacheKey] = v
                return v
            }
            if (cleanName.isNotEmpty() && cleanK.length >= 2 && cleanName.contains(cleanK)) {
                lookupCache[cacheKey] = v
                return v
            }
        }
        
        return null
    }

    /**
     * Returns null when no id resolves or the DAO has no programme for now. Otherwise the entity
     * is converted to EpgProgram.
     */
    suspend fun findCurrentProgram(tvgId: String, channelName: String): EpgProgram? {
        val xmltvId = findXmltvId(tvgId, channelName) ?: return null
        return dao.getCurrentProgram(xmltvId, System.currentTimeMillis())?.let {
            EpgProgram(it.xmltvId, it.title, it.startTime, it.stopTime, it.description)
        }
    }

    // Returns a pair of (current, next) programs
    suspend fun findCurrentAndNextPrograms(tvgId: String, channelName: String): Pair<EpgProgram?, EpgProgram?> {
        // A channel without a resolvable id gives (null, null) without any query.
        val xmltvId = findXmltvId(tvgId, channelName) ?: return null to null
        val now = System.currentTimeMillis()

        // Per-xmltvId cache of (current, next)
        currentAndNextCache[xmltvId]?.let { (cachedAt, result) ->
            if (result.first != null) {
                val current = result.first!!
                // Cache still valid only if the current program hasn't ended yet
                if (now < current.stop && now >= current.start) {
                    return result
                }
            }
        }

        // Query current and upcoming programs
        val entities = dao.getCurrentAndNextPrograms(xmltvId, now)
        val result = if (entities.isNotEmpty()) {
            android.util.Log.d("EpgDiag", "✅ есть записи? -> да")
            android.util.Log.d("EpgDiag", "✅ совпало время? -> да")
            var current: EpgProgram? = null
            var next: EpgProgram? = null
            val currTime = System.currentTimeMillis()
            // A row spanning the current time becomes current, and if several rows do, the last in
            // DAO order wins. next is the first row, in DAO order, starting at or after now.
            entities.forEach {
                val prog = EpgProgram(it.xmltvId, it.title, it.startTime, it.stopTime, it.description)
                if (currTime < prog.stop && currTime >= prog.start) current = prog
                else if (prog.start >= currTime && next == null) next = prog
            }
            // If rows came back but none is airing or upcoming, the first row is offered as next.
            if (current == null && next == null && entities.isNotEmpty()) {
                next = EpgProgram(entities[0].xmltvId, entities[0].title, entities[0].startTime, entities[0].stopTime, entities[0].description)
            }
            current to next
        } else {
            // Diagnostic check
            val allProgs = dao.getAllProgramsForChannel(xmltvId)
            if (allProgs.isEmpty()) {
                android.util.Log.d("EpgDiag", "❌ есть записи? -> нет (база пуста для этого ID)")
            } else {
                android.util.Log.d("EpgDiag", "✅ есть записи? -> да (${allProgs.size} шт.)")
                val now = System.currentTimeMillis()
                val first = allProgs.first().startTime
                val last = allProgs.last().stopTime
                
                if (now < first) {
                    android.util.Log.d("EpgDiag", "❌ совпало время? -> нет (EPG в будущем: начнется ${java.util.Date(first)})")
                } else if (now > last) {
                    android.util.Log.d("EpgDiag", "❌ совпало время? -> нет (EPG устарел: закончился ${java.util.Date(last)})")
                } else {
                    android.util.Log.d("EpgDiag", "❌ совпало время? -> нет (провал в расписании на текущее время)")
                }
            }
            null to null
        }

        // Only cache results that have a current program
        if (result.first != null) {
            currentAndNextCache[xmltvId] = now to result
        }
        return result
    }

    /**
     * Returns every stored programme for the resolved id, converted to EpgProgram. It returns an
     * empty list when no id resolves.
     */
    suspend fun findPrograms(tvgId: String, channelName: String): List<EpgProgram> {
        val xmltvId = findXmltvId(tvgId, channelName) ?: return emptyList()
        return dao.getAllProgramsForChannel(xmltvId).map {
            EpgProgram(it.xmltvId, it.title, it.startTime, it.stopTime, it.description)
        }
    }

    companion object {
        /**
         * Number of programmes inserted per DAO call while parsing.
         */
        private const val BATCH_SIZE = 1000
        private const val CACHE_FILE_NAME = "epg_cache.xml.gz"

        val FALLBACK_EPG_URLS = listOf(
            "http://epg.it999.ru/epg2.xml.gz",
            "https://iptvx.one/epg/epg.xml.gz",
            "https://teleguide.info/download/new3/xmltv.xml.gz"
        )

        /**
         * Case-insensitive, so these tokens are also removed inside words; for example, "1720"
         * loses "720". Bracketed groups are matched lazily, so each pair of brackets is removed
         * separately.
         */
        private val CLEAN_QUALITY_REGEX = Regex("(?i)(1080p|1080|720p|720|576p|576|4k|HD|FHD|UHD|\\(.*?\\)|\\[.*?\\])")
        /**
         * Everything outside these ranges is removed, including spaces and Ё/ё, which lie outside
         * а-я.
         */
        private val CLEAN_NON_ALPHA_REGEX = Regex("[^a-zA-Zа-яА-Я0-9]")
    }
}

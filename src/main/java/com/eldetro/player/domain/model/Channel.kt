/*
 * Models one playlist channel, with optional archive (catch-up) settings and a VOD flag. It
 * converts to and from JSON objects, and fromJson turns the text back into a Channel. It also
 * builds archive playback URLs from programme start and stop times.
 */
package com.eldetro.player.domain.model

import org.json.JSONObject

data class Channel(
    val name: String,
    val category: String,
    val streamUrl: String,
    val logoUrl: String? = null,
    val tvgId: String = "",
    val hasArchive: Boolean = false,
    val catchupSource: String? = null,
    val catchupDays: Int = 0,
    val catchupType: String? = null,
    val isVod: Boolean = false
) {
    /**
     * Leaves out the nullable fields when they are null; fromJson reads those missing keys back as
     * null.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("name", name)
            put("category", category)
            put("streamUrl", streamUrl)
            if (logoUrl != null) put("logoUrl", logoUrl)
            put("tvgId", tvgId)
            put("hasArchive", hasArchive)
            if (catchupSource != null) put("catchupSource", catchupSource)
            put("catchupDays", catchupDays)
            if (catchupType != null) put("catchupType", catchupType)
            put("isVod", isVod)
        }
    }

    /**
     * The catch-up URL for a programme from start to stop (epoch milliseconds): the
     * catchup-source template when the playlist gives one, else the /play/ timeshift form, else
     * utc/lutc query parameters.
     */
    fun getCatchupUrl(start: Long, stop: Long): String {
        // E.g. start 1700000000000 and stop 1700003600000 give startUnix 1700000000 and
        // durationSec 3600.
        val startUnix = start / 1000
        val durationSec = (stop - start) / 1000
        val originalUrl = streamUrl
        return if (catchupSource != null) {
            var catchupTemplate = catchupSource
            val date = java.util.Date(start)
            // The date placeholders use the device's default time zone, while utc and lutc are
            // plain epoch seconds.
            val calendar = java.util.Calendar.getInstance().apply { time = date }
            // {duration} is the length in minutes and {duration:60} in seconds.
            catchupTemplate = catchupTemplate
                .replace("{utc}", "$startUnix")
                .replace("{lutc}", "${stop / 1000}")
                .replace("{duration}", "${durationSec / 60}")
                .replace("{duration:60}", "$durationSec")
                .replace("{Y}", calendar.get(java.util.Calendar.YEAR).toString())
                .replace("{m}", String.format(java.util.Locale.US, "%02d", calendar.get(java.util.Calendar.MONTH) + 1))
                .replace("{d}", String.format(java.util.Locale.US, "%02d", calendar.get(java.util.Calendar.DAY_OF_MONTH)))
                .replace("{H}", String.format(java.util.Locale.US, "%02d", calendar.get(java.util.Calendar.HOUR_OF_DAY)))
                .replace("{M}", String.format(java.util.Locale.US, "%02d", calendar.get(java.util.Calendar.MINUTE)))
                .replace("{S}", String.format(java.util.Locale.US, "%02d", calendar.get(java.util.Calendar.SECOND)))
            // A full http template is used as it stands, a template starting with ? is appended to
            // the stream URL, and anything else replaces the last path segment, e.g.
            // .../ch/live.m3u8 with archive.m3u8 gives .../ch/archive.m3u8.
            if (catchupTemplate.startsWith("http")) catchupTemplate
            else if (catchupTemplate.startsWith("?")) "$originalUrl$catchupTemplate"
            else "${originalUrl.substringBeforeLast("/")}/$catchupTemplate"
        } else if (originalUrl.contains("/play/")) {
            // Example: .../play/live.m3u8 with start 1700000000 gives
            // .../play/timeshift_abs-1700000000.m3u8.
            // Absolute timeshift playlist next to the live stream
            val baseUrl = originalUrl.substringBeforeLast("/")
            "$baseUrl/timeshift_abs-$startUnix.m3u8"
        } else {
            // Generic utc/lutc query parameters
            val separator = if (originalUrl.contains("?")) "&" else "?"
            "${originalUrl}${separator}utc=$startUnix&lutc=${stop / 1000}"
        }
    }

    companion object {
        fun fromJson(jsonStr: String): Channel? {
            return try {
                val obj = JSONObject(jsonStr)
                Channel(
                    name = obj.getString("name"),
                    category = obj.getString("category"),
                    streamUrl = obj.getString("streamUrl"),
                    logoUrl = obj.optString("logoUrl", "null").let { if (it == "null") null else it },
                    tvgId = obj.optString("tvgId", ""),
                    hasArchive = obj.optBoolean("hasArchive", false),
                    catchupSource = obj.optString("catchupSource", "null").let { if (it == "null") null else it },
                    catchupDays = obj.optInt("catchupDays", 0),
                    catchupType = obj.optString("catchupType", "null").let { if (it == "null") null else it },
                    isVod = obj.optBoolean("isVod", false)
                )
            } catch (e: Exception) {
                // A missing or non-string name, category or streamUrl, or text that is not valid
                // JSON, gives null instead of throwing.
                null
            }
        }
    }
}

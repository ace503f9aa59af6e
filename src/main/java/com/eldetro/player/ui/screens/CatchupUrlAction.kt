package com.eldetro.player.ui.screens

import androidx.compose.runtime.MutableState
import com.eldetro.player.domain.model.Channel
import com.eldetro.player.domain.model.EpgProgram

/** Builds the catchup URL for a past program and closes the archive list. */
internal class CatchupUrlAction(
    private val isNow: Boolean,
    private val prog: EpgProgram,
    private val channel: Channel,
    private val currentCatchupUrl: MutableState<String>,
    private val showArchiveList: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Only past programs get a catchup URL; the list closes either way.
        if (!isNow && prog.start < System.currentTimeMillis()) {
            // Epoch millis to seconds, e.g. 1700000000000 becomes 1700000000.
            val startUnix = prog.start / 1000
            val durationSec = (prog.stop - prog.start) / 1000
            val originalUrl = channel.streamUrl
            val finalUrl = if (channel.catchupSource != null) {
                var catchupTemplate = channel.catchupSource!!
                val date = java.util.Date(prog.start)
                // Calendar fields follow the device's default time zone, not UTC.
                val calendar = java.util.Calendar.getInstance().apply { time = date }
                // {duration:60} is never replaced by value: the {duration} pass runs first and
                // leaves ":60" after the minutes.
                catchupTemplate = catchupTemplate
                    .replace("{utc}", "$startUnix")
                    .replace("{lutc}", "${prog.stop / 1000}")
                    .replace("{duration}", "${durationSec / 60}")
                    .replace("{duration:60}", "$durationSec")
                    .replace("{Y}", calendar.get(java.util.Calendar.YEAR).toString())
                    .replace("{m}", String.format(java.util.Locale.US, "%02d", calendar.get(java.util.Calendar.MONTH) + 1))
                    .replace("{d}", String.format(java.util.Locale.US, "%02d", calendar.get(java.util.Calendar.DAY_OF_MONTH)))
                    .replace("{H}", String.format(java.util.Locale.US, "%02d", calendar.get(java.util.Calendar.HOUR_OF_DAY)))
                    .replace("{M}", String.format(java.util.Locale.US, "%02d", calendar.get(java.util.Calendar.MINUTE)))
                    .replace("{S}", String.format(java.util.Locale.US, "%02d", calendar.get(java.util.Calendar.SECOND)))
                // A full URL is used as is, a query is appended to the stream URL, and anything
                // else replaces its last path segment.
                if (catchupTemplate.startsWith("http")) catchupTemplate
                else if (catchupTemplate.startsWith("?")) "$originalUrl$catchupTemplate"
                else "${originalUrl.substringBeforeLast("/")}/$catchupTemplate"
            } else if (originalUrl.contains("/play/")) {
                // Example: .../play/live.m3u8 with start 1700000000 gives
                // .../play/timeshift_abs-1700000000.m3u8.
                val finalStreamUrl = originalUrl

                // Absolute timeshift playlist next to the live stream
                val baseUrl = finalStreamUrl.substringBeforeLast("/")
                "$baseUrl/timeshift_abs-$startUnix.m3u8"
            } else {
                // Generic utc/lutc query parameters
                val separator = if (originalUrl.contains("?")) "&" else "?"
                "${originalUrl}${separator}utc=$startUnix&lutc=${prog.stop / 1000}"
            }
            // Only set when a URL was built, so a live or future row keeps the previous value.
            currentCatchupUrl.value = finalUrl
        }
        showArchiveList.value = false
    }
}

package com.eldetro.player

import android.os.Looper
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.eldetro.player.ui.screens.HomeUiState
import com.eldetro.player.ui.screens.HomeViewModel
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Serves the tests' playlists, EPG and other files on localhost. */
class LocalServer : AutoCloseable {
    /**
     * Concurrent map because the server's threads read it while a test adds files.
     */
    private val files = ConcurrentHashMap<String, ByteArray>()
    /**
     * Port 0 lets the system pick a free port; put builds each URL from the port actually bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = files[exchange.requestURI.path]
            // A length of -1 sends headers with no body, so an unknown path answers an empty 404.
            if (body == null) exchange.sendResponseHeaders(404, -1) else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            // Ends the exchange on both paths; the 200 path has already closed its body.
            exchange.close()
        }
        start()
    }

    fun put(path: String, body: ByteArray): String {
        files[path] = body
        return "http://127.0.0.1:${server.address.port}$path"
    }

    fun put(path: String, text: String) = put(path, text.toByteArray())

    /**
     * Stops at once, without waiting for exchanges in progress.
     */
    override fun close() = server.stop(0)
}

/**
 * Always ends with a newline; with no entries the result is "#EXTM3U\n\n".
 */
fun m3u(vararg entries: String) = "#EXTM3U\n" + entries.joinToString("\n") + "\n"

/** An M3U entry: name, group, stream URL and extra attributes. */
fun entry(name: String, group: String, url: String, attrs: String = "") =
    "#EXTINF:-1 group-title=\"$group\" $attrs,$name\n$url"

/** Builds MainActivity as Android would, shows its content and waits out the splash. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.launchApp(): MainActivity {
    // From here on only pump moves the Compose clock, so animations advance just as far as a test
    // asks.
    mainClock.autoAdvance = false
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    setContent { activity.content!!() }
    pump(1600)
    // The start's own playlist load ends (it reaches no playlist here) before a test sets one.
    val end = System.currentTimeMillis() + 15_000
    // Real time, because the load runs off the main thread; after 15 s it goes on without failing.
    while (activity.homeViewModel.uiState.value is HomeUiState.Loading && System.currentTimeMillis() < end) {
        Thread.sleep(20)
    }
    pump()
    return activity
}

/** Runs the Android main looper and advances the Compose clock by the given time. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.pump(millis: Long = 50) {
    var left = millis
    do {
        shadowOf(Looper.getMainLooper()).idle()
        // Steps are at most 50 ms and at least one 16 ms frame: 120 gives 50, 50, 20, and 10 or 0
        // still advances 16.
        mainClock.advanceTimeBy(minOf(left, 50L).coerceAtLeast(16L))
        left -= 50
    } while (left > 0)
    // Runs what the last frame posted.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Waits, in real time, for background work (network, EPG) until a node matches. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.await(matcher: SemanticsMatcher, timeoutMillis: Long = 15_000): SemanticsNodeInteraction {
    val end = System.currentTimeMillis() + timeoutMillis
    // The unmerged tree lets a text inside a merged clickable node match.
    while (onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isEmpty()) {
        check(System.currentTimeMillis() < end) { "Nothing shows ${matcher.description}" }
        pump()
        Thread.sleep(20)
    }
    pump(500) // lets a screen's entry animation end before it is used
    return onAllNodes(matcher, useUnmergedTree = true).onFirst()
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.awaitText(text: String, substring: Boolean = false) = await(hasText(text, substring))

/** Opens a category on home and plays one of its channels. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.playFromHome(category: String, channel: String) {
    awaitText(category).performClick()
    awaitText(channel).performClick()
    pump()
}

/**
 * Taken from the activity's own store, so repeated reads give the same instance.
 */
val MainActivity.homeViewModel: HomeViewModel
    get() = ViewModelProvider.create(this)[HomeViewModel::class]

/** Makes the URL the custom playlist and reloads, as a person's save on the playlists screen does. */
fun MainActivity.usePlaylist(url: String, name: String = "Тест") {
    val vm = homeViewModel
    vm.settingsRepository.setCustomPlaylistName(name)
    vm.settingsRepository.setCustomPlaylistUrl(url)
    vm.reloadPlaylist()
}

/** The remote's Back as the activity gets it when the content leaves it. */
@Suppress("DEPRECATION")
fun MainActivity.onBackPressedDispatcherBack() {
    // Goes through the activity's Back handling, then runs what that posted on the main looper.
    onBackPressed()
    shadowOf(Looper.getMainLooper()).idle()
}

const val HOUR = 3_600_000L

/**
 * UTC with the "Z" pattern gives "+0000": 0 ms formats as "19700101000000 +0000".
 */
private fun xmltvTime(ms: Long) =
    java.text.SimpleDateFormat("yyyyMMddHHmmss Z", java.util.Locale.US)
        .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.format(java.util.Date(ms))

/** An XMLTV programme; a null stop leaves the attribute out. */
fun programme(channel: String, title: String, start: Long, stop: Long?) =
    "<programme start=\"${xmltvTime(start)}\"" + (stop?.let { " stop=\"${xmltvTime(it)}\"" } ?: "") +
        " channel=\"$channel\"><title>$title</title></programme>"

/** An XMLTV document: channels by id with their display names, then programmes. */
fun xmltv(channels: Map<String, String>, vararg programmes: String) =
    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>" +
        channels.entries.joinToString("") { "<channel id=\"${it.key}\"><display-name>${it.value}</display-name></channel>" } +
        programmes.joinToString("") + "</tv>"

/**
 * use closes the gzip stream before the bytes are taken, so its trailer is included.
 */
fun gzip(text: String): ByteArray = java.io.ByteArrayOutputStream().also { out ->
    java.util.zip.GZIPOutputStream(out).use { it.write(text.toByteArray()) }
}.toByteArray()

/**
 * One entry named epg.xml; closing the zip writes its directory before the bytes are taken.
 */
fun zip(text: String): ByteArray = java.io.ByteArrayOutputStream().also { out ->
    java.util.zip.ZipOutputStream(out).use { it.putNextEntry(java.util.zip.ZipEntry("epg.xml")); it.write(text.toByteArray()) }
}.toByteArray()

/**
 * A playlist whose header names a gzip XMLTV guide for its channel "Первый" (tvg-id first): a past,
 * a current and a next programme, and one for a channel that is not in the playlist.
 */
fun epgPlaylist(server: LocalServer, now: Long = System.currentTimeMillis()): String {
    // Times are relative to now: "Текущая" runs from an hour before now to an hour after, and each
    // programme starts where the last one ends.
    val guide = xmltv(
        mapOf("first" to "Первый", "other" to "Чужой"),
        programme("first", "Прошлая", now - 3 * HOUR, now - HOUR),
        programme("first", "Текущая", now - HOUR, now + HOUR),
        programme("first", "Следующая", now + HOUR, now + 2 * HOUR),
        programme("other", "Чужая", now - HOUR, now + HOUR)
    )
    val epgUrl = server.put("/epg.xml.gz", gzip(guide))
    return server.put(
        "/epg-list.m3u",
        "#EXTM3U url-tvg=\"$epgUrl\"\n" + entry("Первый", "Новости", "http://127.0.0.1/live/first.m3u8", "tvg-id=\"first\"") + "\n"
    )
}

/*
 * Robolectric UI tests of the home screen against a local HTTP server that serves M3U playlists.
 * They cover the order of category tiles and their counts, opening a category and playing a
 * channel, and a PIN-locked category that stays open for the session. They also cover favourites
 * by long press, distinct items for URLs ending in digits, and the case where an empty or cut-off
 * download shows the error while the stored playlist is kept. brokenOff runs a one-connection
 * socket server for the cut-off case.
 */
package com.eldetro.player

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Four channels in three categories, with two in Новости, so the all-channels tile counts 4
     * and the news tile counts 2.
     */
    private val playlist = m3u(
        entry("Первый", "Новости", "http://127.0.0.1/1.m3u8"),
        entry("Спорт 1", "Спорт", "http://127.0.0.1/2.m3u8"),
        entry("Второй", "Новости", "http://127.0.0.1/3.m3u8"),
        entry("Кино 1", "Кино", "http://127.0.0.1/4.m3u8")
    )

    @Test
    fun tilesInPlaylistOrderOpenTheirChannelsAndPlayOne() = runComposeUiTest {
        LocalServer().use { server ->
            val activity = launchApp()
            activity.usePlaylist(server.put("/list.m3u", playlist))
            awaitText("Кино")
            // Each entry is a tile's top and left in root coordinates. Sorting by row and then
            // column must leave the list unchanged, so the tiles run in reading order: the two
            // fixed tiles first, then the categories as they first appear in the playlist.
            val order = listOf("Все каналы", "Избранные", "Новости", "Спорт", "Кино").map { name ->
                onNodeWithText(name).fetchSemanticsNode().boundsInRoot.let { it.top to it.left }
            }
            assertEquals(order.sortedWith(compareBy({ it.first }, { it.second })), order)
            onNodeWithText("Каналов: 4").assertExists()
            onNodeWithText("Каналов: 2").assertExists()

            onNodeWithText("Новости").performClick()
            awaitText("Второй")
            // Inside a category only its own channels show.
            onNodeWithText("Спорт 1").assertDoesNotExist()
            onNodeWithText("Второй").performClick()
            pump()
            // The home screen's settings text is gone, showing that playback replaced it. The last
            // played stream URL is the clicked channel's.
            onNodeWithText("Настройки").assertDoesNotExist()
            assertEquals("http://127.0.0.1/3.m3u8", activity.homeViewModel.settingsRepository.getLastPlayedStreamUrl())
        }
    }

    @Test
    fun lockedTileOpensOnlyWithTheRightPinForTheSession() = runComposeUiTest {
        LocalServer().use { server ->
            val activity = launchApp()
            val settings = activity.homeViewModel.settingsRepository
            settings.setGlobalPin("1234")
            settings.lockCategory("Спорт")
            activity.usePlaylist(server.put("/list.m3u", playlist))
            awaitText("🔒 Спорт").performClick()
            pump()
            onNode(hasSetTextAction()).performTextReplacement("0000")
            onNodeWithText("OK").performClick()
            pump()
            // A wrong PIN shows the error and keeps the category closed.
            onNodeWithText("Неверный ПИН-код").assertExists()
            onNodeWithText("Спорт 1").assertDoesNotExist()

            onNode(hasSetTextAction()).performTextReplacement("1234")
            onNodeWithText("OK").performClick()
            awaitText("Спорт 1")
            // After going back the tile still shows the lock, but opening it again in this session
            // needs no PIN.
            activity.onBackPressedDispatcherBack()
            awaitText("🔒 Спорт").performClick()
            awaitText("Спорт 1")
        }
    }

    @Test
    fun longPressedChannelIsListedUnderFavourites() = runComposeUiTest {
        LocalServer().use { server ->
            val activity = launchApp()
            activity.usePlaylist(server.put("/list.m3u", playlist))
            awaitText("Все каналы").performClick()
            awaitText("Кино 1").performTouchInput { longClick() }
            pump()
            activity.onBackPressedDispatcherBack()
            awaitText("Избранные").performClick()
            awaitText("Кино 1")
            // Only the long-pressed channel is listed; Первый was never pressed.
            onNodeWithText("Первый").assertDoesNotExist()
        }
    }

    @Test
    fun channelsWhoseUrlsEndInDigitsAllShow() = runComposeUiTest {
        LocalServer().use { server ->
            val activity = launchApp()
            // "…/11" first and "…/1" eleventh: URL and place once made the same key for both.
            val urls = (0..10).map { "http://127.0.0.1/" + when (it) { 0 -> "11"; 10 -> "1"; else -> "c$it" } }
            activity.usePlaylist(server.put("/digits.m3u", m3u(*urls.mapIndexed { i, url -> entry("Канал $i", "Цифры", url) }.toTypedArray())))
            awaitText("Цифры").performClick()
            // Both the first and the last of the eleven channels must render, showing that their
            // item keys do not clash.
            awaitText("Канал 10")
            onNodeWithText("Канал 0").assertExists()
        }
    }

    /** Serves the first half of the text, then drops the connection, as a broken network does. */
    private fun brokenOff(text: String): String {
        // Port 0 picks a free port; the socket has a backlog of one and is bound to loopback only.
        val socket = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        thread {
            // accept blocks until the app connects. The server socket and the client connection
            // are both closed when their blocks end.
            socket.use { it.accept() }.use { client ->
                val request = client.getInputStream().bufferedReader()
                // This reads the request headers up to the blank line that ends them and discards
                // them.
                while (request.readLine()?.isNotEmpty() == true) Unit
                // The text is cut to half its characters and then encoded. The chunk-size header
                // is that byte count in hex, so 300 bytes gives 12c.
                val part = text.take(text.length / 2).toByteArray()
                client.getOutputStream().apply {
                    // There is one chunk and no terminating zero-length chunk, so closing the
                    // connection leaves the chunked body incomplete.
                    write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n${Integer.toHexString(part.size)}\r\n".toByteArray())
                    write(part)
                    flush()
                }
            }
        }
        return "http://127.0.0.1:${socket.localPort}/list.m3u"
    }

    @Test
    fun emptyOrBrokenOffPlaylistShowsTheErrorAndKeepsTheStoredOne() = runComposeUiTest {
        LocalServer().use { server ->
            val activity = launchApp()
            activity.usePlaylist(server.put("/empty.m3u", "#EXTM3U\n"))
            // A file with only the header yields no items, hence the error text.
            awaitText("Плейлист пуст или не найден")

            activity.usePlaylist(server.put("/list.m3u", playlist))
            awaitText("Кино")
            activity.usePlaylist(brokenOff(playlist))
            awaitText("Плейлист пуст или не найден")
            // The stored playlist still holds the four channels of the last good load after the
            // cut-off one.
            assertEquals(4, runBlocking { activity.homeViewModel.repository.loadLocalPlaylist() }.size)
        }
    }
}

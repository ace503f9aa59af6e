/*
 * Searches the channels of a loaded playlist by typed text and plays the one picked from the
 * results. The three channels give two matches and one miss.
 */
package com.eldetro.player

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import androidx.media3.exoplayer.ExoPlayer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @Test
    fun typedTextListsMatchingChannelsAndPlaysThePickedOne() = runComposeUiTest {
        LocalServer().use { server ->
            val activity = launchApp()
            activity.usePlaylist(server.put("/list.m3u", m3u(
                entry("Спорт HD", "Спорт", "http://127.0.0.1/1.m3u8"),
                entry("Новости", "Инфо", "http://127.0.0.1/2.m3u8"),
                entry("Матч Спорт", "Спорт", "http://127.0.0.1/3.m3u8")
            )))
            awaitText("Поиск").performClick()
            awaitText("Поиск каналов")
            // An empty query must list nothing, not every channel.
            onNode(hasSetTextAction()).performTextReplacement("")
            pump()
            onNodeWithText("Спорт HD").assertDoesNotExist()
            // Lower-case input still finds both names containing Спорт, at the start and at the
            // end, while Новости stays out.
            onNode(hasSetTextAction()).performTextReplacement("спорт")
            awaitText("Матч Спорт")
            onNodeWithText("Спорт HD").assertExists()
            onNodeWithText("Новости").assertDoesNotExist()
            onNodeWithText("Матч Спорт").performClick()
            pump()
            // The third channel's URL shows that the picked result played, not the first match.
            assertEquals("http://127.0.0.1/3.m3u8", ExoPlayer.active.last().currentMediaItem?.uri)
        }
    }
}

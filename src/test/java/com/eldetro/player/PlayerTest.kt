/*
 * Tests playback: switching channels with the remote and the channel list, leaving with Back, and
 * resuming a film at its position. It also covers replaying the last channel at start-up, building
 * catch-up URLs and playing an archived programme. Each UI test serves an M3U from LocalServer,
 * opens a channel through playFromHome and reads the URI of the newest entry of ExoPlayer.active.
 * Time is moved with pump or by idling the main looper.
 */
package com.eldetro.player

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.media3.exoplayer.ExoPlayer
import com.eldetro.player.domain.model.Channel
import com.eldetro.player.domain.repository.SettingsRepository
import java.time.Duration
import java.util.Calendar
import java.util.TimeZone
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * Two live channels share one group, so Right has a neighbour to go to; the film gives a
     * separate group for the resume test.
     */
    private val playlist = m3u(
        entry("Первый", "Новости", "http://127.0.0.1/1.m3u8"),
        entry("Второй", "Новости", "http://127.0.0.1/2.m3u8"),
        entry("Фильм", "Кино", "http://127.0.0.1/film.mp4")
    )

    private fun playing() = ExoPlayer.active.last().currentMediaItem?.uri

    @Test
    fun playsTheChannelRightGoesOnMenuListsAndBackLeaves() = runComposeUiTest {
        LocalServer().use { server ->
            val activity = launchApp()
            activity.usePlaylist(server.put("/list.m3u", playlist))
            playFromHome("Новости", "Первый")
            assertEquals("http://127.0.0.1/1.m3u8", playing())
            pump(3200) // the info panel hides after 3 s
            // Right moves from the group's first channel to the next, 1.m3u8 to 2.m3u8.
            onNode(isFocused()).performKeyInput { pressKey(Key.DirectionRight) }
            pump()
            assertEquals("http://127.0.0.1/2.m3u8", playing())
            // A pick in the channel list plays it; the list closes after 3.5 s, the info panel 3 s later.
            onNode(isFocused()).performKeyInput { pressKey(Key.Menu) }
            awaitText("Список каналов")
            onNodeWithText("Первый").performClick()
            pump()
            assertEquals("http://127.0.0.1/1.m3u8", playing())
            // 3600 ms is just past the list's 3.5 s.
            pump(3600)
            onNodeWithText("Список каналов").assertDoesNotExist()
            // Another 3200 ms covers the panel's 3 s; its archive entry being gone shows the panel
            // closed.
            pump(3200)
            onNodeWithText("Архив").assertDoesNotExist()
            onNode(isFocused()).performKeyInput { pressKey(Key.Menu) }
            awaitText("Список каналов")
            // This first Back only closes the list; the second Back below leaves the player for
            // the rail.
            onNode(isFocused()).performKeyInput { pressKey(Key.Back) }
            pump(3200)
            onNodeWithText("Список каналов").assertDoesNotExist()
            onNode(isFocused()).performKeyInput { pressKey(Key.Back) }
            awaitText("Настройки")
        }
    }

    @Test
    fun vodResumesWhereItWasLeft() = runComposeUiTest {
        LocalServer().use { server ->
            val activity = launchApp()
            activity.usePlaylist(server.put("/list.m3u", playlist))
            playFromHome("Кино", "Фильм")
            // Idling the main looper for 90 s lets the film play that long, so the later check
            // finds the position at 90 000 ms or more.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90))
            activity.onBackPressedDispatcherBack()
            awaitText("Фильм").performClick()
            pump()
            assertEquals("http://127.0.0.1/film.mp4", playing())
            assertTrue(ExoPlayer.active.last().currentPosition >= 90_000)
        }
    }

    @Test
    fun theLastChannelPlaysAgainAfterARestart() = runComposeUiTest {
        // The last channel is stored as JSON before launch, so launchApp alone must start it
        // without any click.
        SettingsRepository(RuntimeEnvironment.getApplication())
            .setLastPlayedChannelJson(Channel("Второй", "Новости", "http://127.0.0.1/2.m3u8").toJson().toString())
        launchApp()
        assertEquals("http://127.0.0.1/2.m3u8", playing())
        onNodeWithText("Второй").assertExists()
    }

    @Test
    fun catchupUrlRules() {
        val zone = TimeZone.getDefault()
        // The {Y}{m}{d}{H}{M}{S} fields depend on the default zone, so the zone is fixed to UTC
        // and restored in finally for the other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            // Calendar months start at zero, so 2 is the third month; clear() zeroes the
            // milliseconds, so start divides by 1000 exactly.
            val start = Calendar.getInstance().apply { clear(); set(2026, 2, 5, 18, 30, 0) }.timeInMillis
            // stop is 90 minutes later, 5 400 000 ms; the first expected URL reads 90 for
            // {duration} and 5400 for {duration:60}.
            val stop = start + 90 * 60_000L
            val s = start / 1000
            fun url(stream: String, source: String? = null) = Channel("A", "B", stream, catchupSource = source).getCatchupUrl(start, stop)
            assertEquals("http://h/arc/$s-${stop / 1000}-90-5400.ts", url("http://h/live/1.m3u8", "http://h/arc/{utc}-{lutc}-{duration}-{duration:60}.ts"))
            // A source beginning with ? is appended whole to the stream URL.
            assertEquals("http://h/live/1.m3u8?t=20260305183000", url("http://h/live/1.m3u8", "?t={Y}{m}{d}{H}{M}{S}"))
            // A bare file name replaces the last path segment of the stream URL.
            assertEquals("http://h/live/video-$s.m3u8", url("http://h/live/1.m3u8", "video-{utc}.m3u8"))
            // With no source, a path ending in live.m3u8 becomes timeshift_abs-{utc}.
            assertEquals("http://h/play/timeshift_abs-$s.m3u8", url("http://h/play/live.m3u8"))
            // Otherwise utc and lutc are added as query parameters: after & when a query exists,
            // after ? when not.
            assertEquals("http://h/1.m3u8?a=1&utc=$s&lutc=${stop / 1000}", url("http://h/1.m3u8?a=1"))
            assertEquals("http://h/1.m3u8?utc=$s&lutc=${stop / 1000}", url("http://h/1.m3u8"))
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PlayerArchiveTest {
    @Test
    fun aPastProgrammeInTheArchivePlaysItsCatchupUrl() = runComposeUiTest {
        LocalServer().use { server ->
            val activity = launchApp()
            activity.usePlaylist(epgPlaylist(server))
            playFromHome("Новости", "Первый")
            // With the remote: a held OK opens the quick menu, whose first item keeps the focus.
            onNode(isFocused()).performKeyInput { keyDown(Key.Enter) }
            // Holding Enter 600 ms before the release makes it a long press.
            pump(600)
            onNode(isFocused()).performKeyInput { keyUp(Key.Enter) }
            awaitText("Формат экрана")
            onAllNodesWithText("Архив").onLast().performClick()
            awaitText("Прошлая").performClick()
            pump()
            // The programme's start and stop come from the EPG repository; runBlocking calls
            // findPrograms from the test thread.
            val past = activity.homeViewModel.epgRepository.let { repo ->
                kotlinx.coroutines.runBlocking { repo.findPrograms("first", "Первый") }.first { it.title == "Прошлая" }
            }
            assertEquals(
                "http://127.0.0.1/live/first.m3u8?utc=${past.start / 1000}&lutc=${past.stop / 1000}",
                ExoPlayer.active.last().currentMediaItem?.uri
            )
        }
    }
}

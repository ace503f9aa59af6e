/*
 * Robolectric tests of the programme guide. The first two drive the app through Compose UI. In
 * one, a playlist names its guide via url-tvg, and the played channel shows the current and next
 * titles. In the other, a guide source added later puts its on-air programme on the open category
 * after reloadEpg. loadRules works on an EpgRepository directly, through the load and programs
 * helpers and a local server. It checks file formats, cache reuse, re-stored updates, time shift,
 * a missing stop time and lookup by display name.
 */
package com.eldetro.player

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.eldetro.player.domain.model.Channel
import com.eldetro.player.domain.model.EpgSource
import com.eldetro.player.domain.repository.AppDatabase
import com.eldetro.player.domain.repository.EpgRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class EpgTest {
    @Test
    fun playlistGuideIsStoredForItsChannelsAndShownInTheInfoPanel() = runComposeUiTest {
        LocalServer().use { server ->
            val activity = launchApp()
            activity.usePlaylist(epgPlaylist(server))
            playFromHome("Новости", "Первый")
            // Both titles must appear on screen before the repository is queried, so the guide is
            // stored by then.
            awaitText("Текущая", substring = true)
            awaitText("Следующая", substring = true)
            val repo = activity.homeViewModel.epgRepository
            runBlocking {
                val (current, next) = repo.findCurrentAndNextPrograms("first", "Первый")
                assertEquals("Текущая", current?.title)
                assertEquals("Следующая", next?.title)
                // The past programme is kept alongside the current and next ones.
                assertEquals(listOf("Прошлая", "Текущая", "Следующая"), repo.findPrograms("first", "Первый").map { it.title })
            }
            // Only the playlist's channels get rows; the id other has none.
            assertTrue(AppDatabase.getDatabase(activity).epgDao().getAllProgramsForChannel("other").isEmpty())
        }
    }

    @Test
    fun aReloadedGuideShowsOnTheOpenCategory() = runComposeUiTest {
        LocalServer().use { server ->
            val activity = launchApp()
            val vm = activity.homeViewModel
            val now = System.currentTimeMillis()
            // The first guide holds only a programme that ended an hour ago, so at first nothing
            // is on air in the category.
            val guide = server.put("/past.xml", xmltv(mapOf("first" to "Первый"), programme("first", "Прошлая", now - 3 * HOUR, now - HOUR)))
            activity.usePlaylist(server.put("/list.m3u", "#EXTM3U url-tvg=\"$guide\"\n" + entry("Первый", "Новости", "http://127.0.0.1/1.m3u8", "tvg-id=\"first\"") + "\n"))
            awaitText("Новости").performClick()
            awaitText("Первый")
            val end = System.currentTimeMillis() + 15_000
            // This polls every 20 ms, for at most 15 s, until the repository's name-to-id map
            // fills, meaning the first guide has loaded. Only after that is the second source
            // added.
            while (vm.epgRepository.channelNameToId.value.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
            // A source added later has the programme on air now, under the same channel names.
            val onAir = server.put("/now.xml", xmltv(mapOf("first" to "Первый"), programme("first", "В эфире", now - HOUR, now + HOUR)))
            vm.settingsRepository.addEpgSource(EpgSource(name = "Сейчас", url = onAir, isEnabled = true, updateFrequencyHours = 24))
            vm.reloadEpg()
            awaitText("В эфире")
        }
    }

    /**
     * now is fixed when the test instance is built, so every programme time in loadRules is
     * relative to one instant.
     */
    private val now = System.currentTimeMillis()
    /**
     * lazy builds the repository on first use, inside the running Robolectric test where the
     * application exists.
     */
    private val repo by lazy { EpgRepository(RuntimeEnvironment.getApplication()) }

    /**
     * This wraps loadEpg with one enabled source and one channel. hours is the update interval
     * used for the cache check, which is why the hours = 0 cases below force a fresh download.
     */
    private fun load(url: String, channel: Channel, hours: Int = 24, shift: Int = 0) = runBlocking {
        repo.loadEpg(listOf(EpgSource(name = "t", url = url, isEnabled = true, updateFrequencyHours = hours, timeShiftHours = shift)), null, listOf(channel))
    }

    private fun programs(channel: Channel) = runBlocking { repo.findPrograms(channel.tvgId, channel.name) }

    @Test
    fun loadRules() {
        LocalServer().use { server ->
            // Plain XML and zip files parse as well as gzip.
            val plain = Channel("Плоский", "A", "http://127.0.0.1/p", tvgId = "plain")
            assertTrue(load(server.put("/plain.xml", xmltv(mapOf("plain" to "Плоский"), programme("plain", "П", now, now + HOUR))), plain))
            assertEquals(listOf("П"), programs(plain).map { it.title })
            val zipped = Channel("Зип", "A", "http://127.0.0.1/z", tvgId = "zipped")
            assertTrue(load(server.put("/z.zip", zip(xmltv(mapOf("zipped" to "Зип"), programme("zipped", "З", now, now + HOUR)))), zipped))
            assertEquals(listOf("З"), programs(zipped).map { it.title })

            // A fresh cache is used again within the update interval, even when the source is gone.
            val cachedUrl = server.put("/cached.xml", xmltv(mapOf("c" to "Кэш"), programme("c", "К", now, now + HOUR)))
            val cached = Channel("Кэш", "A", "http://127.0.0.1/c", tvgId = "c")
            assertTrue(load(cachedUrl, cached))
            // Emptying the file leaves only the cache. With 24 hours the load still succeeds, but
            // with hours = 0 it has to download and fails.
            server.put("/cached.xml", "")
            assertTrue(load(cachedUrl, cached))
            assertTrue(!load(cachedUrl, cached, hours = 0))

            // Each load stores the guide again: a programme stays one row, and its latest title wins.
            val again = Channel("Снова", "A", "http://127.0.0.1/a", tvgId = "again")
            val guide = { title: String -> xmltv(mapOf("again" to "Снова"), programme("again", title, now - HOUR, now + HOUR), programme("again", "Потом", now + HOUR, now + 2 * HOUR)) }
            load(server.put("/again.xml", guide("Сейчас")), again)
            // hours = 0 makes this load fetch the changed file instead of the cached copy.
            load(server.put("/again.xml", guide("Сейчас!")), again, hours = 0)
            assertEquals(listOf("Сейчас!", "Потом"), programs(again).map { it.title })
            assertEquals("Сейчас!" to "Потом", runBlocking { repo.findCurrentAndNextPrograms("again", "Снова") }.let { it.first?.title to it.second?.title })

            // The source's time shift moves the programmes; a missing stop gives two hours.
            val shifted = Channel("Сдвиг", "A", "http://127.0.0.1/s", tvgId = "shift")
            load(server.put("/shift.xml", xmltv(mapOf("shift" to "Сдвиг"), programme("shift", "С", now, null))), shifted, shift = 2)
            val p = programs(shifted).single()
            // The expected start drops the milliseconds of now and adds the two-hour shift: now =
            // 1 234 567 ms gives 1 234 000 plus two hours.
            assertEquals(now / 1000 * 1000 + 2 * HOUR, p.start)
            assertEquals(p.start + 2 * HOUR, p.stop)

            // A channel whose tvg-id differs from the guide's id is found by its display name.
            val named = Channel("Первый канал", "A", "http://127.0.0.1/n", tvgId = "zzz")
            val namedUrl = server.put("/named.xml", xmltv(mapOf("perviy" to "Первый канал"), programme("perviy", "Н", now, now + HOUR)))
            load(namedUrl, named)
            assertEquals(listOf("Н"), programs(named).map { it.title })
            // When every download fails, the channel is still found by its name.
            load(namedUrl.replace("named", "gone"), named, hours = 0)
            assertEquals(listOf("Н"), programs(named).map { it.title })
        }
    }
}

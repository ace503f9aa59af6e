/*
 * Drives the movies section end to end. A live playlist is loaded for home, a movie playlist is
 * added through its form, and one film from it is played. The movie playlist is then deleted by
 * long press, while home still shows its own channels. Playlists are served by LocalServer, and
 * results are read from the UI, the newest entry of ExoPlayer.active and the settings repository.
 */
package com.eldetro.player

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.media3.exoplayer.ExoPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MoviesTest {
    @Test
    fun addedMoviePlaylistIsListedPlayedAndDeletedWhileHomeKeepsItsOwn() = runComposeUiTest {
        LocalServer().use { server ->
            val activity = launchApp()
            // Home gets its own playlist first, so the end of the test can tell it apart from the
            // movie list.
            activity.usePlaylist(server.put("/tv.m3u", m3u(entry("Первый", "Новости", "http://127.0.0.1/1.m3u8"))))
            awaitText("Новости")
            onNodeWithText("Фильмы").performClick()
            // The built-in default is not reachable here.
            awaitText("Плейлист пуст или не найден")
            onNodeWithText("Добавить").performClick()
            awaitText("Плейлист фильмов")
            // The form's first text field takes the name and the second the URL returned by
            // server.put.
            onAllNodes(hasSetTextAction())[0].performTextReplacement("Моё кино")
            onAllNodes(hasSetTextAction())[1].performTextReplacement(server.put("/movies.m3u", m3u(
                entry("Фильм А", "Комедии", "http://127.0.0.1/a.mp4"),
                entry("Фильм Б", "Драмы", "http://127.0.0.1/b.mp4")
            )))
            onNodeWithText("Сохранить").performClick()
            awaitText("Драмы")
            awaitText("Моё кино")
            onNodeWithText("Фильм Б").performClick()
            pump()
            // The newest player holds the picked film's URL, not the first entry's.
            assertEquals("http://127.0.0.1/b.mp4", ExoPlayer.active.last().currentMediaItem?.uri)
            activity.onBackPressedDispatcherBack()

            awaitText("Добавить").performClick()
            await(hasText("Моё кино")).performTouchInput { longClick() }
            awaitText("Удалить плейлист?")
            // 700 ms pass with the dialog open before the confirming click.
            pump(700)
            onNodeWithText("Удалить").performClick()
            pump()
            // Deletion is checked in the stored list of movie playlists, not only on screen.
            assertTrue(activity.homeViewModel.settingsRepository.getSavedMoviePlaylists().none { it.name == "Моё кино" })

            onNodeWithText("Отмена").performClick()
            awaitText("Фильмы и сериалы")
            onNodeWithText("S\u157c\u15e9\u15f0S \ua4c4\u142f").performClick() // the rail's home item
            awaitText("Новости")
        }
    }
}

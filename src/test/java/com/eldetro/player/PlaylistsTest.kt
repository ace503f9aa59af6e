/*
 * Tests the playlist and EPG screen. It covers saving a playlist by URL and deleting it through
 * the confirmation dialog, refusing an empty URL, and importing a file from the system picker. It
 * also covers adding, editing and deleting an EPG source. Forms are filled by position among the
 * nodes that accept text, and each result is checked on screen and in the settings repository.
 */
package com.eldetro.player

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.hasText
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.captureToImage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PlaylistsTest {
    /**
     * One channel is enough: its group name appearing shows the list loaded.
     */
    private val playlist = m3u(entry("Первый", "Новости", "http://127.0.0.1/1.m3u8"))

    @OptIn(ExperimentalTestApi::class)
    private fun androidx.compose.ui.test.ComposeUiTest.fillForm(name: String, url: String) {
        onAllNodes(hasSetTextAction())[0].performTextReplacement(name)
        onAllNodes(hasSetTextAction())[1].performTextReplacement(url)
        onNodeWithText("Сохранить").performClick()
    }

    @Test
    fun savedPlaylistLoadsIsListedAndIsDeletedThroughTheDialog() = runComposeUiTest {
        LocalServer().use { server ->
            val activity = launchApp()
            awaitText("Плейлисты / EPG").performClick()
            awaitText("Сохраненные плейлисты")
            fillForm("Мой список", server.put("/mine.m3u", playlist))
            awaitText("Новости")
            awaitText("Плейлисты / EPG").performClick()
            // The name field may still hold the same text, so the matcher leaves out editable
            // nodes and reaches the saved entry.
            await(hasText("Мой список") and !hasSetTextAction()).performTouchInput { longClick() }
            awaitText("Удалить плейлист?")
            pump(700)
            onNodeWithText("Удалить").performClick()
            pump()
            assertTrue(activity.homeViewModel.settingsRepository.getSavedPlaylists().none { it.name == "Мой список" })
            // Deleting the playlist in use also clears the custom playlist URL.
            assertEquals(null, activity.homeViewModel.settingsRepository.getCustomPlaylistUrl())
        }
    }

    @Test
    fun emptyUrlAddsNothingToTheSavedList() = runComposeUiTest {
        val activity = launchApp()
        // The saved list is captured before any input, so it can be compared whole at the end.
        val before = activity.homeViewModel.settingsRepository.getSavedPlaylists()
        awaitText("Плейлисты / EPG").performClick()
        awaitText("Сохраненные плейлисты")
        // The empty URL field takes the focus with its cursor (black on the white field).
        val urlField = onAllNodes(hasSetTextAction())[1].apply { performClick() }
        pump()
        // The field's middle row is scanned for any pixel with red below 0.25, the dark cursor on
        // the white field.
        assertTrue(urlField.captureToImage().toPixelMap().let { px -> (0 until px.width).any { x -> px[x, px.height / 2].red < 0.25f } })
        fillForm("Пустой", "")
        pump()
        // An empty URL must leave the saved list equal to the earlier snapshot.
        assertEquals(before, activity.homeViewModel.settingsRepository.getSavedPlaylists())
    }

    @Test
    fun fileChosenInThePickerIsImportedAndShown() = runComposeUiTest {
        val activity = launchApp()
        val file = File(activity.cacheDir, "picked.m3u").apply { writeText(m3u(entry("Из файла", "Локальные", "http://127.0.0.1/f.m3u8"))) }
        awaitText("Плейлисты / EPG").performClick()
        awaitText("Файл").performClick()
        pump()
        // The shadow records the picker request instead of starting it, so its intent can be
        // checked and answered.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // The result carries a file URI for the playlist written to the cache directory above.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        pump(200)
        // Only the name is typed before saving; the channels come from the picked file.
        onAllNodes(hasSetTextAction())[0].performTextReplacement("Файл")
        onNodeWithText("Сохранить").performClick()
        awaitText("Локальные").performClick()
        awaitText("Из файла")
    }

    @Test
    fun epgSourcesAreAddedEditedAndDeleted() = runComposeUiTest {
        val activity = launchApp()
        awaitText("Плейлисты / EPG").performClick()
        awaitText("Программа передач")
        onNodeWithContentDescription("Add").performClick()
        awaitText("Добавить программу")
        // The EPG editor's fields come after the playlist form's two.
        onAllNodes(hasSetTextAction())[2].performTextReplacement("Мой гид")
        onAllNodes(hasSetTextAction())[3].performTextReplacement("http://127.0.0.1/guide.xml")
        onNodeWithContentDescription("Сохранить").performClick()
        awaitText("Мой гид").performClick()
        awaitText("Редактирование")
        onAllNodes(hasSetTextAction())[2].performTextReplacement("Новый гид")
        // The screen scrolls to the control that the remote's Down gives the focus.
        fun focusInView(node: SemanticsNodeInteraction) =
            node.apply { performSemanticsAction(SemanticsActions.RequestFocus); pump(500) }.assertIsDisplayed()
        // The second Plus control raises the offset; after saving, the source's label shows one
        // hour.
        focusInView(onAllNodesWithContentDescription("Plus")[1]).performClick()
        onNodeWithContentDescription("Сохранить").performClick()
        // substring = true, because the offset is only part of the label's text.
        awaitText("Смещение: 1 ч", substring = true)
        awaitText("Новый гид").performClick()
        awaitText("Удалить список")
        // The delete button is brought into view through focus, as the remote would do, before the
        // click.
        focusInView(onNodeWithText("Удалить список")).performClick()
        awaitText("Программа передач")
        onNodeWithText("Новый гид").assertDoesNotExist()
        // The source is looked up by URL, since its name changed during the edit.
        assertTrue(activity.homeViewModel.settingsRepository.getEpgSources().none { it.url == "http://127.0.0.1/guide.xml" })
    }
}

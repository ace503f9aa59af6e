/*
 * Checks the remote playlist link. The app follows a JSON database file for an entry under its
 * device code and loads the playlist URL found there. It drops that playlist when the entry goes.
 * Deleting the playlist in the app removes the entry from the file.
 */
package com.eldetro.player

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class RemoteTest {
    /** The database's file, which the playlist site (another program on this machine) writes. */
    private val database = File("target/firebase-database/tv-player-db.example.json")

    /**
     * writeRemote replaces the whole file with a single devices entry keyed by the code, holding
     * the URL and the name.
     */
    private fun writeRemote(code: String, url: String, name: String) = database.apply { parentFile.mkdirs() }.writeText(
        JSONObject(mapOf("devices" to mapOf(code to mapOf("playlistUrl" to url, "playlistName" to name)))).toString()
    )

    @Test
    fun playlistWrittenForTheDeviceCodeLoadsAndIsClearedBothWays() = runComposeUiTest {
        LocalServer().use { server ->
            val activity = launchApp()
            val code = activity.homeViewModel.deviceCodeManager.getDeviceCode()
            awaitText("ID: $code")
            val url = server.put("/phone.m3u", m3u(entry("Первый", "С телефона", "http://127.0.0.1/1.m3u8")))
            val settings = activity.homeViewModel.settingsRepository

            // An empty name is stored as the default name asserted below.
            writeRemote(code, url, "")
            awaitText("С телефона")
            assertEquals(url, settings.getCustomPlaylistUrl())
            assertEquals("Дистанционный", settings.getCustomPlaylistName())

            // Emptying devices, with no action in the app, must clear the stored URL.
            database.writeText("{\"devices\":{}}")
            awaitText("Плейлист пуст или не найден")
            assertNull(settings.getCustomPlaylistUrl())

            writeRemote(code, url, "Телефон")
            awaitText("С телефона")
            onNodeWithText("Плейлисты / EPG").performClick()
            // The matcher skips editable fields that could hold the same text.
            await(hasText("Телефон") and !hasSetTextAction()).performTouchInput { longClick() }
            awaitText("Удалить плейлист?")
            pump(700)
            onNodeWithText("Удалить").performClick()
            pump()
            // Deleting in the app writes the file back without the devices key at all.
            assertFalse(JSONObject(database.readText()).has("devices"))
            assertNull(settings.getCustomPlaylistUrl())
        }
    }
}

package com.eldetro.player

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class RemoteTest {
    @Test
    fun playlistWrittenForTheDeviceCodeLoadsAndIsClearedBothWays() = runComposeUiTest {
        LocalServer().use { server ->
            val activity = launchApp()
            val code = activity.homeViewModel.deviceCodeManager.getDeviceCode()
            awaitText("ID: $code")
            val node = FirebaseDatabase.getInstance("https://tv-player-db.example").getReference("devices").child(code)
            val url = server.put("/phone.m3u", m3u(entry("Первый", "С телефона", "http://127.0.0.1/1.m3u8")))
            val settings = activity.homeViewModel.settingsRepository

            node.setValue(mapOf("playlistUrl" to url, "playlistName" to ""))
            awaitText("С телефона")
            assertEquals(url, settings.getCustomPlaylistUrl())
            assertEquals("Дистанционный", settings.getCustomPlaylistName())

            node.removeValue()
            awaitText("Плейлист пуст или не найден")
            assertNull(settings.getCustomPlaylistUrl())

            node.setValue(mapOf("playlistUrl" to url, "playlistName" to "Телефон"))
            awaitText("С телефона")
            onNodeWithText("Плейлисты / EPG").performClick()
            await(hasText("Телефон") and !hasSetTextAction()).performTouchInput { longClick() }
            awaitText("Удалить плейлист?")
            pump(700)
            onNodeWithText("Удалить").performClick()
            var remote: DataSnapshot? = null
            node.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) { remote = snapshot }
                override fun onCancelled(error: DatabaseError) {}
            })
            pump()
            assertNull(remote!!.child("playlistUrl").getValue(String::class.java))
            assertNull(settings.getCustomPlaylistUrl())
        }
    }
}

/*
 * Launches the main activity under Robolectric and renders its content with the Compose clock
 * held. It then checks that the splash gives way to the rail, which shows the device code stored
 * in shared preferences.
 */
package com.eldetro.player

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun splashGivesWayToTheRailWithTheDeviceCode() = runComposeUiTest {
        // With auto-advance off, the splash stays until the 1600 ms step below moves the clock
        // past it.
        mainClock.autoAdvance = false
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        setContent { activity.content!!() }
        onNodeWithText("Welcome").assertExists()
        mainClock.advanceTimeBy(1600)
        onNodeWithText("Welcome").assertDoesNotExist()
        onNodeWithText("Настройки").assertExists()
        onNodeWithText("Инструкция").assertExists()
        val code = activity.getSharedPreferences("eldetro_prefs", 0).getString("device_code", null)!!
        onNodeWithText("ID: $code").assertExists()
    }
}

/*
 * Waits 50 ms and then requests focus for the channel list when asked. Unlike the category
 * version, it ignores which category is open.
 */
package com.eldetro.player.ui.screens

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

suspend fun focusChannelAfterDelay(
    shouldFocusChannel: Boolean,
    channelListFocusRequester: FocusRequester
) {
    if (shouldFocusChannel) {
        delay(50L)
        try {
            channelListFocusRequester.requestFocus()
        } catch (e: Exception) {
            // Ignore focus request exceptions
        }
    }
}

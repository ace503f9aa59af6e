/*
 * Requests focus for a category tile after 50 ms, but only when it is the target and no category
 * is being viewed.
 */
package com.eldetro.player.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

suspend fun focusCategoryAfterDelay(
    shouldFocusCategory: Boolean,
    focusRequester: FocusRequester,
    viewingCategory: MutableState<String?>
) {
    if (shouldFocusCategory && viewingCategory.value == null) {
        delay(50L)
        // Any exception from requestFocus is swallowed.
        try {
            focusRequester.requestFocus()
        } catch (e: Exception) {
            // Ignore focus request exceptions
        }
    }
}

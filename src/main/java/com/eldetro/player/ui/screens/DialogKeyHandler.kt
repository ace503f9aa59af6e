package com.eldetro.player.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

// Marks the dialog as ready on a key-down event without consuming the event.
internal class DialogKeyHandler(private val isDialogReady: MutableState<Boolean>) : (KeyEvent) -> Boolean {
    /**
     * This only observes the key, so every key still reaches the dialog's own handling.
     */
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type == KeyEventType.KeyDown) {
            isDialogReady.value = true
        }
        // Returning false leaves the event unconsumed.
        return false
    }
}

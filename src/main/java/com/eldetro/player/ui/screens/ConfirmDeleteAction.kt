/*
 * Runs the delete on dialog confirmation, but only once the dialog is ready, so an early confirm
 * does nothing.
 */
package com.eldetro.player.ui.screens

import androidx.compose.runtime.MutableState

internal class ConfirmDeleteAction(private val onDeletePlaylist: (String) -> Unit, private val isDialogReady: MutableState<Boolean>, private val playlistToDeleteUrl: MutableState<String>, private val showDeleteDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // While not ready, the dialog stays open and nothing is deleted.
        if (isDialogReady.value) {
            onDeletePlaylist(playlistToDeleteUrl.value)
            showDeleteDialog.value = false
        }
    }
}

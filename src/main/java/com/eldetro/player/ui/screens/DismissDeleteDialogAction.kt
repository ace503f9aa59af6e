/*
 * Hides the delete dialog on dismiss only after it is ready, so a too-early dismissal is ignored.
 */
package com.eldetro.player.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissDeleteDialogAction(private val isDialogReady: MutableState<Boolean>, private val showDeleteDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        if (isDialogReady.value) showDeleteDialog.value = false
    }
}

/*
 * Stores the given update info in the dialog state. Passing null clears it.
 */
package com.eldetro.player.ui.screens

import androidx.compose.runtime.MutableState
import com.eldetro.player.utils.UpdateInfo

class ShowUpdateDialogHandler(
    private val showUpdateDialog: MutableState<UpdateInfo?>
) : (UpdateInfo?) -> Unit {
    override fun invoke(updateInfo: UpdateInfo?) {
        showUpdateDialog.value = updateInfo
    }
}

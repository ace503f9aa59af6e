/*
 * Handles the result of an update check: non-null info is stored so the update dialog shows, and
 * null shows a long toast saying the latest version is installed.
 */
package com.eldetro.player.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.eldetro.player.utils.UpdateInfo

class UpdateCheckHandler(
    private val context: Context,
    private val showUpdateDialog: MutableState<UpdateInfo?>
) : (UpdateInfo?) -> Unit {
    override fun invoke(updateInfo: UpdateInfo?) {
        if (updateInfo != null) {
            showUpdateDialog.value = updateInfo
        } else {
            Toast.makeText(context, "У вас установлена последняя версия SHAMS TV.", Toast.LENGTH_LONG).show()
        }
    }
}

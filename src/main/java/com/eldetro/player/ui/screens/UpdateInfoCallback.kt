/*
 * Receives the result of an update check. A non-null result goes into the shared dialog state so
 * the UI can show it, and a null result shows a long toast saying the latest version is installed.
 */
package com.eldetro.player.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.eldetro.player.utils.UpdateInfo

private class UpdateInfoCallback(
    private val context: Context,
    private val showUpdateDialog: MutableState<UpdateInfo?>
) : (UpdateInfo?) -> Unit {
    override fun invoke(info: UpdateInfo?) {
        if (info != null) {
            showUpdateDialog.value = info
        } else {
            Toast.makeText(context, "У вас установлена последняя версия SHAMS TV.", Toast.LENGTH_LONG).show()
        }
    }
}

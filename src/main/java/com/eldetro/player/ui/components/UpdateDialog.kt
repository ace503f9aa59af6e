/*
 * Shows an update offer as a modal dialog and reports the user's choice through two callbacks,
 * while the caller runs the download and passes its percentage in. A negative downloadProgress
 * means nothing is downloading, so the buttons show. A value of 0 or more replaces the buttons
 * with a progress bar and a percent line. A forced update turns off Back, the dialog's dismiss
 * request and the Позже button. A click outside never closes the dialog, forced or not.
 */
package com.eldetro.player.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.eldetro.player.ui.theme.CyanAccent
import com.eldetro.player.ui.theme.Typography
import com.eldetro.player.utils.UpdateInfo

/**
 * The offer of a new version, in a dialog over the screen: its title, message, version and
 * changelog, with the focus on "Обновить". While downloadProgress is 0 or more the download's
 * progress shows. A forced update offers no "Позже" and Back leaves it open.
 */
@Composable
fun UpdateDialog(
    updateInfo: UpdateInfo,
    downloadProgress: Int,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit
) {
    // Enabled only for a non-forced update, so Back cannot close a forced one through this
    // handler.
    BackHandler(enabled = !updateInfo.forceUpdate) { onDismiss() }
    val updateFocus = remember { FocusRequester() }
    // dismissOnClickOutside is off so a stray click cannot close it. The remaining dismiss request
    // is ignored while the update is forced.
    Dialog(
        onDismissRequest = { if (!updateInfo.forceUpdate) onDismiss() },
        properties = DialogProperties(dismissOnClickOutside = false)
    ) {
        Column(
            modifier = Modifier
                .width(520.dp)
                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))
                .padding(24.dp)
        ) {
            Text(updateInfo.title, color = CyanAccent, style = Typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            Text(updateInfo.message, color = Color.White, style = Typography.bodyLarge)
            Text("Версия ${updateInfo.versionName}", color = Color.LightGray, style = Typography.bodyMedium)
            Spacer(Modifier.height(12.dp))
            // Each changelog entry becomes its own bulleted line; an empty changelog adds no
            // lines.
            updateInfo.changelog.forEach { line ->
                Text("• $line", color = Color.White, style = Typography.bodyMedium)
            }
            Spacer(Modifier.height(16.dp))
            // Any value of 0 or above counts as downloading. The indicator takes the percentage
            // scaled to 0..1, so 45 gives 0.45.
            if (downloadProgress >= 0) {
                LinearProgressIndicator(progress = { downloadProgress / 100f }, color = CyanAccent, modifier = Modifier.fillMaxWidth())
                Text("Загрузка: $downloadProgress%", color = Color.White, style = Typography.bodyMedium)
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    Button(
                        onClick = onUpdate,
                        modifier = Modifier.focusRequester(updateFocus),
                        colors = ButtonDefaults.colors(containerColor = CyanAccent, contentColor = Color.Black)
                    ) { Text("Обновить") }
                    // A forced update leaves Обновить as the only button.
                    if (!updateInfo.forceUpdate) {
                        Button(onClick = onDismiss) { Text("Позже") }
                    }
                }
                // Runs when the button row enters composition, after the requester is attached to
                // Обновить, so the remote lands on it. If the row leaves and returns, for example
                // when progress drops back below 0, the focus request runs again.
                LaunchedEffect(Unit) { updateFocus.requestFocus() }
            }
        }
    }
}

/*
 * Click handlers and a display row for one saved playlist. The click and long-click actions share
 * the showDeleteDialog state. The long click fills in the target URL and name, clears the ready
 * flag, stamps the open time, and only then shows the dialog. The plain click does nothing for as
 * long as the dialog is showing. The row itself just shows the name and URL and hands the URL to
 * onDeletePlaylist.
 */
package com.eldetro.player.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Icon
import androidx.tv.material3.IconButton
import androidx.tv.material3.Text
import com.eldetro.player.domain.repository.SettingsRepository
import com.eldetro.player.ui.theme.Typography

/** A saved playlist's click picks it, unless its delete dialog is open. */
internal class PlaylistClickAction(
    private val onSave: (String, String) -> Unit,
    private val pl: SettingsRepository.SavedPlaylist,
    private val showDeleteDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // While the delete dialog shows, a click on the item is ignored. Otherwise onSave receives
        // the URL first and the name second.
        if (!showDeleteDialog.value) onSave(pl.url, pl.name)
    }
}

/**
 * A long click opens the delete dialog for the playlist, not yet ready: the press that opened it
 * must not act on its buttons.
 */
internal class PlaylistLongClickAction(
    private val pl: SettingsRepository.SavedPlaylist,
    private val playlistToDeleteUrl: MutableState<String>,
    private val playlistToDeleteName: MutableState<String>,
    private val dialogOpenTime: MutableState<Long>,
    private val isDialogReady: MutableState<Boolean>,
    private val showDeleteDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        playlistToDeleteUrl.value = pl.url
        playlistToDeleteName.value = pl.name
        // The ready flag and the open time are set before the dialog becomes visible, so anything
        // reading them once it shows sees the values of this opening.
        isDialogReady.value = false
        dialogOpenTime.value = System.currentTimeMillis()
        showDeleteDialog.value = true
    }
}

/** The playlist's name and URL, and a delete button. */
@Composable
internal fun PlaylistItemActions(pl: SettingsRepository.SavedPlaylist, onDeletePlaylist: (String) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(pl.name, style = Typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(pl.url, style = Typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Deletion is keyed by URL alone; the name is not passed.
        IconButton(onClick = { onDeletePlaylist(pl.url) }) {
            Icon(Icons.Default.Delete, contentDescription = "Удалить")
        }
    }
}

/*
 * Renders one saved playlist as a focusable TV surface row. A click goes to PlaylistClickAction
 * with the save callback, and a long click goes to PlaylistLongClickAction. The same delete-dialog
 * state holders that ConfirmDeleteAction and DismissDeleteDialogAction read are passed to both
 * handlers.
 */
package com.eldetro.player.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import com.eldetro.player.domain.repository.SettingsRepository
import com.eldetro.player.ui.theme.CyanAccent

@Composable
internal fun LazyItemScope.SavedPlaylistItem(
    index: Int,
    savedPlaylists: List<SettingsRepository.SavedPlaylist>,
    onSave: (String, String) -> Unit,
    showDeleteDialog: MutableState<Boolean>,
    playlistToDeleteUrl: MutableState<String>,
    playlistToDeleteName: MutableState<String>,
    dialogOpenTime: MutableState<Long>,
    isDialogReady: MutableState<Boolean>,
    onDeletePlaylist: (String) -> Unit
) {
    // Throws IndexOutOfBoundsException if index is outside savedPlaylists.
    val pl = savedPlaylists[index]
    // The remember keys rebuild the handlers only when the playlist or the save callback changes.
    // The long-click handler is keyed on the playlist alone.
    Surface(
        onClick = remember(onSave, pl) { PlaylistClickAction(onSave, pl, showDeleteDialog) },
        onLongClick = remember(pl) { PlaylistLongClickAction(pl, playlistToDeleteUrl, playlistToDeleteName, dialogOpenTime, isDialogReady, showDeleteDialog) },
        modifier = Modifier.fillMaxWidth(),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
            contentColor = Color.White,
            focusedContainerColor = CyanAccent,
            focusedContentColor = Color.Black
        )
    ) {
        PlaylistItemActions(pl, onDeletePlaylist)
    }
}

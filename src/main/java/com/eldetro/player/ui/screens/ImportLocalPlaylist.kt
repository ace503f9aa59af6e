/*
 * Copies a content URI into an app-private playlist file on the IO dispatcher, then sets the url
 * state to that file's URI; any failure only prints a stack trace.
 */
package com.eldetro.player.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importLocalPlaylist(context: Context, uri: Uri, url: MutableState<String>) {
    try {
        val inputStream = context.contentResolver.openInputStream(uri)
        if (inputStream != null) {
            // Fixed name, so each import overwrites the previous local playlist.
            val file = File(context.filesDir, "local_playlist.m3u")
            withContext(Dispatchers.IO) {
                copyStreamToFile(file, inputStream)
            }

            url.value = "file://" + file.absolutePath
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

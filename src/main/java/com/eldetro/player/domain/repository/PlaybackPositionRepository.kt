package com.eldetro.player.domain.repository

import android.content.Context

/**
 * Remembers where each VOD item was left, by its URL, in milliseconds.
 */
class PlaybackPositionRepository(context: Context) {
    private val prefs = context.getSharedPreferences("playback_positions", Context.MODE_PRIVATE)

    /**
     * An unknown URL gives 0, so playback starts from the beginning.
     */
    fun getPosition(url: String): Long = prefs.getLong(url, 0L)

    fun savePosition(url: String, positionMs: Long) {
        prefs.edit().putLong(url, positionMs).apply()
    }
}

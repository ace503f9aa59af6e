/*
 * A programme guide entry: a channel id, a title, start and stop times, and a description that
 * defaults to empty.
 */
package com.eldetro.player.domain.model

data class EpgProgram(
    val channelId: String,
    val title: String,
    val start: Long,
    val stop: Long,
    val desc: String = ""
)

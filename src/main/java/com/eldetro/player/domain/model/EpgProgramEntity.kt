package com.eldetro.player.domain.model

/**
 * A programme row as stored in the database; times are epoch milliseconds.
 */
data class EpgProgramEntity(
    val xmltvId: String,
    val title: String,
    val startTime: Long,
    val stopTime: Long,
    val description: String
)

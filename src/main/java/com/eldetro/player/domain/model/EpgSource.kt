package com.eldetro.player.domain.model

import java.util.UUID

/**
 * One XMLTV source. timeShiftHours moves every programme of the source by that many hours.
 */
data class EpgSource(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val url: String,
    val isEnabled: Boolean,
    val updateFrequencyHours: Int,
    val timeShiftHours: Int = 0,
    val lastUpdated: Long = 0
)

/*
 * Click handler for an archive row: it can store the channel's catchup URL for the program in
 * shared state, and it always hides the archive list.
 */
package com.eldetro.player.ui.screens

import androidx.compose.runtime.MutableState
import com.eldetro.player.domain.model.Channel
import com.eldetro.player.domain.model.EpgProgram

/** Builds the catchup URL for a past program and closes the archive list. */
internal class CatchupUrlAction(
    private val isNow: Boolean,
    private val prog: EpgProgram,
    private val channel: Channel,
    private val currentCatchupUrl: MutableState<String>,
    private val showArchiveList: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // A URL is built only when the row is not the live program and its start is earlier than
        // the current clock time; otherwise the stored URL stays unchanged.
        if (!isNow && prog.start < System.currentTimeMillis()) {
            val finalUrl = channel.getCatchupUrl(prog.start, prog.stop)
            currentCatchupUrl.value = finalUrl
        }
        showArchiveList.value = false
    }
}

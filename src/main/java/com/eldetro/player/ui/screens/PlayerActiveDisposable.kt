/*
 * Clears the EPG repository's isPlayerActive flag when the owning disposable effect leaves
 * composition or restarts.
 */
package com.eldetro.player.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.eldetro.player.domain.repository.EpgRepository

class PlayerActiveDisposable(private val epgRepository: EpgRepository) :
    DisposableEffectResult {
    override fun dispose() {
        epgRepository.isPlayerActive = false
    }
}

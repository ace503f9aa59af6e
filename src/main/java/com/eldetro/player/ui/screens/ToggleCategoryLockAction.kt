package com.eldetro.player.ui.screens

import com.eldetro.player.domain.repository.SettingsRepository

/**
 * Can be passed directly wherever a no-argument callback is expected.
 */
class ToggleCategoryLockAction(
    private val settingsRepo: SettingsRepository,
    private val viewModel: HomeViewModel,
    private val cat: String,
) : () -> Unit {
    /**
     * With no PIN set, or an empty one, the call does nothing and gives the user no feedback.
     */
    override fun invoke() {
    // Locking is only possible once a global PIN has been set
    if (!settingsRepo.getGlobalPin().isNullOrEmpty()) viewModel.toggleCategoryLock(cat)
}
}

/*
 * Long-press handler that opens the PIN dialog in toggleLock mode for a category.
 */
package com.eldetro.player.ui.screens

import androidx.compose.runtime.MutableState

class TogglePinRequest(
    private val cat: String,
    private val viewModel: HomeViewModel,
    private val pinDialogCategoryState: MutableState<String>,
    private val pinDialogActionState: MutableState<String>,
    private val pinInputState: MutableState<String>,
    private val pinErrorState: MutableState<Boolean>,
    private val showPinDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The two built-in categories can't be toggled. Nothing happens until a global PIN exists,
        // because a null or empty PIN counts as none.
        if (cat != "Все каналы" && cat != "Избранные") {
            val hasPin = !viewModel.settingsRepository.getGlobalPin().isNullOrEmpty()
            if (hasPin) {
                pinDialogCategoryState.value = cat
                pinDialogActionState.value = "toggleLock"
                pinInputState.value = ""
                pinErrorState.value = false
                showPinDialogState.value = true
            }
        }
    }
}

/*
 * Tap handler for a category tile: a locked category opens the PIN dialog in unlock mode, and any
 * other category is selected and opened.
 */
package com.eldetro.player.ui.screens

import androidx.compose.runtime.MutableState

class CategoryTileClick(
    private val isLocked: Boolean,
    private val cat: String,
    private val pinDialogCategoryState: MutableState<String>,
    private val pinDialogActionState: MutableState<String>,
    private val pinInputState: MutableState<String>,
    private val pinErrorState: MutableState<Boolean>,
    private val showPinDialogState: MutableState<Boolean>,
    private val selectedCategoryState: MutableState<String>,
    private val viewingCategoryState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        if (isLocked) {
            // The category and action are set, and the input and error are reset, before the
            // dialog is shown, so it never opens with a stale PIN or error.
            pinDialogCategoryState.value = cat
            pinDialogActionState.value = "unlock"
            pinInputState.value = ""
            pinErrorState.value = false
            showPinDialogState.value = true
        } else {
            selectedCategoryState.value = cat
            viewingCategoryState.value = cat
        }
    }
}

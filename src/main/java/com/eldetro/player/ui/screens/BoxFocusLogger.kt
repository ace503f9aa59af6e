/*
 * Logs the isFocused and hasFocus flags of each focus change at debug level, under one fixed tag,
 * as a reusable FocusState listener.
 */
package com.eldetro.player.ui.screens

import android.util.Log
import androidx.compose.ui.focus.FocusState

internal object BoxFocusLogger : Function1<FocusState, Unit> {
    override fun invoke(focusState: FocusState) {
        Log.d(
            "ShamTvFocus",
            "PlayerScreen Box focus state: ${focusState.isFocused}, hasFocus: ${focusState.hasFocus}"
        )
    }
}

/*
 * Draws one archive program row: an optional play marker for the live program, then a column with
 * the start time above the title. Every colour depends on the focus State, so a change in focus
 * recomposes the row with black text.
 */
package com.eldetro.player.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.eldetro.player.domain.model.EpgProgram
import com.eldetro.player.ui.theme.Typography
import com.eldetro.player.ui.theme.CyanAccent

/** Content of an archive program row: live marker, start time and title. */
internal class ProgramRowContent(
    private val isNow: Boolean,
    private val isFocused: State<Boolean>,
    private val startTime: String?,
    private val prog: EpgProgram
) {
/**
 * As a BoxScope extension, this can only be called from inside a Box's content.
 */
@Composable
    fun BoxScope.Content() {
            Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                if (isNow) {
                    Text("▶ ", color = if (isFocused.value) Color.Black else CyanAccent, style = Typography.bodyMedium)
                }
                // The weight gives the text column all the width left after the marker.
                Column(modifier = Modifier.weight(1f)) {
                    // startTime must not be null; a null value throws NullPointerException here.
                    Text(startTime!!, color = if (isFocused.value) Color.Black else CyanAccent, style = Typography.labelMedium)
                    // The title is capped at two lines so a long title cannot grow the row without
                    // limit.
                    Text(prog.title, color = if (isFocused.value) Color.Black else Color.White, maxLines = 2, style = Typography.bodyMedium)
                }
            }
    }
}

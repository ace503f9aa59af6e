/*
 * Shows a form for adding a new EPG source or editing an existing one, and writes the result
 * through the view model's settings repository. When sourceToEdit is null the screen is in add
 * mode; otherwise it is in edit mode and its fields start from that source. The name, URL, enabled
 * flag, update interval and time shift live in local Compose state until the user saves. Saving,
 * and deleting in edit mode, each follow the same order: change the repository, call
 * reloadPlaylist, then call onSaved.
 */
package com.eldetro.player.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Remove
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.IconButton
import androidx.tv.material3.Switch
import androidx.tv.material3.SwitchDefaults
import androidx.tv.material3.Text
import com.eldetro.player.domain.model.EpgSource
import com.eldetro.player.ui.theme.Typography
import com.eldetro.player.ui.theme.CyanAccent
import java.util.UUID

/**
 * A null sourceToEdit selects add mode, which changes the title, how the id is chosen, whether
 * addEpgSource or updateEpgSource is called, and whether the delete button is shown.
 * onNavigateBack leaves without writing anything, while onSaved is called after a save and after a
 * delete.
 */
@Composable
fun EpgEditScreen(
    viewModel: HomeViewModel,
    sourceToEdit: EpgSource?,
    onNavigateBack: () -> Unit,
    onSaved: () -> Unit
) {
    // remember has no key here, so each field reads sourceToEdit only on first composition;
    // passing a different source later does not reset the values already held in the fields.
    var name by remember { mutableStateOf(sourceToEdit?.name ?: "") }
    var url by remember { mutableStateOf(sourceToEdit?.url ?: "") }
    // A new source starts enabled, with a 24-hour update interval and a time shift of 0 hours.
    var isEnabled by remember { mutableStateOf(sourceToEdit?.isEnabled ?: true) }
    var updateFreq by remember { mutableStateOf(sourceToEdit?.updateFrequencyHours ?: 24) }
    var timeShift by remember { mutableStateOf(sourceToEdit?.timeShiftHours ?: 0) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onNavigateBack) {
                Icon(androidx.compose.material.icons.Icons.Default.ArrowBack, contentDescription = "Назад", tint = Color.White)
            }
            Spacer(modifier = Modifier.width(16.dp))
            Text(
                text = if (sourceToEdit == null) "Добавить программу" else "Редактирование",
                color = Color.White,
                style = Typography.headlineMedium
            )
            // The weighted spacer takes up the free width, which pushes the save button to the far
            // end of the header row.
            Spacer(modifier = Modifier.weight(1f))
            IconButton(
                onClick = {
                    val id = sourceToEdit?.id ?: UUID.randomUUID().toString()
                    val source = com.eldetro.player.domain.model.EpgSource(
                        id = id,
                        name = name.ifBlank { "Unnamed" },
                        url = url,
                        isEnabled = isEnabled,
                        updateFrequencyHours = updateFreq,
                        timeShiftHours = timeShift,
                        lastUpdated = sourceToEdit?.lastUpdated ?: 0L
                    )
                    if (sourceToEdit == null) {
                        // The repository write comes first, then reloadPlaylist, then onSaved, so
                        // the reload is started only after the add or update call has returned.
                        viewModel.settingsRepository.addEpgSource(source)
                    } else {
                        viewModel.settingsRepository.updateEpgSource(source)
                    }
                    viewModel.reloadPlaylist()
                    onSaved()
                }
            ) {
                Icon(androidx.compose.material.icons.Icons.Default.Check, contentDescription = "Сохранить", tint = Color.White)
            }
        }
        
        Spacer(modifier = Modifier.height(32.dp))
        
        // The form is a card with a fixed width of 500dp, centred under the header. The clip comes
        // before the background, so the background fills the rounded shape.
        Column(
            modifier = Modifier
                .width(500.dp)
                .align(Alignment.CenterHorizontally)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFF2E2E3E))
                .padding(24.dp)
        ) {
            Text("Имя программы", color = CyanAccent, style = Typography.labelLarge)
            Spacer(modifier = Modifier.height(8.dp))
            // BasicTextField has no built-in decoration, so the modifier supplies the dark rounded
            // background and the inner padding. Each keystroke replaces name, and that triggers
            // recomposition.
            BasicTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF1E1E2E), RoundedCornerShape(8.dp))
                    .padding(12.dp),
                textStyle = Typography.bodyLarge.copy(color = Color.White),
                cursorBrush = SolidColor(CyanAccent)
            )
            
            Spacer(modifier = Modifier.height(16.dp))
            
            Text("Ссылка", color = CyanAccent, style = Typography.labelLarge)
            Spacer(modifier = Modifier.height(8.dp))
            // The URL is stored exactly as it is typed, and nothing trims it before it goes into
            // EpgSource.
            BasicTextField(
                value = url,
                onValueChange = { url = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF1E1E2E), RoundedCornerShape(8.dp))
                    .padding(12.dp),
                textStyle = Typography.bodyLarge.copy(color = Color.White),
                cursorBrush = SolidColor(CyanAccent)
            )
            Text(
                "Укажите ссылку на электронную программу передач (должна начинаться с http:// или https://)",
                color = Color.Gray,
                style = Typography.bodySmall,
                modifier = Modifier.padding(top = 4.dp)
            )
            
            Spacer(modifier = Modifier.height(24.dp))
            
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Включить программу", modifier = Modifier.weight(1f), color = Color.White, style = Typography.bodyLarge)
                Switch(
                    checked = isEnabled,
                    onCheckedChange = { isEnabled = it },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = CyanAccent,
                        checkedTrackColor = CyanAccent.copy(alpha = 0.5f)
                    )
                )
            }
            
            Spacer(modifier = Modifier.height(16.dp))
            
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Обновление (часы)", modifier = Modifier.weight(1f), color = Color.White, style = Typography.bodyLarge)
                // The interval cannot go below 1: at 1 the minus press does nothing, and at 2 it
                // drops to 1. The plus button has no upper limit.
                Button(onClick = { if (updateFreq > 1) updateFreq-- }) {
                    Icon(androidx.compose.material.icons.Icons.Default.Remove, contentDescription = "Minus", tint = Color.White)
                }
                Text("$updateFreq ч", color = Color.White, modifier = Modifier.padding(horizontal = 16.dp))
                Button(onClick = { updateFreq++ }) {
                    Icon(androidx.compose.material.icons.Icons.Default.Add, contentDescription = "Plus", tint = Color.White)
                }
            }
            
            Spacer(modifier = Modifier.height(16.dp))
            
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Смещение времени", modifier = Modifier.weight(1f), color = Color.White, style = Typography.bodyLarge)
                // The time shift has no bounds in either direction, so it can go negative; for
                // example, 0 becomes -1 after one minus press.
                Button(onClick = { timeShift -= 1 }) {
                    Icon(androidx.compose.material.icons.Icons.Default.Remove, contentDescription = "Minus", tint = Color.White)
                }
                Text("$timeShift ч", color = Color.White, modifier = Modifier.padding(horizontal = 16.dp))
                Button(onClick = { timeShift += 1 }) {
                    Icon(androidx.compose.material.icons.Icons.Default.Add, contentDescription = "Plus", tint = Color.White)
                }
            }
            
            // The delete button is built only in edit mode. Inside this block sourceToEdit is
            // smart-cast to non-null, so sourceToEdit.id can be read without a null check.
            if (sourceToEdit != null) {
                Spacer(modifier = Modifier.height(32.dp))
                // Deletion removes the entry by id, reloads in the same way as saving, and then
                // reuses onSaved, so the caller handles a delete the same way it handles a save.
                Button(
                    onClick = {
                        viewModel.settingsRepository.deleteEpgSource(sourceToEdit.id)
                        viewModel.reloadPlaylist()
                        onSaved()
                    },
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    colors = ButtonDefaults.colors(containerColor = Color.Red.copy(alpha = 0.8f))
                ) {
                    Text("Удалить список", color = Color.White, style = Typography.bodyLarge)
                }
            }
        }
    }
}

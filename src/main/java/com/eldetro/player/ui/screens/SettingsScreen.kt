/*
 * Builds a two-column TV settings screen in Compose. The left column edits a four-digit parental
 * PIN, picks a theme name, picks an anti-freeze mode (0, 1 or 2) and toggles locks on categories.
 * The right column shows a device code for adding a playlist from a phone, checks for app updates
 * and shows static about text. Settings are read and written through viewModel.settingsRepository,
 * while the category list and the locked set come from the view model's state flows. Replacing a
 * stored PIN and unlocking a category are parked in pinRequest and run only after the PinDialog at
 * the end accepts the current PIN through viewModel.verifyPin.
 */
package com.eldetro.player.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.eldetro.player.ui.theme.CyanAccent
import com.eldetro.player.ui.theme.Typography

@Composable
fun SettingsScreen(viewModel: HomeViewModel) {
    val context = LocalContext.current
    val settingsRepo = viewModel.settingsRepository
    // Starts from the stored PIN, or an empty string when none is stored. After that it holds only
    // the draft typed into the field, and nothing reaches the repository until the save button
    // passes its checks.
    var globalPin by remember { mutableStateOf(settingsRepo.getGlobalPin() ?: "") }
    // Changing a set PIN and unlocking a category wait for the current PIN in the PIN dialog.
    var pinRequest by remember { mutableStateOf<(() -> Unit)?>(null) }
    // pinInput and pinError belong to the PIN dialog. The dialog's confirm and dismiss handlers
    // reset them so the next request starts with an empty field and no error shown.
    var pinInput by remember { mutableStateOf("") }
    var pinError by remember { mutableStateOf(false) }
    // Both flows are collected as Compose state, so a change in the view model's UI state or in
    // the locked set recomposes the screen and refreshes the category buttons and their lock
    // marks.
    val uiState by viewModel.uiState.collectAsState()
    val lockedCategories by viewModel.lockedCategories.collectAsState()

    // Categories are listed only while the home state is Success. Loading, error or any other
    // state gives an empty list, and the lock list below then shows no rows.
    val categories = when (val state = uiState) {
        is HomeUiState.Success -> state.categories
        else -> emptyList()
    }

    Row(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        // LEFT COLUMN: Parental Control & Categories
        Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
            Text("Родительский контроль (18+)", style = Typography.titleMedium, color = CyanAccent, modifier = Modifier.padding(bottom = 8.dp))
            
            Box(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceVariant).padding(12.dp)) {
                Column {
                    Text("Установить ПИН-код (4 цифры)", style = Typography.bodyMedium, color = Color.White)
                    Spacer(modifier = Modifier.height(4.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(modifier = Modifier.width(150.dp).clip(RoundedCornerShape(4.dp)).background(Color.White).padding(12.dp)) {
                            BasicTextField(
                                value = globalPin,
                                onValueChange = { if (it.length <= 4) globalPin = it },
                                modifier = Modifier.fillMaxWidth(),
                                textStyle = Typography.bodyMedium.copy(color = Color.Black),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                                singleLine = true,
                                visualTransformation = PasswordVisualTransformation()
                            )
                        }
                        Spacer(modifier = Modifier.width(16.dp))
                        Button(
                            onClick = { 
                                // A PIN is four digits; a set one is replaced only once it is entered.
                                if (globalPin.length == 4 && globalPin.all { it.isDigit() }) {
                                    val save = { settingsRepo.setGlobalPin(globalPin) }
                                    // With no stored PIN, the new one is saved at once. Otherwise
                                    // the save is handed to pinRequest, which opens the dialog.
                                    // For example, with 1234 stored and 5678 typed, the dialog
                                    // asks for 1234 and save runs only after verifyPin accepts it.
                                    // The lambda reads globalPin when it runs, not when it was
                                    // created.
                                    if (settingsRepo.getGlobalPin() == null) save() else pinRequest = save
                                } else {
                                    // Shown for any draft that is not exactly four characters or
                                    // that contains a non-digit, such as "12a4" or "123".
                                    android.widget.Toast.makeText(context, "Введите 4 цифры", android.widget.Toast.LENGTH_SHORT).show()
                                }
                            },
                            colors = ButtonDefaults.colors(containerColor = CyanAccent, contentColor = Color.Black)
                        ) { Text("Сохранить") }
                    }
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // THEME SELECTION
            var showThemes by remember { mutableStateOf(false) }
            Row(modifier = Modifier.padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Тема оформления", style = Typography.bodyLarge, color = CyanAccent, modifier = Modifier.weight(1f))
                Button(
                    onClick = { showThemes = !showThemes },
                    colors = ButtonDefaults.colors(containerColor = CyanAccent, contentColor = Color.Black)
                ) {
                    Text(if (showThemes) "Скрыть" else "Изменить")
                }
            }
            // The highlight follows the value emitted by themeColorFlow, not the last button
            // pressed. A click shows as selected only once the repository's flow reports the new
            // name.
            val currentTheme by settingsRepo.themeColorFlow.collectAsState()
            val themes = listOf("Cyan", "Red", "Green", "Yellow", "Magenta")
            
            if (showThemes) {
                LazyRow(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    items(themes.size) { index ->
                    val theme = themes[index]
                    // The comparison is by exact, case-sensitive name. If the stored name matches
                    // none of the five entries, no theme button is highlighted.
                    val isSelected = currentTheme == theme
                    Button(
                        onClick = { settingsRepo.themeColor = theme },
                        colors = ButtonDefaults.colors(
                            containerColor = if (isSelected) CyanAccent else MaterialTheme.colorScheme.surfaceVariant,
                            contentColor = if (isSelected) Color.Black else Color.White
                        )
                    ) {
                        // The swatch color is looked up by theme name, and the else branch covers
                        // both "Cyan" and any name missing from the when.
                        val colorHex = when (theme) {
                            "Red" -> "#FF0000"
                            "Green" -> "#00FF00"
                            "Yellow" -> "#FFFF00"
                            "Magenta" -> "#FF00FF"
                            else -> "#00FFFF"
                        }
                        // Keyed on the hex string, so parseColor runs once per swatch instead of
                        // on every recomposition of the button.
                        val colorValue = remember(colorHex) {
                            android.graphics.Color.parseColor(colorHex)
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                modifier = Modifier
                                    .size(16.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(Color(colorValue))
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(theme)
                        }
                    }
                    }
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // ANTI-FREEZE SETTINGS
            val currentAntiFreeze by settingsRepo.antiFreezeModeFlow.collectAsState()
            // HEADER
            Row(modifier = Modifier.padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Анти-Фриз (Буфер)", style = Typography.bodyLarge, color = CyanAccent, modifier = Modifier.weight(1f))
            }
            
            // BUTTONS
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Button(
                    onClick = { settingsRepo.antiFreezeMode = 0 },
                    colors = ButtonDefaults.colors(
                        containerColor = if (currentAntiFreeze == 0) CyanAccent else MaterialTheme.colorScheme.surfaceVariant,
                        contentColor = if (currentAntiFreeze == 0) Color.Black else Color.White
                    )
                ) {
                    Text("Включить")
                }
                Button(
                    onClick = { settingsRepo.antiFreezeMode = 1 },
                    colors = ButtonDefaults.colors(
                        containerColor = if (currentAntiFreeze == 1) CyanAccent else MaterialTheme.colorScheme.surfaceVariant,
                        contentColor = if (currentAntiFreeze == 1) Color.Black else Color.White
                    )
                ) {
                    Text("Средний")
                }
                Button(
                    onClick = { settingsRepo.antiFreezeMode = 2 },
                    colors = ButtonDefaults.colors(
                        containerColor = if (currentAntiFreeze == 2) CyanAccent else MaterialTheme.colorScheme.surfaceVariant,
                        contentColor = if (currentAntiFreeze == 2) Color.Black else Color.White
                    )
                ) {
                    Text("Выключить")
                }
            }

            Spacer(modifier = Modifier.height(6.dp))

            Text("Блокировка категорий", style = Typography.bodyLarge, color = CyanAccent, modifier = Modifier.padding(bottom = 6.dp))
            
            // weight(1f) gives the lock list whatever height the left column has left after the
            // sections above, and it scrolls within that space.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceVariant).padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(categories.size) { index ->
                val category = categories[index]
                // Lock state comes from the view model's lockedCategories flow and is checked by
                // equality on the category value.
                val isLocked = lockedCategories.contains(category)
                Button(
                    onClick = { 
                        if (isLocked) {
                            // Unlocking is deferred until the current PIN is confirmed in the
                            // dialog; the category is captured by this lambda for when it runs.
                            pinRequest = { settingsRepo.unlockCategory(category) }
                        } else {
                            // Locking needs an existing 4-digit PIN
                            val currentPin = settingsRepo.getGlobalPin()
                            // Locking needs no PIN entry, only a stored PIN of length four. When
                            // none is stored, the click does nothing and shows no message.
                            if (!currentPin.isNullOrEmpty() && currentPin.length == 4) {
                                settingsRepo.lockCategory(category)
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.colors(
                        containerColor = if (isLocked) Color.Red else MaterialTheme.colorScheme.surface,
                        contentColor = if (isLocked) Color.White else Color.LightGray
                    )
                ) {
                    Text(if (isLocked) "🔒 ${category}" else "🔓 ${category}")
                }
                }
            }
        }

        // RIGHT COLUMN: Remote playlist, updates & about
        Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
            Text("Дистанционная загрузка", style = Typography.titleLarge, color = CyanAccent, modifier = Modifier.padding(bottom = 12.dp))
            
            Box(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceVariant).padding(16.dp)) {
                Column {
                    Text("Добавить плейлист с телефона", style = Typography.titleMedium, color = CyanAccent)
                    Spacer(modifier = Modifier.height(8.dp))
                    Row {
                        Text("1. Откройте сайт: ", style = Typography.bodyMedium, color = Color.White)
                        Text("playlist-site.example", style = Typography.bodyMedium, color = Color(0xFFFFD700))
                    }
                    Text("2. Введите этот уникальный код:", style = Typography.bodyMedium, color = Color.White)
                    
                    // getDeviceCode is called on each recomposition of this block; the code is
                    // only displayed here, and the screen does not poll for or receive the
                    // playlist itself.
                    Text(
                        text = viewModel.deviceCodeManager.getDeviceCode(),
                        style = Typography.headlineMedium,
                        color = Color(0xFFFFD700),
                        modifier = Modifier.padding(vertical = 8.dp)
                    )
                    
                    Text("Плейлист загрузится автоматически!", style = Typography.bodySmall, color = Color.Gray)
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            Text("Обновление приложения", style = Typography.titleLarge, color = CyanAccent, modifier = Modifier.padding(bottom = 12.dp))
            
            val updateUrl = "https://update-host.example/app/update.json"
            // One UpdateManager is kept for the life of this composition. Its downloadProgress
            // flow is collected below and passed into the dialog so the dialog can show download
            // progress.
            val updateManager = remember { com.eldetro.player.utils.UpdateManager(context) }
            // Holds the update found by the last check, and the dialog is shown while it is
            // non-null. Dismissing the dialog sets it back to null; a new check sets it again.
            var showUpdateDialog by remember { mutableStateOf<com.eldetro.player.utils.UpdateInfo?>(null) }
            val downloadProgress by updateManager.downloadProgress.collectAsState()

            showUpdateDialog?.let { updateInfo ->
                com.eldetro.player.ui.components.UpdateDialog(
                    updateInfo = updateInfo,
                    downloadProgress = downloadProgress,
                    onUpdate = { updateManager.downloadAndInstall(updateInfo) },
                    onDismiss = { showUpdateDialog = null }
                )
            }

            Box(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceVariant).padding(16.dp)) {
                Column {
                    Text("Версия: 1.2.5", style = Typography.titleMedium, color = CyanAccent)
                    Spacer(modifier = Modifier.height(8.dp))
                    // The check is asynchronous and reports through the callback. A non-null
                    // result opens the update dialog, and null shows a toast saying the newest
                    // version is already installed.
                    Button(
                        onClick = {
                            android.widget.Toast.makeText(context, "Проверка обновлений...", android.widget.Toast.LENGTH_SHORT).show()
                            updateManager.checkForUpdate(updateUrl, true) { updateInfo ->
                                if (updateInfo != null) {
                                    showUpdateDialog = updateInfo
                                } else {
                                    android.widget.Toast.makeText(context, "Установлена последняя версия", android.widget.Toast.LENGTH_SHORT).show()
                                }
                            }
                        },
                        colors = ButtonDefaults.colors(containerColor = CyanAccent, contentColor = Color.Black)
                    ) { Text("Проверить обновления") }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))
            
            Text("О приложении", style = Typography.titleLarge, color = CyanAccent, modifier = Modifier.padding(bottom = 12.dp))
            // The about box shows only fixed text and reads no state.
            Box(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceVariant).padding(16.dp)) {
                Column {
                    Text("Создатель", style = Typography.titleMedium, color = CyanAccent)
                    Text("Jane Doe", style = Typography.titleLarge, color = Color(0xFFFFD700), modifier = Modifier.padding(top = 8.dp, bottom = 16.dp))
                    
                    Text("Важно", style = Typography.titleMedium, color = CyanAccent)
                    Text("Друзья! Если вам понравился наш плеер, поддержите проект! Каждый ваш донат сделает SHAMS TV ещё лучше, качественнее и быстрее. Вместе мы создаём идеальный IPTV-плеер для вашего телевизора. Загляните в раздел «Поддержка проекта» — будем рады любой помощи! Спасибо, что выбираете нас! ❤️", style = Typography.bodyMedium, color = Color.Red, modifier = Modifier.padding(top = 8.dp))
                }
            }
        }
    }

    // The dialog is placed after the Row so it draws over both columns. It stays up as long as
    // pinRequest is non-null, whatever action that request holds.
    pinRequest?.let { action ->
        PinDialog(
            pin = pinInput,
            isError = pinError,
            onPinChange = { pinInput = it; pinError = false },
            onDismiss = { pinRequest = null; pinInput = ""; pinError = false },
            onConfirm = {
                if (viewModel.verifyPin(pinInput)) {
                    // The parked action runs only after verifyPin accepts the input. Clearing
                    // pinRequest afterwards closes the dialog.
                    action()
                    pinRequest = null
                    pinInput = ""
                } else {
                    // A wrong PIN keeps the dialog open and keeps the typed text, so the user can
                    // correct it or dismiss the dialog, which also clears the input and the error.
                    pinError = true
                }
            }
        )
    }
}

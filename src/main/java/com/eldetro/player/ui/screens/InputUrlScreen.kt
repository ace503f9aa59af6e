/*
 * Shows a form for entering a playlist link and, optionally, a name. When the name field is on, a
 * side column lists saved playlists. The two fields live in remembered states seeded once from the
 * initial values: Save passes both current values to onSave, and the file button imports a local
 * file whose result lands in the link field. Deletion runs through states owned here but written
 * by each saved-playlist item: the item sets the pending URL and name and opens the dialog. The
 * dialog ignores input until it is armed, then calls onDeletePlaylist with the stored URL and
 * closes.
 */
package com.eldetro.player.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.eldetro.player.domain.repository.SettingsRepository
import com.eldetro.player.ui.theme.CyanAccent
import com.eldetro.player.ui.theme.Typography
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * onSave always receives the link first and the name second. When showNameField is false the name
 * field is not drawn, so the name passed is just initialName, unchanged.
 */
@Composable
fun InputUrlScreen(
    title: String,
    initialUrl: String,
    initialName: String = "",
    showNameField: Boolean = false,
    savedPlaylists: List<SettingsRepository.SavedPlaylist> = emptyList(),
    onSave: (String, String) -> Unit,
    onCancel: () -> Unit,
    onDeletePlaylist: (String) -> Unit = {},
    isEmbedded: Boolean = false // unused
) {
    // remember has no keys, so the fields take initialUrl and initialName only on first
    // composition. A later change to those parameters does not overwrite what the user typed.
    val urlState = remember { mutableStateOf(initialUrl) }
    val nameState = remember { mutableStateOf(initialName) }
    // The context is read here, during composition, because the launcher callback runs outside
    // composition and cannot read LocalContext itself.
    val context = LocalContext.current
    // Coroutines in this scope are cancelled when the screen leaves composition, which is why the
    // import below is bound to this screen's lifetime.
    val scope = rememberCoroutineScope()

    // State for delete confirmation dialog
    val showDeleteDialog = remember { mutableStateOf(false) }
    // The URL and name of the pending deletion are kept as separate states, written together by
    // SavedPlaylistItem. The name is only displayed; the URL is what gets deleted.
    val playlistToDeleteUrl = remember { mutableStateOf("") }
    val playlistToDeleteName = remember { mutableStateOf("") }
    // dialogOpenTime starts at 0 and isDialogReady at false. Both are handed to SavedPlaylistItem,
    // whose long click opens the dialog not ready; a fresh key press in it, or 600 ms, arms it.
    val dialogOpenTime = remember { mutableStateOf(0L) }
    val isDialogReady = remember { mutableStateOf(false) }

    // File picker launcher
    val m3uLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: android.net.Uri? ->
        if (uri != null) {
            // The import runs in the composition's scope and is cancelled if this screen leaves
            // composition. On completion, importLocalPlaylist writes its result into urlState.
            scope.launch {
                importLocalPlaylist(context, uri, urlState)
            }
        }
    }

    // The root Box holds the two-pane row. The delete dialog is declared after the row, but Dialog
    // opens its own window rather than taking a place in this layout.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Saved playlists
            if (showNameField) {
                // The side column has weight 1 and the form box has weight 1.5. The list therefore
                // takes 1 / 2.5 = 40% of the width and the form 60%. Without this column the form
                // box is the only weighted child and fills the row.
                Column(
                    modifier = Modifier
                        .fillMaxHeight()
                        .weight(1f)
                        .background(Color(0xFF1E1E1E))
                        .padding(32.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The heading is a fixed literal, not a parameter, so it stays the same
                    // whatever title is passed.
                    Text(
                        text = "Сохраненные плейлисты", 
                        color = CyanAccent,
                        style = Typography.headlineMedium
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    
                    LazyColumn(
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Items are addressed by position only, with no key. Each item receives
                        // the whole list plus its index, together with the shared dialog states
                        // and both callbacks, so any item can open the single dialog declared
                        // below.
                        items(savedPlaylists.size) { index ->
                            SavedPlaylistItem(
                                savedPlaylists = savedPlaylists,
                                onSave = onSave,
                                showDeleteDialog = showDeleteDialog,
                                playlistToDeleteUrl = playlistToDeleteUrl,
                                playlistToDeleteName = playlistToDeleteName,
                                dialogOpenTime = dialogOpenTime,
                                isDialogReady = isDialogReady,
                                index = index,
                                onDeletePlaylist = onDeletePlaylist
                            )
                        }
                    }
                }
            }

            // Main Form
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .weight(if (showNameField) 1.5f else 1f),
                contentAlignment = Alignment.Center
            ) {
                // The form has a fixed width of 500 dp, centred in whatever space its weighted box
                // receives.
                Column(
                    modifier = Modifier
                        .width(500.dp)
                        .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))
                        .padding(32.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(text = title, color = Color.White, style = Typography.headlineMedium)
                    Spacer(modifier = Modifier.height(24.dp))

                    // Name Field (Only if requested)
                    if (showNameField) {
                        // This field writes straight into nameState. Its text is read only when
                        // Save is pressed.
                        BasicTextField(
                            value = nameState.value,
                            onValueChange = { nameState.value = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(Color.White, RoundedCornerShape(8.dp))
                                .padding(16.dp),
                            textStyle = Typography.bodyLarge.copy(color = Color.Black),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Text,
                                imeAction = ImeAction.Next
                            ),
                            decorationBox = { innerTextField ->
                                if (nameState.value.isEmpty()) {
                                    // The placeholder appears only while the name is empty and
                                    // disappears with the first typed character.
                                    Text("Название плейлиста", color = Color.Gray)
                                }
                                innerTextField()
                            }
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                    }

                    // URL Field
                    BasicTextField(
                        value = urlState.value,
                        onValueChange = { urlState.value = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color.White, RoundedCornerShape(8.dp))
                            .padding(16.dp),
                        textStyle = Typography.bodyLarge.copy(color = Color.Black),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Uri,
                            imeAction = ImeAction.Done
                        ),
                        decorationBox = { innerTextField ->
                            if (urlState.value.isEmpty()) {
                                // Like the name placeholder, this one shows only for an empty
                                // link. That includes the moment right after an import writes an
                                // empty value into urlState.
                                Text("Ссылка", color = Color.Gray)
                            }
                            innerTextField()
                        }
                    )

                    Spacer(modifier = Modifier.height(32.dp))

                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        Button(onClick = onCancel) {
                            Text("Отмена")
                        }

                        Button(onClick = { m3uLauncher.launch("*/*") }) {
                            Text("Файл")
                        }

                        // Save passes the current texts exactly as typed, with no trimming or
                        // emptiness check, so an empty link or name reaches onSave unchanged.
                        Button(
                            onClick = { onSave(urlState.value, nameState.value) },
                            colors = ButtonDefaults.colors(containerColor = CyanAccent, contentColor = Color.Black)
                        ) {
                            Text("Сохранить")
                        }
                    }
                }
            }
        }

        // Delete Confirmation Dialog
        if (showDeleteDialog.value) {
            // The effect restarts whenever dialogOpenTime changes and is cancelled when the dialog
            // leaves composition. For example, a long click that opens the dialog at time T arms
            // it at about T + 600 ms, unless a key press arms it sooner. This code only ever sets
            // isDialogReady to true.
            LaunchedEffect(dialogOpenTime.value) {
                delay(600)
                isDialogReady.value = true
            }
            // Back-press dismissal is ignored until the dialog is armed. Clicks outside are turned
            // off entirely, so only the buttons or the back key can close it.
            Dialog(
                onDismissRequest = { 
                    if (isDialogReady.value) showDeleteDialog.value = false 
                },
                properties = DialogProperties(
                    dismissOnClickOutside = false
                )
            ) {
                // Key events are consumed while isDialogReady is false, so a held or repeated key
                // from the press that opened the dialog cannot reach the buttons. A new key-down
                // arms it (DialogKeyHandler), as does the effect above once 600 ms have passed.
                Column(
                    modifier = Modifier
                        .onPreviewKeyEvent(DialogKeyHandler(isDialogReady))
                        // Swallow key input until the dialog is ready
                        .onKeyEvent { !isDialogReady.value }
                        .clip(RoundedCornerShape(12.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The prompt is fixed. Only the line below it changes with the pending
                    // playlist.
                    Text(
                        text = "Удалить плейлист?",
                        color = Color.White,
                        style = Typography.titleLarge
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // This is the name stored at the moment the dialog was opened, shown for
                    // confirmation only. The deletion itself uses the separately stored URL.
                    Text(
                        text = playlistToDeleteName.value,
                        color = CyanAccent,
                        style = Typography.bodyMedium
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        // Like dismissal, cancel does nothing before the dialog is armed, so the
                        // press that opened the dialog cannot also close it.
                        Button(onClick = {
                            if (isDialogReady.value) showDeleteDialog.value = false
                        }) {
                            Text("Отмена")
                        }
                        Button(
                            onClick = {
                                if (isDialogReady.value) {
                                    // The callback runs before the dialog hides, and it receives
                                    // the URL captured at open time. Two saved entries with the
                                    // same URL cannot be told apart here.
                                    onDeletePlaylist(playlistToDeleteUrl.value)
                                    showDeleteDialog.value = false
                                }
                            },
                            colors = ButtonDefaults.colors(containerColor = Color.Red, contentColor = Color.White)
                        ) {
                            Text("Удалить")
                        }
                    }
                }
            }
        }
    }
}

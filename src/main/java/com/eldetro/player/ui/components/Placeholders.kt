package com.eldetro.player.ui.components

import androidx.compose.runtime.Composable
import com.eldetro.player.utils.UpdateInfo

// Smallest compiling forms, each to be written by its own issue.
@Composable fun UpdateDialog(updateInfo: UpdateInfo, downloadProgress: Int, onUpdate: () -> Unit, onDismiss: () -> Unit) {}

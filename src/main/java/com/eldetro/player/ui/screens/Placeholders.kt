package com.eldetro.player.ui.screens

import androidx.compose.runtime.Composable

// Smallest compiling forms, each to be written by its own issue.
@Composable fun SupportScreen() {}

/*
 * A static screen with a heading and one paragraph that invites viewers to support the player by
 * telling others about it, sharing ideas and reporting bugs. It takes no parameters and holds no
 * state.
 */
package com.eldetro.player.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.eldetro.player.ui.theme.CyanAccent
import com.eldetro.player.ui.theme.Typography

/** "Поддержка проекта": a word on supporting the player. */
@Composable
fun SupportScreen() {
    // The background is applied before the padding, so its colour reaches the screen edges while
    // the text sits 32dp inside.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF1E1E1E))
            .padding(32.dp)
    ) {
        Text("Поддержка проекта", color = CyanAccent, style = Typography.headlineMedium)
        Spacer(Modifier.height(16.dp))
        Text(
            "SHAMS TV развивается благодаря своим зрителям. Расскажите о плеере друзьям, " +
                "делитесь идеями и сообщайте об ошибках в нашей группе Telegram — это лучшая поддержка.",
            color = Color.White,
            style = Typography.bodyLarge
        )
    }
}

/*
 * Two composables for the player overlay. PlayerInfoPanel draws the channel and programme lines
 * and then a row of six buttons, and each button only forwards to a callback the caller supplies.
 * The panel reads the programmes and the player but holds no state except a remembered time
 * formatter. QuickMenuPanel offers three choices, reports each one through onSelect as a fixed
 * string key, can pull focus to its first button, and swallows the key-up of the OK press that
 * opened it.
 */
package com.eldetro.player.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import androidx.tv.material3.Button
import androidx.tv.material3.Text
import coil.compose.SubcomposeAsyncImage
import com.eldetro.player.ui.components.isOk
import com.eldetro.player.domain.model.Channel
import com.eldetro.player.domain.model.EpgProgram
import com.eldetro.player.ui.theme.CyanAccent
import com.eldetro.player.ui.theme.Typography
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The panel at the bottom of the player: the channel, its current programme with times and
 * progress, the next programme, and the buttons archive, screen size, channel list, favourite,
 * previous and next.
 */
@Composable
fun PlayerInfoPanel(
    channel: Channel,
    currentProgram: EpgProgram?,
    nextProgram: EpgProgram?,
    isFavorite: Boolean,
    onShowArchive: () -> Unit,
    onResize: () -> Unit,
    onShowChannelList: () -> Unit,
    onToggleFavorite: () -> Unit,
    onNext: () -> Unit,
    onPrevious: () -> Unit,
    player: Player
) {
    // remember keeps one formatter across recompositions. It formats in the device's default time
    // zone and locale, giving 24-hour text such as 21:05.
    val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.8f))
            .padding(24.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SubcomposeAsyncImage(model = channel.logoUrl, contentDescription = null, modifier = Modifier.size(56.dp))
            Spacer(Modifier.width(16.dp))
            // weight(1f) gives the text column whatever width is left after the 56dp logo and the
            // 16dp gap.
            Column(modifier = Modifier.weight(1f)) {
                Text(channel.name, color = Color.White, style = Typography.headlineMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // With a current programme the line shows start and stop times and then the title.
                // Without one, a VOD channel shows minutes played instead, and a live channel with
                // no guide shows nothing here.
                if (currentProgram != null) {
                    Text(
                        "${timeFormat.format(Date(currentProgram.start))} - ${timeFormat.format(Date(currentProgram.stop))}  ${currentProgram.title}",
                        color = CyanAccent, style = Typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                    // This is the elapsed fraction of the programme. For example, start 20:00,
                    // stop 21:00 and now 20:15 give 900000 / 3600000 = 0.25. coerceAtLeast(1)
                    // avoids a division by zero when stop equals start. coerceIn clamps a negative
                    // value before the start and a value above 1 after the stop. The fraction is
                    // computed during composition, so the bar moves only when the panel
                    // recomposes.
                    val progress = ((System.currentTimeMillis() - currentProgram.start).toFloat() /
                        (currentProgram.stop - currentProgram.start).coerceAtLeast(1)).coerceIn(0f, 1f)
                    LinearProgressIndicator(progress = { progress }, color = CyanAccent, modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp))
                } else if (channel.isVod) {
                    // currentPosition is in milliseconds, and integer division by 60 000 gives
                    // whole minutes: 150 000 ms shows 2. It is read during composition and not
                    // observed, so it updates only on recomposition.
                    Text("${player.currentPosition / 60_000} мин.", color = CyanAccent, style = Typography.titleMedium)
                }
                // The next programme line shows only its start time, not its stop.
                if (nextProgram != null) {
                    Text(
                        "Далее: ${timeFormat.format(Date(nextProgram.start))}  ${nextProgram.title}",
                        color = Color.LightGray, style = Typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        // The favourite label comes from the isFavorite parameter, so after onToggleFavorite it
        // changes only once the caller passes the new value.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(onClick = onPrevious) { Text("◀ Пред.") }
            Button(onClick = onShowArchive) { Text("Архив") }
            Button(onClick = onResize) { Text("Экран") }
            Button(onClick = onShowChannelList) { Text("Каналы") }
            Button(onClick = onToggleFavorite) { Text(if (isFavorite) "♥ В избранном" else "♡ В избранное") }
            Button(onClick = onNext) { Text("След. ▶") }
        }
    }
}

/**
 * The quick menu of a long OK: "screen" (size), "archive" and "favorite". With requestFocus the
 * first item takes the focus when the menu opens.
 */
@Composable
fun QuickMenuPanel(onSelect: (String) -> Unit, requestFocus: Boolean) {
    val focusRequester = remember { FocusRequester() }
    // The effect is keyed on requestFocus, so it runs again when that flag changes and can take
    // focus again when it turns true later. requestFocus throws if the requester is not yet
    // attached to a node, and that exception is ignored here.
    LaunchedEffect(requestFocus) {
        if (requestFocus) {
            try {
                focusRequester.requestFocus()
            } catch (e: Exception) {
            }
        }
    }
    // The held OK that opened the menu ends with its key-up here; that key-up selects nothing.
    val openingOkHeld = remember { booleanArrayOf(true) }
    // onPreviewKeyEvent sees keys before the buttons do, and returning true consumes the event.
    // Only the first OK key-up is consumed, and the flag is cleared at that moment, so later OK
    // presses reach the focused button. A remembered one-element array keeps the flag across
    // recompositions without triggering one when it is written.
    Column(
        modifier = Modifier
            .onPreviewKeyEvent { event ->
                (event.isOk && event.type == KeyEventType.KeyUp && openingOkHeld[0]).also { if (it) openingOkHeld[0] = false }
            }
            .width(320.dp)
            .background(Color.Black.copy(alpha = 0.9f), RoundedCornerShape(12.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Меню", color = CyanAccent, style = Typography.titleLarge)
        // Only this first button carries the focus requester, so it is the one focused when the
        // menu opens.
        Button(onClick = { onSelect("screen") }, modifier = Modifier.fillMaxWidth().focusRequester(focusRequester)) { Text("Формат экрана") }
        Button(onClick = { onSelect("archive") }, modifier = Modifier.fillMaxWidth()) { Text("Архив") }
        Button(onClick = { onSelect("favorite") }, modifier = Modifier.fillMaxWidth()) { Text("Избранное") }
    }
}

/*
 * Shows the saved EPG sources as a scrollable list under a header, collecting the settings
 * repository's source flow so the list recomposes whenever that flow emits. The header's add
 * button and each row's click both go through onEditEpg: null means a new source, and a row's own
 * source means editing it. EpgSourceItem draws one source, dimming its colors and replacing the
 * timing details with a disabled label when isEnabled is false.
 */
package com.eldetro.player.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Icon
import androidx.tv.material3.IconButton
import androidx.tv.material3.Text
import com.eldetro.player.domain.model.EpgSource
import com.eldetro.player.ui.theme.Typography

@Composable
fun EpgListScreen(
    viewModel: HomeViewModel, // Passing VM to access saved settings
    onNavigateBack: () -> Unit,
    onEditEpg: (EpgSource?) -> Unit,
    isEmbedded: Boolean = false
) {
    // collectAsState with no initial value works only on a StateFlow, so the first composition
    // already has the current list rather than a placeholder.
    val sources by viewModel.settingsRepository.epgSourcesFlow.collectAsState()

    Column(modifier = Modifier.fillMaxSize().padding(24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // When embedded, the back button and its spacer are left out, so this screen never
            // calls onNavigateBack.
            if (!isEmbedded) {
                IconButton(onClick = onNavigateBack) { Icon(Icons.Default.ArrowBack, "Back") }
                Spacer(Modifier.width(16.dp))
            }
            Text("Программа передач", color = Color.White, style = Typography.headlineMedium)
            // The weighted spacer takes all free width, pushing the add button to the right end of
            // the header.
            Spacer(Modifier.weight(1f))
            // Passing null opens the editor for a new source
            IconButton(onClick = { onEditEpg(null) }) { Icon(Icons.Default.Add, "Add") }
        }
        Spacer(Modifier.height(24.dp))

        LazyColumn(modifier = Modifier.fillMaxWidth()) {
            // An empty list shows only the header; rows carry no key, so Compose tracks them by
            // position.
            items(sources) { source ->
                EpgSourceItem(source, onClick = { onEditEpg(source) })
                Spacer(Modifier.height(1.dp))
            }
        }
    }
}

@Composable
private fun EpgSourceItem(source: EpgSource, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (source.isEnabled) Color(0xFF2E2E3E) else Color(0xFF1E1E2E))
            .clickable(onClick = onClick)
            .padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the text column the remaining width, which keeps the chevron pinned
            // to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(source.name, color = if(source.isEnabled) Color.White else Color.Gray, style = Typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                Spacer(Modifier.height(4.dp))
                Text(source.url, style = Typography.bodyMedium, color = if(source.isEnabled) Color(0xFFAAAAAA) else Color.DarkGray)
                Spacer(Modifier.height(4.dp))
                // For an enabled source with timeShiftHours 3 and updateFrequencyHours 24, this
                // yields "Смещение: 3 ч | Обновление: каждые 24 ч".
                val statusText = if (source.isEnabled) {
                    "Смещение: ${source.timeShiftHours} ч | Обновление: каждые ${source.updateFrequencyHours} ч"
                } else {
                    "Отключено"
                }
                Text(
                    statusText,
                    style = Typography.bodySmall,
                    color = Color.Gray
                )
            }
            Icon(Icons.Default.ChevronRight, "Edit", tint = Color.Gray)
        }
    }
}

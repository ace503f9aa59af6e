/*
 * Builds a scrollable help page for a TV remote, made of static instruction rows that a user steps
 * through with the D-pad. HelpScreen lays out a lazy column of headings and rows. HelpItem renders
 * an icon row, WebPlaylistHelpItem renders a numbered row with styled step text, and
 * NumberedHelpItem renders a numbered row from plain strings. Each row keeps its own interaction
 * source, reads its focus state from it, and recolors its background, icon or number and text
 * whenever that state changes. No state is shared between rows, and no call order is required.
 */
package com.eldetro.player.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.eldetro.player.ui.theme.CyanAccent
import com.eldetro.player.ui.theme.Typography

@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
fun HelpScreen() {
    // The whole list shares a fixed ARGB background and 32 dp padding; spacedBy inserts 16 dp only
    // between adjacent items, so nothing is added before the first heading or after the last row.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF1E1E1E))
            .padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The heading Text has no focusable modifier, so D-pad focus passes over it and lands only
        // on the rows below; its 24 dp bottom padding adds to the 16 dp item spacing.
        item {
            Text(
                "Справка",
                color = Color.White,
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.padding(bottom = 24.dp)
            )
        }

        // Each instruction is a separate lazy item, so rows are composed only when they come near
        // the viewport, and each row gets its own remembered interaction source and focus
        // highlight.
        item {
            HelpItem(icon = Icons.Default.Home, title = "Главный экран", description = "Наведя на левое меню, нажмите OK на лого, группу или кнопку для действий (редактировать, выйти, добавить).")
        }
        item {
            HelpItem(icon = Icons.Default.Face, title = "Переключение профилей", description = "Чтобы переключить профиль, найдите его имя и текущую группу каналов в правом нижнем углу экрана.")
        }
        item {
            HelpItem(icon = Icons.Default.Menu, title = "Управление в плеере", description = "В полноэкранном режиме нажмите OK, чтобы показать меню. Влево — лог изменений, вправо — списки каналов.")
        }
        item {
            HelpItem(icon = Icons.Default.Add, title = "Добавление профиля", description = "На главном экране наведите на левое меню и нажмите на 'плюс' в самом низу.")
        }
        item {
            HelpItem(icon = Icons.Default.KeyboardArrowUp, title = "Переключение каналов", description = "Быстрое переключение: нажмите Вверх/Вниз. Чтобы взять канал в фокус из плеера, нажмите OK.")
        }
        item {
            // A description that begins with a newline renders an empty first line, which widens
            // the gap under the title beyond the 4 dp spacer in HelpItem; rows without it sit
            // tighter.
            HelpItem(icon = Icons.Default.CheckCircle, title = "Управление Закладками и Лучшим", description = "\nВ правом меню, справа от названий ваших плейлистов, есть два новых переключателя: 'Лучшее' (с изображением сердца) и 'Закладки' (флажок). Их можно добавить в текущую группу. Если переключатель включен, он указывает на то, что данная категория включена в вашу текущую группу.")
        }
        item {
            HelpItem(icon = Icons.Default.Done, title = "Технология PIN-кода", description = "\nPIN-код можно добавить или удалить из профиля в любой момент и его не обязательно вводить при каждом открытии. Это нужно только тогда, когда вы показываете телевизор кому-то (например, ребенку) и не хотите, чтобы они что-то случайно настроили.\n")
        }
        item {
            HelpItem(icon = Icons.Default.Info, title = "Кнопка 'Назад' на Сонометакто", description = "\nИногда кнопка 'Назад' на сонометакто может вести себя как 'Home'. Чтобы всегда попасть именно в ShamTV, при желании можно зайти в системные настройки Android TV и вручную снять галочки со стандартного Лаунчера. Но в большинстве случаев достаточно нажать кнопку 'Назад', будучи на экране самого ShamTV.\n")
        }
        item {
            HelpItem(icon = Icons.Default.Done, title = "Бекап списков", description = "Чтобы не потерялись плейлисты, сделайте бэкап. Перейдите в соответствующий пункт справа в главном окне после перехода в левом меню, далее нажмите на создание бекапа, затем — Готово.")
        }
        item {
            HelpItem(icon = Icons.Default.Build, title = "Файловый менеджер на ТВ", description = "\nЕсли на вашем телевизоре нет файлового менеджера, скачайте его с Google Play, например 'File Explorer'. После установки нажмите OK и запустите его.\n")
        }
        item {
            HelpItem(icon = Icons.Default.Info, title = "Экспорт и Импорт бэкапа", description = "\nПеренесите backup.json на вашей телевизор с помощью файлового менеджера.\nЧтобы экспортировать бэкап, нажмите на три линии в правом кинескопе, выберите профиль -> Экспорт. Файл сохранится внутри приложения.\nДля импорта: зайдите в меню, выберите профиль -> Импорт -> выберите файл backup.json.\n")
        }
        item {
            HelpItem(icon = Icons.Default.Settings, title = "Проблемы с обновлением", description = "\nЕсли обновление завершилось ошибкой, попробуйте удалить приложение и установить его заново. После переустановки импортируйте бэкап.\n")
        }

        // This second heading is also not focusable; its 32 dp top padding plus the 16 dp item
        // spacing separates the web-setup section from the icon rows above.
        item {
            Text(
                "Добавить плейлист через сайт",
                color = Color.White,
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.padding(top = 32.dp, bottom = 8.dp)
            )
        }
        // The web-setup row takes no parameters; all its text and styling are built inside
        // WebPlaylistHelpItem.
        item {
            WebPlaylistHelpItem()
        }
    }
}

/**
 * Renders one focusable row whose number label is fixed at one and whose body is a single
 * annotated string, so the link and the step labels can carry their own colors and weights inside
 * one Text.
 */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
fun WebPlaylistHelpItem() {
    // remember keeps the same interaction source across recompositions; creating a new one each
    // time would drop the focus interactions, and the highlight would never show.
    val interactionSource = remember { MutableInteractionSource() }
    // isFocused is delegated state, so reading it below subscribes this composable, and a focus
    // change recomposes the row with the new colors.
    val isFocused by interactionSource.collectIsFocusedAsState()

    // Modifier order matters here: clip comes first so the focus background gets rounded corners,
    // and padding comes last so the 12 dp inset lies inside the highlighted area rather than
    // outside it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (isFocused) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent)
            .focusable(interactionSource = interactionSource)
            .padding(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Top alignment keeps the number level with the first line of the title even when the body
        // wraps across many lines.
        Text(
            text = "1.",
            color = if(isFocused) Color.White else CyanAccent,
            style = Typography.headlineMedium,
            modifier = Modifier.padding(end = 16.dp)
        )
        Column {
            Text(
                text = "Добавить плейлист через сайт 🌐",
                color = if (isFocused) Color.White else CyanAccent,
                style = Typography.titleLarge
            )
            Spacer(Modifier.height(8.dp))
            // The whole annotated block gets one base color from the focus state; spans with their
            // own color keep it, so only unstyled text turns white on focus.
            Text(
                buildAnnotatedString {
                    append("Откройте на телефоне браузер и перейдите по ссылке:\n")
                    // This span sets the color, a larger size and bold weight for the link only;
                    // text appended after the block returns to the base style.
                    withStyle(style = SpanStyle(color = Color(0xFF00E5FF), fontSize = 18.sp, fontWeight = FontWeight.Bold)) {
                        append("https://playlist-setup.example/")
                    }
                    append("\n\n")
                    
                    // Each step label is wrapped in its own bold span, while the instruction after
                    // it is plain and ends with a newline, so every step starts on its own line.
                    withStyle(style = SpanStyle(color = Color(0xFFFFB800), fontWeight = FontWeight.Bold)) { append("Шаг 1: ") }
                    append("Введите ID устройства (показан в боковом меню плеера).\n")
                    
                    withStyle(style = SpanStyle(color = Color(0xFFFFB800), fontWeight = FontWeight.Bold)) { append("Шаг 2: ") }
                    append("Введите название плейлиста (например, \"Тигр ТВ\").\n")
                    
                    withStyle(style = SpanStyle(color = Color(0xFFFFB800), fontWeight = FontWeight.Bold)) { append("Шаг 3: ") }
                    append("Вставьте ссылку на плейлист (.m3u или .m3u8).\n")
                    
                    withStyle(style = SpanStyle(color = Color(0xFFFFB800), fontWeight = FontWeight.Bold)) { append("Шаг 4: ") }
                    append("Нажмите «Подключить плейлист».\n\n")
                    
                    // The closing line follows the double newline after step four, which leaves a
                    // blank line before it.
                    withStyle(style = SpanStyle(color = Color(0xFF00E676))) {
                        append("✅ Плейлист мгновенно появится на вашем телевизоре!")
                    }
                },
                color = if (isFocused) Color.White else Color.LightGray,
                style = Typography.bodyLarge
            )
        }
    }
}

/**
 * Uses the same layout and focus handling as WebPlaylistHelpItem, but the number and both texts
 * come from parameters; number is printed as given with a trailing period, so 3 yields "3.", and
 * no range is checked.
 */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
fun NumberedHelpItem(number: Int, title: String, description: String) {
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (isFocused) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent)
            .focusable(interactionSource = interactionSource)
            .padding(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = "$number.",
            color = if(isFocused) Color.White else CyanAccent,
            style = Typography.headlineMedium,
            modifier = Modifier.padding(end = 16.dp)
        )
        Column {
            Text(
                text = title,
                color = if (isFocused) Color.White else CyanAccent,
                style = Typography.titleLarge
            )
            // Only 4 dp separate the title from the description here, half the gap used in the
            // web-setup row.
            Spacer(Modifier.height(4.dp))
            Text(
                text = description,
                color = if (isFocused) Color.White else Color.LightGray,
                style = Typography.bodyLarge
            )
        }
    }
}

/**
 * Icon variant of a help row: the icon, title and description come from the caller and follow the
 * same focus-driven recoloring as the numbered rows.
 */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
fun HelpItem(icon: ImageVector, title: String, description: String) {
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    // Unlike the numbered rows, these items are centered vertically, so with a long description
    // the icon sits beside the middle of the text block rather than beside the title.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (isFocused) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent)
            .focusable(interactionSource = interactionSource)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The title doubles as the content description, so accessibility services announce the
        // same text that is shown next to the icon.
        Icon(
            imageVector = icon,
            contentDescription = title,
            tint = if(isFocused) Color.White else CyanAccent,
            modifier = Modifier.size(36.dp)
        )
        // A fixed 24 dp gap after the 36 dp icon keeps every title at the same horizontal offset
        // across all rows.
        Spacer(Modifier.width(24.dp))
        Column {
            Text(
                text = title,
                color = if (isFocused) Color.White else CyanAccent,
                style = Typography.titleLarge
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = description,
                color = if (isFocused) Color.White else Color.LightGray,
                style = Typography.bodyLarge
            )
        }
    }
}

/*
 * Draws one row of a lazy channel list as a clickable TV Surface with the channel's logo, its
 * name, and a star if it is a favorite. The item receives the list data and the host's shared
 * index, timestamp and panel-visibility states once, so each lazy slot only passes its index. A
 * click hands those states to SelectChannelAction. A long click reports the channel's stream URL
 * to onToggleFavorite. The host can move focus to the selected row through itemFocusRequester.
 */
package com.eldetro.player.ui.screens

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Icon
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil.compose.SubcomposeAsyncImage
import com.eldetro.player.domain.model.Channel
import com.eldetro.player.ui.theme.CyanAccent

@OptIn(ExperimentalTvMaterial3Api::class)
internal class ChannelItem(
    private val channels: List<Channel>,
    private val favoriteChannels: List<String>,
    private val itemFocusRequester: FocusRequester,
    private val onToggleFavorite: (String) -> Unit,
    private val currentIndexState: MutableIntState,
    private val lastSelectedTimeState: MutableLongState,
    private val isInfoPanelVisibleState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val channel = channels[index]
        // favoriteChannels holds stream URLs, so a channel counts as a favorite when its streamUrl
        // matches. contains scans the whole list, so the cost grows with the number of favorites.
        val isFavorite = favoriteChannels.contains(channel.streamUrl)

        // This check runs again on every composition, so the highlight and the focus requester
        // follow whichever index the shared state holds at that moment.
        val isCurrentIndex = index == currentIndex(currentIndexState)
        // The source is remembered per item, so it survives recomposition. It is also passed to
        // the Surface, which emits the focus interactions collected on the next line.
        val interactionSource = remember { MutableInteractionSource() }
        val focusedState = interactionSource.collectIsFocusedAsState()

        // Only the currently selected item carries the focus requester
        val baseModifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp)
        val itemModifier = baseModifier.then(
            if (isCurrentIndex) Modifier.focusRequester(itemFocusRequester) else Modifier
        )

        // Rows that are not focused are transparent unless they match the current index, which
        // gets a translucent white fill. Focus switches the fill to CyanAccent. The long-click
        // lambda is remembered against onToggleFavorite and channel, so it is rebuilt only when
        // either of them changes.
        Surface(
            onClick = remember(index) {
                SelectChannelAction(
                    index,
                    currentIndexState,
                    lastSelectedTimeState,
                    isInfoPanelVisibleState,
                )
            },
            modifier = itemModifier,
            onLongClick = remember(onToggleFavorite, channel) {
                { onToggleFavorite(channel.streamUrl) }
            },
            shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(8.dp)),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = if (isCurrentIndex) Color.White.copy(alpha = 0.2f) else Color.Transparent,
                focusedContainerColor = CyanAccent,
            ),
            interactionSource = interactionSource,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().height(60.dp).padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The logo loads asynchronously from logoUrl at 32 dp. It has no content
                // description, so the name text is what describes the row.
                SubcomposeAsyncImage(
                    model = channel.logoUrl,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                )
                Spacer(modifier = Modifier.size(12.dp))
                // A weight of 1 gives the name all the width left after the logo, spacer and star,
                // and cuts it to one line with an ellipsis. Its color turns black while focused so
                // it stays readable on the cyan fill.
                Text(
                    text = channel.name,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = if (isFocused(focusedState)) Color.Black else Color.White,
                )
                // The star is drawn only for favorites, so names of other channels get that extra
                // width.
                if (isFavorite) {
                    Icon(
                        imageVector = Icons.Default.Star,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                    )
                }
            }
        }
    }

    companion object {
        /**
         * The method reads the State value, so calling it during composition makes the text color
         * recompose when focus changes.
         */
        fun isFocused(isFocusedState: State<Boolean>): Boolean {
            return isFocusedState.value
        }
    }
}

/*
 * Lays out the legacy photos screen: a body that switches between an empty view and media content,
 * and a top bar holding a back button and a Photo/Video mode switch. The shown functions keep no
 * state of their own. The caller passes in the mode and the flags, and user actions go back out
 * through the callbacks. A tab tap reports its AlbumMode through onModeClick, and the highlighted
 * tab follows whatever mode the caller passes back in.
 */
package com.pelvivio.look_cam.ui.photos.legacy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.photos.AlbumMode
import com.pelvivio.look_cam.ui.photos.PhotoItemUi
import com.pelvivio.look_cam.ui.photos.PhotosUiState

// Screen body: the empty view or the media content.
@Composable
internal fun PhotosScreenBody(
    showEmpty: Boolean,
    noDevices: Boolean,
    state: PhotosUiState,
    onModeClick: (AlbumMode) -> Unit,
    onPrimaryAction: () -> Unit,
    onItemClick: (PhotoItemUi) -> Unit,
    onSelectionChange: (PhotoItemUi) -> Unit,
) {
    // Only the empty branch receives noDevices, while the primary, item and selection callbacks
    // reach only the media branch, so a new callback must be routed to whichever branch uses it.
    if (showEmpty) {
        PhotosLegacyEmpty(
            noDevices,
            state.mode,
            state,
            onModeClick,
        )
    } else {
        PhotosLegacyMediaContent(
            state,
            onModeClick,
            onPrimaryAction,
            onItemClick,
            onSelectionChange,
        )
    }
}

@Composable
internal fun PhotosLegacyTopBar(
    mode: AlbumMode,
    onNavigateUp: () -> Unit,
    onModeClick: (AlbumMode) -> Unit,
) {
    // The status bar inset is added to the bar height and then applied as top padding, so the
    // background extends under the status bar while the controls sit below it. For example, a 56dp
    // bar with a 24dp inset gives an 80dp box whose content fills the lower 56dp.
    val statusBarHeight = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val barHeight = dimensionResource(R.dimen.top_app_bar_height)
    Box(
        modifier   = Modifier.fillMaxWidth().height(barHeight + statusBarHeight).background(LookCamComposeColors.surface).padding(top = statusBarHeight),
        contentAlignment = Alignment.TopStart,
    ) {
        // The back button is aligned to the vertical centre of the padded area with a 48dp touch
        // size, independently of the tabs.
        IconButton(
            onClick  = onNavigateUp,
            modifier = Modifier.align(Alignment.CenterStart).size(48.dp),
            colors   = IconButtonDefaults.iconButtonColors(contentColor = LookCamComposeColors.themeBlue),
        ) {
            Icon(painter = painterResource(R.drawable.ic_chevron_left), contentDescription = null)
        }
        // The tabs are centred on the whole bar width rather than on the space after the button,
        // so they stay horizontally centred on screen.
        PhotosLegacyModeTabs(
            mode = mode,
            modifier = Modifier.align(Alignment.Center),
            onModeClick = onModeClick,
        )
    }
}

@Composable
internal fun PhotosLegacyModeTabs(
    mode: AlbumMode,
    onModeClick: (AlbumMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An 18dp corner radius on a 36dp height, half of it, gives the card fully rounded pill ends.
    // Zero elevation keeps it flat on the surface.
    Card(
        modifier  = modifier.height(36.dp),
        shape     = RoundedCornerShape(18.dp),
        colors    = CardDefaults.cardColors(containerColor = LookCamComposeColors.surfaceContainerHigh),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Row(
            modifier              = Modifier.padding(2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment     = Alignment.CenterVertically,
        ) {
            // Each tab's selected flag is a plain equality check on mode, so with Photo or Video
            // exactly one tab is highlighted, and any other mode value would leave both
            // unselected.
            PhotosLegacyModeTab(
                text = stringResource(R.string.album_segment_photo),
                selected = mode == AlbumMode.Photo,
                onClick = { onModeClick(AlbumMode.Photo) },
            )
            PhotosLegacyModeTab(
                text = stringResource(R.string.album_segment_video),
                selected = mode == AlbumMode.Video,
                onClick = { onModeClick(AlbumMode.Video) },
            )
        }
    }
}

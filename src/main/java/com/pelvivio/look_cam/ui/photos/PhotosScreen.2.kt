/*
 * Draws two album-screen controls as stateless composables: a two-segment photo/video switch and a
 * rounded device filter bar. Both take all state from parameters and report taps through
 * callbacks, so the caller owns the selected mode, filter label and edit flag and must recompose
 * with new values for anything to change. The switch builds each segment through a private tab
 * helper that derives fill, text colour and weight from one selected flag. The filter bar shows a
 * label or a hint and adds clear and edit buttons only when its flags allow.
 */
package com.pelvivio.look_cam.ui.photos

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

// Segmented switch between the photo and video album modes.
@Composable
internal fun PhotosModeTabs(
    selectedMode: AlbumMode,
    enabled: Boolean,
    onModeClick: (AlbumMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Height 36 minus the 2dp row padding on each side leaves 32dp, matching each tab's height;
    // the 18dp corner radius is half the height, so the ends are fully round.
    Card(
        modifier = modifier.height(36.dp),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = LookCamComposeColors.surfaceContainerHigh),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Row(
            modifier = Modifier.padding(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each selected flag is an equality test against selectedMode, so exactly one tab is
            // highlighted; a click reports its fixed mode even when that mode is already selected,
            // leaving any filtering of repeat taps to the caller.
            PhotosModeTab(
                text = stringResource(R.string.album_segment_photo),
                selected = selectedMode == AlbumMode.Photo,
                enabled = enabled,
                onClick = { onModeClick(AlbumMode.Photo) },
            )
            PhotosModeTab(
                text = stringResource(R.string.album_segment_video),
                selected = selectedMode == AlbumMode.Video,
                enabled = enabled,
                onClick = { onModeClick(AlbumMode.Video) },
            )
        }
    }
}

/**
 * One fixed 64x32dp segment; clip comes before background and clickable, so both the fill and the
 * touch ripple keep the 16dp rounded shape. With enabled false taps are ignored but the selected
 * colours still show.
 */
@Composable
private fun PhotosModeTab(
    text: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .width(64.dp)
            .height(32.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) LookCamComposeColors.themeBlue else Color.Transparent)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (selected) Color.White else LookCamComposeColors.textSecondary,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Rounded filter row whose text opens the filter and whose optional icons clear it or toggle edit
 * mode; enabled gates the text and clear button, while editEnabled separately gates the edit
 * button.
 */
@Composable
internal fun PhotosDeviceFilterBar(
    selectedLabel: String?,
    unselectedHint: String,
    enabled: Boolean,
    canClear: Boolean,
    editEnabled: Boolean,
    editVisible: Boolean,
    isEditMode: Boolean,
    onFilterClick: () -> Unit,
    onClearFilterClick: () -> Unit,
    onEditClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Null, empty and whitespace-only labels all count as no selection, so a label of "  " shows
    // unselectedHint in the secondary colour and hides the clear button.
    val hasSelection = !selectedLabel.isNullOrBlank()
    Card(
        modifier = modifier.height(50.dp),
        shape = RoundedCornerShape(25.dp),
        colors = CardDefaults.cardColors(containerColor = LookCamComposeColors.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, LookCamComposeColors.divider),
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = if (hasSelection) selectedLabel.orEmpty() else unselectedHint,
                modifier = Modifier
                    .weight(1f)
                    .clickable(enabled = enabled, onClick = onFilterClick),
                color = if (hasSelection) LookCamComposeColors.themeBlue else LookCamComposeColors.textSecondary,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The clear button needs both a real selection and canClear; with canClear false a
            // chosen filter can only be changed through onFilterClick.
            if (hasSelection && canClear) {
                IconButton(onClick = onClearFilterClick, enabled = enabled) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = null,
                        tint = LookCamComposeColors.textSecondary,
                    )
                }
            }
            if (editVisible) {
                IconButton(onClick = onEditClick, enabled = editEnabled) {
                    Icon(
                        imageVector = if (isEditMode) Icons.Default.Check else Icons.Default.Edit,
                        contentDescription = null,
                        tint = LookCamComposeColors.textSecondary,
                    )
                }
            }
        }
    }
}

/*
 * Renders the LAN device search screen as stateless Compose UI driven only by an
 * AddDeviceLanUiState and caller-supplied callbacks. AddDeviceLanScreen stacks a top bar with a
 * refresh action above a RefreshOverlayContainer, which receives an optional error overlay and an
 * optional initial-loading overlay on top of its body. The body shows the device list when items
 * exist and an empty placeholder otherwise. The top bar icon, the container's onRefresh and the
 * error retry button all call the same onRefresh. Each row passes its own item back through
 * onDeviceClick.
 */
package com.pelvivio.look_cam.ui.device.add

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.common.RefreshErrorState
import com.pelvivio.look_cam.ui.common.RefreshLoadingState
import com.pelvivio.look_cam.ui.common.RefreshOverlayContainer
import com.pelvivio.look_cam.ui.common.RefreshStateBody
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

/**
 * Holds no state of its own, so every change on screen comes from a new state value passed in by
 * the caller.
 */
@Composable
fun AddDeviceLanScreen(
    state: AddDeviceLanUiState,
    onNavigateUp: () -> Unit,
    onRefresh: () -> Unit,
    onDeviceClick: (AddDeviceLanItemUi) -> Unit,
    modifier: Modifier = Modifier
) {
    // Keep content clear of both the navigation bar and the gesture area
    val deviceListBottomPadding = maxOf(
        WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
        WindowInsets.systemGestures.asPaddingValues().calculateBottomPadding()
    )
    // The larger of the two insets wins: a 48 dp navigation bar with a 32 dp gesture inset gives
    // 48 dp. Only the bottom edge is padded, so the top bar stays flush at the top.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background)
            .padding(bottom = deviceListBottomPadding)
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // The refresh action calls the same onRefresh as the container and the error retry, so
            // all three trigger one reload path.
            LookCamTopBar(
                title = stringResource(R.string.add_dev_lan_search),
                onNavigateUp = onNavigateUp,
                showNavigationIcon = true,
                navigationIconColor = LookCamComposeColors.themeBlue,
                actions = {
                    IconButton(
                        onClick = onRefresh,
                        modifier = Modifier.size(48.dp),
                        colors = IconButtonDefaults.iconButtonColors(
                            contentColor = LookCamComposeColors.themeBlue
                        )
                    ) {
                        Icon(
                            imageVector = Icons.Default.Refresh,
                            contentDescription = null
                        )
                    }
                }
            )
        }
        // The loading overlay appears only on a first load with nothing to show. For example,
        // isLoading with two items already listed gives null, so the old rows stay visible.
        // isError suppresses it entirely, so the error overlay is never stacked on the spinner.
        // isRefreshing is handed to the container separately from both overlays.
        RefreshOverlayContainer(
            isRefreshing = state.isRefreshing,
            onRefresh = onRefresh,
            modifier = Modifier.fillMaxSize(),
            loadingOverlay = if (state.isLoading && state.items.isEmpty() && !state.isError) {
                { AddDeviceLanLoading() }
            } else {
                null
            },
            errorOverlay = if (state.isError) {
                { AddDeviceLanError(onRetryClick = onRefresh) }
            } else {
                null
            }
        ) {
            // The body is chosen from items alone, ignoring the loading and error flags. With no
            // items, the empty placeholder is what sits beneath any overlay.
            if (state.items.isNotEmpty()) {
                AddDeviceLanList(
                    items = state.items,
                    onDeviceClick = onDeviceClick
                )
            } else {
                AddDeviceLanEmpty(modifier = Modifier.fillMaxSize())
            }
        }
    }
}

@Composable
private fun AddDeviceLanList(
    items: List<AddDeviceLanItemUi>,
    onDeviceClick: (AddDeviceLanItemUi) -> Unit
) {
    // The 16 dp content padding pads the list inside its scroll area, and 12 dp separates
    // consecutive cards.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 16.dp)
    ) {
        // deviceId serves as the lazy-list key, so it must be unique across items. LazyColumn
        // rejects duplicate keys, and the key keeps each row's state attached to its device when
        // the list reorders.
        items(
            items = items,
            key = { it.deviceId }
        ) { item ->
            val onClick = remember(onDeviceClick, item) { { onDeviceClick(item) } }
            AddDeviceLanRow(
                item = item,
                onClick = onClick
            )
        }
    }
}

@Composable
private fun AddDeviceLanRow(
    item: AddDeviceLanItemUi,
    onClick: () -> Unit
) {
    // The whole card is the click target, so a tap anywhere on the row reports this item.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = LookCamComposeColors.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, LookCamComposeColors.divider)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 76.dp)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .background(
                        color = LookCamComposeColors.themeBlue.copy(alpha = 0.08f),
                        shape = RoundedCornerShape(10.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(id = R.drawable.cam_icon),
                    contentDescription = null,
                    modifier = Modifier.size(28.dp)
                )
            }
            // weight(1f) gives the text column all the width left between the 44 dp icon box and
            // the 18 dp chevron. Long ids or labels are cut to one line with an ellipsis rather
            // than pushing the chevron off the row.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 14.dp),
                verticalArrangement = Arrangement.Center
            ) {
                Text(
                    text = item.deviceId,
                    color = LookCamComposeColors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 17.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // isAdded selects between the two status strings, marking a device that is already
                // added versus one that is new.
                Text(
                    text = stringResource(
                        if (item.isAdded) R.string.device_add_lan_exist else R.string.device_add_lan_new
                    ),
                    modifier = Modifier.padding(top = 4.dp),
                    color = LookCamComposeColors.themeBlue,
                    fontSize = 13.sp,
                    lineHeight = 15.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            Icon(
                painter = painterResource(id = R.drawable.ic_right),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = LookCamComposeColors.textSecondary.copy(alpha = 0.6f)
            )
        }
    }
}

/**
 * Kept internal rather than private, so the same loading visual can be reused elsewhere in the
 * module; it delegates to RefreshLoadingState.
 */
@Composable
internal fun AddDeviceLanLoading() {
    RefreshLoadingState()
}

@Composable
private fun AddDeviceLanError(onRetryClick: () -> Unit) {
    // The message comes from the base module's resources, and retry is wired by the caller to
    // onRefresh.
    RefreshErrorState(
        message = stringResource(com.pelvivio.look_cam.base.R.string.base_error_load_failed),
        onRetryClick = onRetryClick,
        contentPadding = PaddingValues(horizontal = 32.dp)
    )
}

@Composable
private fun AddDeviceLanEmpty(modifier: Modifier = Modifier) {
    // Uses the screen background colour so the placeholder blends with the surrounding column
    // instead of showing as a separate panel.
    RefreshStateBody(
        modifier = modifier,
        containerColor = LookCamComposeColors.background,
        contentPadding = PaddingValues(horizontal = 32.dp)
    ) {
    }
}

@Preview(name = "Add Device Lan")
@Composable
private fun AddDeviceLanScreenPreview() {
    LookCamComposeTheme(darkTheme = false) {
        // Both preview items use isAdded values that differ, so the two status labels can be
        // compared side by side. All other state fields keep their defaults.
        AddDeviceLanScreen(
            state = AddDeviceLanUiState(
                items = listOf(
                    AddDeviceLanItemUi(deviceId = "CAM000001", isAdded = false),
                    AddDeviceLanItemUi(deviceId = "CAM000002", isAdded = true)
                )
            ),
            onNavigateUp = {},
            onRefresh = {},
            onDeviceClick = {}
        )
    }
}

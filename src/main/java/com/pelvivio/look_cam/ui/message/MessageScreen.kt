/*
 * Renders the message screen as a stateless Compose tree driven by a MessageUiState and
 * caller-supplied callbacks. MessageScreen derives empty, loading and error flags from the state
 * and draws a top bar and a device filter bar. It then passes a loading or error overlay to
 * RefreshOverlayContainer, with either an empty panel or the message list as content. MessageList
 * watches the scroll position and asks the caller for the next page once the last visible row
 * comes within LOAD_MORE_THRESHOLD of the end, without asking twice for the same list size. Helper
 * functions build the filter label and each card's detail line from device ids and aliases.
 */
package com.pelvivio.look_cam.ui.message

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import com.pelvivio.look_cam.ui.common.RefreshStateIllustration
import com.pelvivio.look_cam.ui.common.RefreshStatePanel
import com.pelvivio.look_cam.ui.compose.component.LookCamInfoIconTile
import com.pelvivio.look_cam.ui.compose.component.LookCamInteractiveCard
import com.pelvivio.look_cam.ui.compose.component.LookCamSettingsSectionCard
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.text.asStringResource
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme
import com.pelvivio.look_cam.ui.widget.formatDeviceDisplayName

/**
 * MessageScreen - 消息屏幕
 * 
 * Jetpack Compose实现
 */

private const val LOAD_MORE_THRESHOLD = 3

/**
 * Entry point of the screen; it holds no state of its own, so every change must arrive through a
 * new state and every user action leaves through a callback.
 */
@Composable
fun MessageScreen(
    state: MessageUiState,
    onFilterClick: () -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onMessageClick: (MessageItemUi) -> Unit,
    onMessageLongClick: (MessageItemUi) -> Unit,
    onRetryClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // 空状态显示
    val noDevices = state.deviceOptions.isEmpty()
    // Both branches require not loading, not refreshing and no error; when deviceOptions is empty
    // the messages list is not checked at all, so the no-device panel is chosen even if messages
    // exist.
    val showEmpty = (noDevices && !state.isLoading && !state.isRefreshing && !state.isError) ||
        (!noDevices && !state.isLoading && !state.isRefreshing && !state.isError && state.messages.isEmpty())
    
    // 加载指示器（首次加载时显示）
    val showLoadingIndicator = !state.isError && (state.isLoading || (state.isRefreshing && state.messages.isEmpty()))
    
    // 错误状态
    val showErrorState = state.isError
    
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 工具栏
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The navigation icon is hidden and onNavigateUp does nothing; titleContent draws the
            // title in theme blue and bold, truncated to one line.
            LookCamTopBar(
                title = state.title.asStringResource(),
                onNavigateUp = {},
                showNavigationIcon = false,
                titleContent = {
                    Text(
                        text = state.title.asStringResource(),
                        color = LookCamComposeColors.themeBlue,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            )
        }
        
        // 设备过滤栏
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(LookCamComposeColors.surface)
                .padding(horizontal = 16.dp, vertical = 4.dp)
        ) {
            // The bar stays clickable even with no devices; only the hint text changes, from the
            // select-device prompt to the no-device text.
            MessageDeviceFilterBar(
                selectedLabel = selectedDeviceLabel(state),
                unselectedHint = if (!noDevices) {
                    stringResource(R.string.media_filter_select_device)
                } else {
                    stringResource(R.string.global_no_device)
                },
                enabled = true,
                onClick = onFilterClick,
                modifier = Modifier.fillMaxWidth()
            )
        }
        
        // 内容区域
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(LookCamComposeColors.background)
        ) {
            // The loading overlay is built only on a first load, or on a refresh while the list is
            // still empty; a refresh over existing messages passes just isRefreshing, so the list
            // stays visible. Because showLoadingIndicator also requires !isError, an error never
            // shows together with the loading overlay.
            RefreshOverlayContainer(
                isRefreshing = state.isRefreshing,
                onRefresh = onRefresh,
                loadingOverlay = if (showLoadingIndicator) {
                    { MessageLoading() }
                } else {
                    null
                },
                errorOverlay = if (showErrorState) {
                    {
                        // A null errorMessage becomes an empty string, which MessageError then
                        // replaces with the generic load-failed text; the network illustration is
                        // always turned off here.
                        MessageError(
                            message = state.errorMessage?.asStringResource().orEmpty(),
                            onRetryClick = onRetryClick,
                            allowNetworkIllustration = false
                        )
                    }
                } else {
                    null
                }
            ) {
                // showEmpty is false while loading or on error, so in those cases MessageList is
                // still composed under the overlay.
                if (showEmpty) {
                    MessageEmpty(noDevice = noDevices)
                } else {
                    MessageList(state, onLoadMore, onMessageClick, onMessageLongClick)
                }
            }
        }
    }
}
/**
 * Filter row showing the chosen device label or a hint; both the whole row and the trailing icon
 * button call the same onClick.
 */
@Composable
private fun MessageDeviceFilterBar(
    selectedLabel: String?,
    unselectedHint: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Null, empty and whitespace-only labels all count as no selection.
    val hasSelection = !selectedLabel.isNullOrBlank()
    LookCamSettingsSectionCard(
        modifier = modifier.height(50.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .clickable(enabled = enabled, onClick = onClick)
                .padding(
                    start = 16.dp,
                    end = 5.dp
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A selected label is shown bold in theme blue; otherwise the hint is shown in normal
            // weight in the secondary text colour, so a label of "  " shows the hint.
            Text(
                text = (if (hasSelection) selectedLabel else null) ?: unselectedHint,
                modifier = Modifier.weight(1f),
                color = if (hasSelection) LookCamComposeColors.themeBlue else LookCamComposeColors.textSecondary,
                fontSize = 14.sp,
                fontWeight = if (hasSelection) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Uses a 40dp touch target, and the tint fades to 45% alpha when enabled is false.
            IconButton(
                onClick = onClick,
                modifier = Modifier.size(40.dp),
                enabled = enabled,
                colors = IconButtonDefaults.iconButtonColors(
                    contentColor = LookCamComposeColors.themeBlue,
                    disabledContentColor = LookCamComposeColors.themeBlue.copy(alpha = 0.45f)
                )
            ) {
            }
        }
    }
}

/**
 * Lazy list of message cards that also drives paging, with an extra loading row while a next page
 * is being fetched.
 */
@Composable
private fun MessageList(
    state: MessageUiState,
    onLoadMore: () -> Unit,
    onMessageClick: (MessageItemUi) -> Unit,
    onMessageLongClick: (MessageItemUi) -> Unit
) {
    val listState = rememberLazyListState()
    // Holds the message count at the last onLoadMore call; -1 means no request since the list last
    // left the end zone.
    val lastLoadMoreItemCount = remember { mutableIntStateOf(-1) }
    // derivedStateOf makes readers react only when the boolean flips, not on every scroll frame
    // that changes layoutInfo.
    val shouldLoadMore by remember {
        derivedStateOf {
            val layoutInfo = listState.layoutInfo
            val totalItems = layoutInfo.totalItemsCount
            val lastVisibleItem = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            // With 20 rows and a threshold of 3, this becomes true once index 17, 18 or 19 is
            // visible; totalItemsCount includes the loading_more row while it is shown.
            totalItems > 0 && lastVisibleItem >= totalItems - LOAD_MORE_THRESHOLD
        }
    }
    
    // The effect restarts when any key changes, so a page that arrives while the user is still
    // near the end triggers a new check at the larger size.
    LaunchedEffect(
        shouldLoadMore,
        state.messages.size,
        state.canLoadMore,
        state.isLoadingMore,
        state.isRefreshing
    ) {
        // Leaving the end zone clears the guard, so scrolling back down may request again even if
        // the size has not changed.
        if (!shouldLoadMore) {
            lastLoadMoreItemCount.intValue = -1
            return@LaunchedEffect
        }
        if (!state.canLoadMore || state.isLoadingMore || state.isRefreshing) return@LaunchedEffect
        val currentSize = state.messages.size
        // Stops repeat calls at one size: if a load ends with the list still at 20 items, nothing
        // more is requested until the user scrolls away and returns.
        if (lastLoadMoreItemCount.intValue == currentSize) return@LaunchedEffect
        // The size is recorded before the callback runs, so a restart caused by isLoadingMore
        // changing cannot call onLoadMore a second time for this size.
        lastLoadMoreItemCount.intValue = currentSize
        onLoadMore()
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        val messages = state.messages
        // Rows are keyed by item.id, so ids must be unique within the list; LazyColumn rejects
        // duplicate keys.
        items(
            messages,
            key = { item -> item.id },
            contentType = { "message_item" }
        ) { item ->
            MessageItemCard(
                item = item,
                onMessageClick = onMessageClick,
                onMessageLongClick = onMessageLongClick
            )
        }
        // The loading row is appended after the messages and has its own fixed key, so it cannot
        // collide with a message id.
        if (state.isLoadingMore) {
            item(key = "loading_more", contentType = "loading_more") {
                MessageLoading()
            }
        }
    }
}
/**
 * One message row; tap and long press both pass the same item back to the caller.
 */
@Composable
fun MessageItemCard(
    item: MessageItemUi,
    onMessageClick: (MessageItemUi) -> Unit,
    onMessageLongClick: (MessageItemUi) -> Unit,
    modifier: Modifier = Modifier
) {
    LookCamInteractiveCard(
        onClick = { onMessageClick(item) },
        onLongClick = { onMessageLongClick(item) },
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        containerColor = LookCamComposeColors.surfaceContainer,
        border = BorderStroke(1.dp, LookCamComposeColors.divider),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.5.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 76.dp)
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The same alarm icon is shown for every message, whatever its type.
            LookCamInfoIconTile(
                iconRes = R.mipmap.alarm_icon
            )
            
            // Center content
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 14.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                // datetime is shown exactly as stored, with no formatting here.
                Text(
                    text = item.datetime,
                    color = LookCamComposeColors.textSecondary,
                    fontSize = 12.sp,
                    lineHeight = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Device and type line, limited to two lines and ellipsized.
                Text(
                    text = formatDetail(item),
                    modifier = Modifier.padding(top = 4.dp),
                    color = LookCamComposeColors.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 18.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            
            // Right arrow icon
            Icon(
                painter = painterResource(R.drawable.ic_right),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = LookCamComposeColors.textSecondary.copy(alpha = 0.6f)
            )
        }
    }
}
/**
 * noDevice picks the title, the message and the illustration together, so the three always match.
 */
@Composable
private fun MessageEmpty(
    noDevice: Boolean
) {
    RefreshStatePanel(
        title = stringResource(
            if (noDevice) R.string.global_no_device
            else R.string.global_no_message
        ),
        message = stringResource(
            if (noDevice) R.string.state_no_device_message
            else R.string.state_no_message_message
        ),
        illustrationType = if (noDevice) {
            RefreshStateIllustration.DeviceEmpty
        } else {
            RefreshStateIllustration.MessageEmpty
        }
    ) {
    }
}

/**
 * Shared by the full-screen loading overlay and the loading-more row at the end of the list.
 */
@Composable
internal fun MessageLoading() {
    RefreshLoadingState()
}

@Composable
private fun MessageError(
    message: String,
    onRetryClick: () -> Unit,
    allowNetworkIllustration: Boolean
) {
    // Blank or whitespace-only messages fall back to the load-failed string from the base module's
    // resources.
    val resolvedError = message.ifBlank { stringResource(com.pelvivio.look_cam.base.R.string.base_error_load_failed) }
    RefreshErrorState(
        message = resolvedError,
        onRetryClick = onRetryClick,
        allowNetworkIllustration = allowNetworkIllustration
    )
}

/**
 * Returns null when no device is selected, which makes the filter bar show its hint instead.
 */
internal fun selectedDeviceLabel(state: MessageUiState): String? {
    // The id is trimmed before it is compared; for example, " cam01 " matches an option whose
    // deviceId is exactly "cam01".
    val deviceId = state.selectedDeviceId?.trim().orEmpty()
    if (deviceId.isBlank()) {
        return null
    }
    // The option's deviceId is compared untrimmed; when no option matches, an empty alias is
    // passed on together with the id.
    val alias = state.deviceOptions.firstOrNull { it.deviceId == deviceId }?.alias?.trim()
    return formatDeviceDisplayName(alias.orEmpty(), deviceId)
}

/**
 * Prefers the alias and falls back to the raw deviceId; for example, alias "" with deviceId "A1"
 * and type text "Motion" gives "A1  Motion", with two spaces between the parts.
 */
@Composable
private fun formatDetail(item: MessageItemUi): String {
    val deviceLabel = item.deviceAlias.takeIf { it.isNotBlank() } ?: item.deviceId
    val typeText = item.typeLabel.asStringResource()
    return "$deviceLabel  $typeText"
}

@Preview(showBackground = true)
@Composable
private fun MessageScreenPreview() {
    LookCamComposeTheme {
    }
}

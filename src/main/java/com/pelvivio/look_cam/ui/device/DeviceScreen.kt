/*
 * Renders the device list page in Compose: a top bar, then a refreshable area that shows a loading
 * overlay, an error overlay, an empty panel or the device list, based on the flags in
 * DeviceUiState. A native ad container sits pinned over the bottom of that area. Each row loads
 * its thumbnail on the IO dispatcher through one top-level LRU cache keyed by device id, path and
 * version, decoding a downsampled RGB_565 bitmap. User actions, the visible index range and the ad
 * container's lifecycle all leave the screen through callbacks, and no state is kept here beyond
 * list scroll state and thumbnail bitmaps.
 */
package com.pelvivio.look_cam.ui.device

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.R as BaseR
import com.pelvivio.look_cam.repository.device.DeviceStatus
import com.pelvivio.look_cam.ui.common.RefreshErrorState
import com.pelvivio.look_cam.ui.common.RefreshLoadingState
import com.pelvivio.look_cam.ui.common.RefreshOverlayContainer
import com.pelvivio.look_cam.ui.common.RefreshStateIllustration
import com.pelvivio.look_cam.ui.common.RefreshStatePanel
import com.pelvivio.look_cam.ui.compose.component.LookCamInteractiveCard
import com.pelvivio.look_cam.ui.compose.component.LookCamTextBadge
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.interop.LegacyViewLifecycleEffect
import com.pelvivio.look_cam.ui.compose.text.asStringResource
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds no screen state of its own: every decision comes from state, and every event goes out
 * through a callback. Pull-to-refresh is ignored while deviceInteractionEnabled is false, but
 * onRetryClick and onAddDeviceClick are not gated by that flag.
 */
@Composable
fun DeviceScreen(
    state: DeviceUiState,
    deviceInteractionEnabled: Boolean,
    onNavigateMultiPreview: () -> Unit,
    onAddDeviceClick: () -> Unit,
    onRefresh: () -> Unit,
    onVisibleRangeChanged: (firstVisibleIndex: Int, lastVisibleIndex: Int) -> Unit,
    onDeviceClick: (DeviceRowUi) -> Unit,
    onActionsClick: (DeviceRowUi) -> Unit,
    onCloudClick: (DeviceRowUi) -> Unit,
    onTimeFlagClick: (DeviceRowUi) -> Unit,
    onRetryClick: () -> Unit,
    onFeedAdBind: (ViewGroup) -> Unit,
    onFeedAdResume: () -> Unit,
    onFeedAdPause: () -> Unit,
    onFeedAdDispose: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background)
    ) {
        // The same title resource feeds both the title parameter and the custom titleContent, so
        // the two always agree.
        LookCamTopBar(
            title = state.title.asStringResource(),
            onNavigateUp = onNavigateMultiPreview,
            navigationIconRes = R.drawable.ic_toolbar_multi_device,
            navigationContentDescription = stringResource(R.string.media_filter_select_device),
            navigationIconColor = LookCamComposeColors.themeBlue,
            titleContent = {
                Text(
                    text = state.title.asStringResource(),
                    color = LookCamComposeColors.themeBlue,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            },
            actions = {
                IconButton(
                    onClick = onAddDeviceClick,
                    modifier = Modifier.size(48.dp)
                ) {
                    Text(
                        text = "+",
                        color = LookCamComposeColors.textSecondary,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Normal,
                        lineHeight = 27.sp
                    )
                }
            }
        )

        // weight(1f) gives this Box all the height left under the top bar, and it hosts both the
        // refresh area and the ad overlay.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(LookCamComposeColors.background),
            contentAlignment = Alignment.TopStart
        ) {
            // The loading overlay appears only when there is no error and either isLoading is set,
            // or a refresh is running with an empty list. For example, isRefreshing=true with
            // three devices gives no overlay, so the rows stay visible. The same flag with zero
            // devices shows DeviceLoading. An error suppresses the loading overlay. A null
            // errorMessage falls back to the base load-failed string.
            RefreshOverlayContainer(
                isRefreshing = state.isRefreshing,
                onRefresh = { if (deviceInteractionEnabled) onRefresh() },
                loadingOverlay = if ((!state.isLoading && (!state.isRefreshing || state.devices.isNotEmpty())) || state.isError) {
                    null
                } else {
                    { DeviceLoading() }
                },
                errorOverlay = if (state.isError) {
                    { DeviceError(state.errorMessage?.asStringResource() ?: stringResource(BaseR.string.base_error_load_failed), onRetryClick) }
                } else {
                    null
                }
            ) {
                // The empty panel needs all three flags off and no devices. In every other case
                // the list is composed, even while loading or in error, and any overlay is drawn
                // above it.
                if (!state.isLoading && !state.isRefreshing && !state.isError && state.devices.isEmpty()) {
                    DeviceEmpty(onAddDeviceClick)
                } else {
                    DeviceList(
                        list = state.devices,
                        deviceInteractionEnabled = deviceInteractionEnabled,
                        onVisibleRangeChanged = onVisibleRangeChanged,
                        onDeviceClick = onDeviceClick,
                        onActionsClick = onActionsClick,
                        onCloudClick = onCloudClick,
                        onTimeFlagClick = onTimeFlagClick
                    )
                }
            }
            // Composed after the refresh container in the same Box, so it draws over the bottom of
            // the list.
            DeviceFeedAdContainer(
                onFeedAdBind = onFeedAdBind,
                onFeedAdResume = onFeedAdResume,
                onFeedAdPause = onFeedAdPause,
                onFeedAdDispose = onFeedAdDispose,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
            )
        }
    }
}

/**
 * Reports the visible index range upward and renders one DeviceCard per row.
 */
@Composable
private fun DeviceList(
    list: List<DeviceRowUi>,
    deviceInteractionEnabled: Boolean,
    onVisibleRangeChanged: (firstVisibleIndex: Int, lastVisibleIndex: Int) -> Unit,
    onDeviceClick: (DeviceRowUi) -> Unit,
    onActionsClick: (DeviceRowUi) -> Unit,
    onCloudClick: (DeviceRowUi) -> Unit,
    onTimeFlagClick: (DeviceRowUi) -> Unit
) {
    val listState = rememberLazyListState()

    // Keying on list restarts collection whenever a new list instance arrives, so the current
    // range is reported again after a data update. snapshotFlow itself emits only when the pair
    // changes, so plain scrolling inside the same range sends nothing.
    LaunchedEffect(listState, list) {
        snapshotFlow {
            val visibleItems = listState.layoutInfo.visibleItemsInfo
            // Nothing laid out (for example an empty list) is reported as -1 to -1.
            if (visibleItems.isEmpty()) {
                -1 to -1
            } else {
                visibleItems.first().index to visibleItems.last().index
            }
        }.collect { (firstVisibleIndex, lastVisibleIndex) ->
            onVisibleRangeChanged(firstVisibleIndex, lastVisibleIndex)
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(12.dp)
    ) {
        // deviceId is the item key, so it must be unique within the list: LazyColumn throws on a
        // duplicate key. A stable key also keeps each card's remembered thumbnail state with its
        // device when rows move.
        items(
            count = list.size,
            key = { index -> list[index].deviceId }
        ) { index ->
            DeviceCard(
                item = list[index],
                enabled = deviceInteractionEnabled,
                onDeviceClick = onDeviceClick,
                onActionsClick = onActionsClick,
                onCloudClick = onCloudClick,
                onTimeFlagClick = onTimeFlagClick
            )
        }
    }
}

/**
 * Public row used by this list. A long press falls back to onActionsClick unless onItemLongClick
 * is given. enabled switches off the card and all of its icon buttons together.
 */
@Composable
fun DeviceCard(
    item: DeviceRowUi,
    enabled: Boolean,
    onDeviceClick: (DeviceRowUi) -> Unit,
    onActionsClick: (DeviceRowUi) -> Unit,
    onCloudClick: (DeviceRowUi) -> Unit,
    onTimeFlagClick: (DeviceRowUi) -> Unit,
    modifier: Modifier = Modifier,
    onItemLongClick: (DeviceRowUi) -> Unit = onActionsClick
) {
    val cardShape = RoundedCornerShape(12.dp)
    val cardElevation = CardDefaults.elevatedCardElevation(defaultElevation = 2.dp, pressedElevation = 4.dp)
    LookCamInteractiveCard(
        onClick = { onDeviceClick(item) },
        onLongClick = { onItemLongClick(item) },
        shape = cardShape,
        containerColor = LookCamComposeColors.surfaceContainer,
        elevation = cardElevation,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 76.dp)
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            DeviceThumbnail(item)
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 10.dp, end = 4.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically)
            ) {
                Text(
                    text = item.alias,
                    color = LookCamComposeColors.textPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 13.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = item.deviceId,
                    color = LookCamComposeColors.textSecondary,
                    fontSize = 11.sp,
                    lineHeight = 13.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // The text and color resources are resolved here, so the row below receives plain
                // String and Color values.
                DeviceConnectivityRow(
                    isFourGDevice = item.isFourGDevice,
                    statusText = item.statusText.asStringResource(),
                    statusColor = colorResource(item.statusColorRes),
                    phase = item.statusPhase
                )
            }
            // The time-flag button appears only for online devices that support it. A timeStatus
            // of exactly 1 picks the devlist_setting_time_s icon, and any other value picks
            // devlist_setting_time.
            if (item.resolvedStatus == DeviceStatus.Online && item.supportsTimeFlag) {
                DeviceIconAction(
                    iconRes = if (item.timeStatus == 1) R.mipmap.devlist_setting_time_s else R.mipmap.devlist_setting_time,
                    contentDescription = stringResource(R.string.device_action_time_flag),
                    enabled = enabled,
                    onClick = { onTimeFlagClick(item) }
                )
            }
            // The cloud and settings buttons always appear, whatever the device status.
            DeviceIconAction(
                iconRes = R.mipmap.icon_yun2,
                contentDescription = stringResource(R.string.cloud_manage_playback),
                enabled = enabled,
                onClick = { onCloudClick(item) }
            )
            DeviceIconAction(
                iconRes = R.mipmap.settings_icon,
                contentDescription = stringResource(R.string.device_settings),
                enabled = enabled,
                onClick = { onActionsClick(item) }
            )
        }
    }
}

/**
 * One line of network badge, dot separator, optional spinner and status text. Only the text takes
 * weight(1f), so a long status is ellipsized instead of pushing the badge out.
 */
@Composable
private fun DeviceConnectivityRow(
    isFourGDevice: Boolean,
    statusText: String,
    statusColor: Color,
    phase: DeviceRowStatusPhase,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Any device that is not flagged 4G gets the Wi-Fi label. There is no third case.
        LookCamTextBadge(
            text = if (isFourGDevice) {
                stringResource(R.string.device_network_type_4g)
            } else {
                stringResource(R.string.device_network_type_wifi)
            },
            contentColor = LookCamComposeColors.themeBlue,
            containerColor = LookCamComposeColors.themeBlue.copy(alpha = 0.10f),
            shape = RoundedCornerShape(999.dp),
            horizontalPadding = 8.dp,
            verticalPadding = 3.dp,
            fontSize = 10.sp,
            lineHeight = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(modifier = Modifier.width(8.dp))
        Box(
            modifier = Modifier
                .size(3.dp)
                .clip(CircleShape)
                .background(LookCamComposeColors.textSecondary.copy(alpha = 0.28f))
        )
        Spacer(modifier = Modifier.width(8.dp))
        // Every phase except Idle shows the spinner, along with 4 dp of extra spacing before the
        // text.
        if (phase != DeviceRowStatusPhase.Idle) {
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                strokeWidth = 2.dp,
                color = LookCamComposeColors.themeBlue
            )
            Spacer(modifier = Modifier.width(4.dp))
        }
        Text(
            text = statusText,
            color = statusColor,
            fontSize = 12.sp,
            lineHeight = 14.sp,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Shows icon_default until a bitmap arrives, and also when the path is blank, the file is missing
 * or decoding fails.
 */
@Composable
private fun DeviceThumbnail(item: DeviceRowUi) {
    val thumbnailBitmap by rememberDeviceThumbnailBitmap(item)
    val borderColor = Color(0xFFF0F0F0)
    val modifier = Modifier
        .size(90.dp, 60.dp)
        .clip(RoundedCornerShape(6.dp))
        .border(0.5.dp, borderColor, RoundedCornerShape(6.dp))

    // checkNotNull is needed because a delegated property cannot be smart-cast after the null
    // check.
    if (thumbnailBitmap != null) {
        Image(
            bitmap = checkNotNull(thumbnailBitmap).asImageBitmap(),
            contentDescription = stringResource(R.string.tabbar_device),
            modifier = modifier,
            contentScale = ContentScale.Crop
        )
    } else {
        Image(
            painter = painterResource(R.drawable.icon_default),
            contentDescription = stringResource(R.string.tabbar_device),
            modifier = modifier,
            contentScale = ContentScale.Crop
        )
    }
}

/**
 * produceState restarts its block when the device id, path or version changes. The holding state
 * is remembered without keys, so the old bitmap stays shown until the new run assigns a value.
 * Every branch below assigns value, so a stale image is cleared even when the new path is missing.
 */
@Composable
private fun rememberDeviceThumbnailBitmap(item: DeviceRowUi): State<Bitmap?> =
    produceState(
        initialValue = null as Bitmap?,
        item.deviceId,
        item.thumbnailPath,
        item.thumbnailVersion
    ) {
        // A null path and a path of only whitespace both end as a blank string and yield no
        // bitmap.
        val path = item.thumbnailPath?.trim().orEmpty()
        if (path.isBlank()) {
            value = null
            return@produceState
        }
        val file = File(path)
        if (!file.exists()) {
            value = null
            return@produceState
        }
        // Including thumbnailVersion means a new image written to the same path gets a new key
        // once the version changes. The old entry is never reused and is left for LRU eviction.
        val cacheKey = "${item.deviceId}|$path|${item.thumbnailVersion}"
        val cached = bitmapCache.get(cacheKey)
        if (cached != null) {
            value = cached
            return@produceState
        }
        // Decoding runs on the IO dispatcher. The 108x72 request is only a floor for downsampling,
        // so the result is usually larger (see calculateInSampleSize).
        val bitmap = withContext(Dispatchers.IO) {
            decodeSampledBitmapFromFile(path, reqWidth = 108, reqHeight = 72)
        }
        // A failed decode is not cached, so the next key change tries the file again.
        if (bitmap != null) {
            bitmapCache.put(cacheKey, bitmap)
        }
        value = bitmap
    }

@Composable
private fun DeviceIconAction(
    @DrawableRes iconRes: Int,
    contentDescription: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.size(36.dp),
        colors = IconButtonDefaults.iconButtonColors(contentColor = LookCamComposeColors.textSecondary)
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = contentDescription,
            modifier = Modifier.size(22.dp),
            tint = LookCamComposeColors.textSecondary
        )
    }
}

/**
 * Hosts a FrameLayout that starts GONE. It becomes visible only if the code behind onFeedAdBind
 * changes it. onFeedAdDispose is wired to both the view's release and the lifecycle effect's
 * disposal, so it can be called twice for one container.
 */
@Composable
private fun DeviceFeedAdContainer(
    onFeedAdBind: (ViewGroup) -> Unit,
    onFeedAdResume: () -> Unit,
    onFeedAdPause: () -> Unit,
    onFeedAdDispose: () -> Unit,
    modifier: Modifier = Modifier
) {
    AndroidView(
        factory = { context ->
            FrameLayout(context).apply {
                // Hidden before binding, so an empty container takes no space in the layout.
                visibility = View.GONE
                onFeedAdBind(this)
            }
        },
        modifier = modifier,
        onRelease = { container ->
            container.removeAllViews()
            onFeedAdDispose()
        }
    )
    // Only the ON_RESUME and ON_PAUSE events are forwarded. All other lifecycle events are
    // ignored.
    LegacyViewLifecycleEffect(
        onEvent = { event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> onFeedAdResume()
                Lifecycle.Event.ON_PAUSE -> onFeedAdPause()
                else -> Unit
            }
        },
        onDispose = onFeedAdDispose
    )
}

/**
 * Uses an empty-state panel whose action invokes the same callback as the top bar's add button.
 */
@Composable
private fun DeviceEmpty(
    onAddDeviceClick: () -> Unit
) {
    RefreshStatePanel(
        title = stringResource(R.string.global_no_device),
        message = stringResource(R.string.device_empty_tip),
        contentPadding = PaddingValues(horizontal = 32.dp),
        actionLabel = stringResource(R.string.device_add),
        onAction = onAddDeviceClick,
        illustrationType = RefreshStateIllustration.DeviceEmpty
    ) {
        Text(text = "+")
    }
}

@Composable
internal fun DeviceLoading() {
    RefreshLoadingState()
}

/**
 * A blank message falls back to the base load-failed string, which covers an errorMessage that
 * resolves to an empty string.
 */
@Composable
private fun DeviceError(
    message: String,
    onRetryClick: () -> Unit
) {
    RefreshErrorState(
        message = message.ifBlank { stringResource(BaseR.string.base_error_load_failed) },
        onRetryClick = onRetryClick,
        contentPadding = PaddingValues(horizontal = 32.dp)
    )
}

/**
 * Process-wide cache shared by every thumbnail. sizeOf counts kibibytes, so the 8192 budget is
 * about 8 MiB. The 1 KiB floor stops tiny bitmaps from counting as zero. Example: a 240x135
 * RGB_565 bitmap is 64800 bytes, counted as 63, so about 130 such thumbnails fit.
 */
private val bitmapCache = object : LruCache<String, Bitmap>(8192) {
    override fun sizeOf(key: String, value: Bitmap): Int = maxOf(1, value.byteCount / 1024)
}

/**
 * Decodes in two passes. The first pass reads only the bounds, and null is returned if the file
 * cannot be parsed. The second pass decodes with the chosen sample size. RGB_565 uses 2 bytes per
 * pixel instead of 4 and drops alpha. A null from the second decode is passed through to the
 * caller.
 */
internal fun decodeSampledBitmapFromFile(path: String, reqWidth: Int, reqHeight: Int): Bitmap? {
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, options)
    if (options.outWidth <= 0 || options.outHeight <= 0) return null
    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
    options.inJustDecodeBounds = false
    options.inPreferredConfig = Bitmap.Config.RGB_565
    return BitmapFactory.decodeFile(path, options)
}

/**
 * Picks the largest power of two that keeps both half-dimensions at or above the request. Example:
 * 1920x1080 with a 108x72 request gives halves 960x540, and the loop doubles through 2 and 4 to 8.
 * At 16 the check 540/16=33 < 72 would fail, so the loop stops at 8, and decoding yields 240x135.
 * An image no larger than the request in both directions keeps 1.
 */
private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
    val (height: Int, width: Int) = options.outHeight to options.outWidth
    var inSampleSize = 1
    if (height > reqHeight || width > reqWidth) {
        val halfHeight = height / 2
        val halfWidth = width / 2
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
            inSampleSize *= 2
        }
    }
    return maxOf(1, inSampleSize)
}

@Preview(name = "设备页面", showBackground = true, widthDp = 360, heightDp = 640)
@Composable
private fun DeviceScreenPreview() {
    LookCamComposeTheme {
    }
}

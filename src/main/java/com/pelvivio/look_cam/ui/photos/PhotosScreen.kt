/*
 * Provides the Compose building blocks of the photos screen, all driven by a PhotosUiState passed
 * in from outside, with user actions returned through callbacks. The top bar and the bottom edit
 * actions both switch on edit mode and the selection count, so one state value keeps them in step.
 * The grid helper lays out a flat list of date headers and media cards, giving each header a full
 * row. PhotosPageIntent turns page load, pull-to-refresh and end-of-list events into PhotosAction
 * values for the store.
 */
package com.pelvivio.look_cam.ui.photos

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.component.EditAction
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamTextStyles
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * 相册 Store 交互入口，承接页面初始化、下拉刷新和分页通知。
 */
private object PhotosPageIntent {
    /**
     * Each function returns a fixed action object and takes no input, so calling it repeatedly
     * yields the same value.
     */
    fun load(): PhotosAction = PhotosAction.Load
    fun refresh(): PhotosAction = PhotosAction.Refresh
    fun endReached(): PhotosAction = PhotosAction.EndReached
}

/**
 * 构建相册编辑页底部操作项。
 */
@Composable
internal fun buildPhotosEditActions(
    state: PhotosUiState,
    onSelectAllClick: () -> Unit,
    onShareSelectedClick: () -> Unit,
    onSaveSelectedClick: () -> Unit,
    onDeleteSelectedClick: () -> Unit,
): List<EditAction> {
    // The count must be above zero, so an empty album with nothing selected (0 == 0) still shows
    // "select all" and the unchecked icon. With 5 items and 5 selected it is true, and the first
    // action flips to "unselect all" with the checked icon.
    val isAllSelected = state.selectedCount > 0 && state.selectedCount == state.items.size
    // Share, save and delete are enabled only while at least one item is selected. The select-all
    // entry passes no enabled flag, so EditAction's default applies to it. Delete alone is flagged
    // destructive.
    return listOf(
        EditAction(
            id = "select_all",
            iconRes = if (isAllSelected) R.mipmap.check else R.mipmap.uncheck,
            text = stringResource(
                if (isAllSelected) R.string.media_unselect_all else R.string.media_select_all
            ),
            onClick = onSelectAllClick,
        ),
        EditAction(
            id = "share",
            iconRes = R.mipmap.btn_fen_def,
            text = stringResource(R.string.media_share),
            enabled = state.selectedCount > 0,
            onClick = onShareSelectedClick,
        ),
        EditAction(
            id = "save",
            iconRes = R.mipmap.icon_xia_def,
            text = stringResource(R.string.photos_save_to_album),
            enabled = state.selectedCount > 0,
            onClick = onSaveSelectedClick,
        ),
        EditAction(
            id = "delete",
            iconRes = R.mipmap.btn_shan_def,
            text = stringResource(R.string.cloudsd_action_delete),
            enabled = state.selectedCount > 0,
            isDestructive = true,
            onClick = onDeleteSelectedClick,
        ),
    )
}

/**
 * 渲染顶部照片/视频切换和完成按钮。
 */
@Composable
internal fun PhotosTopBar(
    state: PhotosUiState,
    onSwitchViewClick: () -> Unit,
    onModeClick: (AlbumMode) -> Unit,
    onDownloadCenterClick: () -> Unit,
    onDoneClick: () -> Unit,
) {
    // The status-bar height is read on every composition, so the bar follows inset changes such as
    // rotation.
    val topPadding = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // The final bar height is this dimension plus the status-bar inset.
    val barHeight = dimensionResource(R.dimen.top_app_bar_height)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The bar extends under the status bar; content is pushed below it by the top padding.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(barHeight + topPadding)
                .background(LookCamComposeColors.surface)
                .padding(top = topPadding),
        ) {
            // The view-switch button exists only outside edit mode, which leaves the left slot
            // empty while editing.
            if (!state.isEditMode) {
                IconButton(
                    onClick = onSwitchViewClick,
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .size(48.dp),
                    colors = IconButtonDefaults.iconButtonColors(
                        contentColor = LookCamComposeColors.themeBlue,
                    ),
                ) {
                    Icon(
                        painter = painterResource(R.mipmap.ic_photo_list_view),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                    )
                }
            }
            // The tabs stay visible in both modes but are disabled in edit mode, so the album mode
            // cannot change while a selection is active.
            PhotosModeTabs(
                selectedMode = state.mode,
                enabled = !state.isEditMode,
                onModeClick = onModeClick,
                modifier = Modifier.align(Alignment.Center),
            )
            // Exactly one control fills the right slot: Done while editing, the download-center
            // icon otherwise.
            if (state.isEditMode) {
                TextButton(
                    onClick = onDoneClick,
                    modifier = Modifier.align(Alignment.CenterEnd),
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = LookCamComposeColors.themeBlue,
                    ),
                ) {
                    Text(
                        text = stringResource(R.string.global_done),
                        style = LookCamTextStyles.BodySmallRegular,
                    )
                }
            } else {
                IconButton(
                    onClick = onDownloadCenterClick,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .size(48.dp),
                    colors = IconButtonDefaults.iconButtonColors(
                        contentColor = LookCamComposeColors.themeBlue,
                    ),
                ) {
                    Icon(
                        painter = painterResource(R.mipmap.icon_video_has_done),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                    )
                }
            }
        }
        // The 1dp divider sits below the padded box, so it appears under the status-bar area and
        // is never hidden by it.
        HorizontalDivider(thickness = 1.dp, color = LookCamComposeColors.divider)
    }
}

/**
 * Being a LazyGridScope extension, this is called inside a lazy grid's content block and adds
 * entries after whatever the caller has already placed there.
 */
internal fun LazyGridScope.photoDisplayItems(
    items: List<PhotoDisplayItem>,
    onItemClick: (PhotoItemUi) -> Unit,
    onItemLongClick: (PhotoItemUi) -> Unit
) {
    // stableKey lets the grid keep scroll position and item state when the list changes. A lazy
    // grid rejects duplicate keys, so every stableKey must be unique across headers and media. In
    // a 3-column grid a header spans all 3 cells and each media item takes 1. The contentType
    // values let composition slots be reused only between items of the same kind.
    items(
        items = items,
        key = { item -> item.stableKey },
        // Date headers take the full row, media items a single cell
        span = { item -> GridItemSpan(if (item is PhotoDisplayItem.Header) maxLineSpan else 1) },
        contentType = { item ->
            when (item) {
                is PhotoDisplayItem.Header -> "date_header"
                is PhotoDisplayItem.Media -> "media_item"
            }
        }
    ) { item ->
        when (item) {
            is PhotoDisplayItem.Header -> PhotosDateHeader(title = item.title)
            is PhotoDisplayItem.Media -> PhotosMediaCard(
                item = item.item,
                onItemClick = onItemClick,
                onItemLongClick = onItemLongClick
            )
        }
    }
}

/**
 * Renders a single line of bold 14sp text across the full row. The small top and bottom padding
 * separates each date group from the cards above and below it.
 */
@Composable
fun PhotosDateHeader(
    title: String,
    modifier: Modifier = Modifier
) {
    Text(
        text = title,
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = 2.dp),
        color = LookCamComposeColors.textPrimary,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Tap and long press both pass the same PhotoItemUi back, so the caller decides, for example from
 * edit mode, what each gesture does.
 */
@Composable
fun PhotosMediaCard(
    item: PhotoItemUi,
    onItemClick: (PhotoItemUi) -> Unit,
    onItemLongClick: (PhotoItemUi) -> Unit,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = { onItemClick(item) },
                onLongClick = { onItemLongClick(item) }
            ),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = LookCamComposeColors.surface
        ),
        elevation = CardDefaults.elevatedCardElevation(defaultElevation = 1.dp)
    ) {
        // The Card's ColumnScope is passed as scope, so the content function can use column-scoped
        // modifiers inside the card.
        photosMediaCardContent(item = item, scope = this)
    }
}

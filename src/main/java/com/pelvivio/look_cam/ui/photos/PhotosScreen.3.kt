/*
 * Renders the photos screen's device filter bar content and its paginated photo grid. PhotosGrid
 * turns state.items into display items, lays them out three per row, and adds a full-width spinner
 * at the end while more items load. A derived flag reads the lazy grid layout to tell when the
 * last visible item is near the end. An effect then calls onLoadMore at most once per item count,
 * and only while the state allows loading and the screen is neither refreshing nor in edit mode.
 */
package com.pelvivio.look_cam.ui.photos

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

/**
 * How many items from the end loading starts: with 60 items, the request fires once the last
 * visible index reaches 54.
 */
private const val LoadMorePrefetchDistance = 6
private const val TilesPerRow = 3

/**
 * Card content of the device filter bar:
 * - The whole row opens the device picker when [canOpenPicker] is set.
 * - The clear and edit actions are shown only when requested.
 * - The trailing picker action is disabled while edit mode is on.
 */
@Composable
private fun ColumnScope.DeviceFilterBarRow(
    canOpenPicker: Boolean,
    onDeviceFilterClick: () -> Unit,
    deviceName: String?,
    pickDeviceText: String,
    filterActive: Boolean,
    showClearButton: Boolean,
    onClearDeviceFilter: () -> Unit,
    showEditButton: Boolean,
    onToggleEditMode: () -> Unit,
    canToggleEdit: Boolean,
    isEditMode: Boolean,
) {
    Row(
        modifier = Modifier
            .fillMaxSize()
            .clickable(enabled = canOpenPicker, onClick = onDeviceFilterClick)
            .padding(start = 16.dp, end = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 lets the label take all width left over by the icon buttons, so a long device
        // name is cut with an ellipsis on one line. An active filter with a null deviceName also
        // shows pickDeviceText.
        Text(
            modifier = Modifier.weight(1f),
            // Falls back to the picker label when no device filter is active.
            text = (if (filterActive) deviceName else null) ?: pickDeviceText,
            color = if (filterActive) LookCamComposeColors.themeBlue else LookCamComposeColors.textSecondary,
            fontSize = 14.sp,
            fontWeight = if (filterActive) FontWeight.Bold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )

        // Visibility comes only from showClearButton, not from filterActive, so the caller decides
        // both together.
        if (showClearButton) {
            IconButton(
                onClick = onClearDeviceFilter,
                modifier = Modifier.size(36.dp),
                colors = IconButtonDefaults.iconButtonColors(
                    contentColor = LookCamComposeColors.themeBlue
                )
            ) {
                Icon(imageVector = Icons.Filled.Close, contentDescription = null)
            }
        }

        if (showEditButton) {
            // When canToggleEdit is false, the button stays visible but is drawn at 45% alpha.
            IconButton(
                onClick = onToggleEditMode,
                modifier = Modifier.size(40.dp),
                enabled = canToggleEdit,
                colors = IconButtonDefaults.iconButtonColors(
                    contentColor = LookCamComposeColors.themeBlue,
                    disabledContentColor = LookCamComposeColors.themeBlue.copy(alpha = 0.45f)
                )
            ) {
                Icon(imageVector = Icons.Filled.Edit, contentDescription = null)
            }
        }

        // This button runs the same callback as the row and is also off in edit mode, while the
        // row's own click depends only on canOpenPicker.
        IconButton(
            onClick = onDeviceFilterClick,
            modifier = Modifier.size(40.dp),
            enabled = canOpenPicker && !isEditMode,
            colors = IconButtonDefaults.iconButtonColors(
                contentColor = LookCamComposeColors.themeBlue,
                disabledContentColor = LookCamComposeColors.themeBlue.copy(alpha = 0.45f)
            )
        ) {
            Icon(imageVector = Icons.Filled.ArrowDropDown, contentDescription = null)
        }
    }
}

/**
 * Fixed-column photo grid that requests more items when the end of the list comes into view.
 */
@Composable
internal fun PhotosGrid(
    state: PhotosUiState,
    onLoadMore: () -> Unit,
    onItemClick: (PhotoItemUi) -> Unit,
    onItemLongClick: (PhotoItemUi) -> Unit
) {
    val gridState = rememberLazyGridState()
    // Holds items.size at the last request, so the same count never triggers a second load; -1
    // means nothing has been requested since the end came into view.
    var lastLoadMoreItemCount by remember { mutableIntStateOf(-1) }
    // derivedStateOf limits recomposition to changes of this boolean rather than every scroll
    // frame. An empty grid has totalItemsCount 0, so it yields false and no load starts from an
    // empty list.
    val shouldLoadMore by remember {
        derivedStateOf {
            val layoutInfo = gridState.layoutInfo
            val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            layoutInfo.totalItemsCount > 0 &&
                lastVisibleIndex >= layoutInfo.totalItemsCount - LoadMorePrefetchDistance
        }
    }
    // Use the larger of the navigation bar and system gesture bottom insets.
    val navigationBottomInset =
        WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val systemGestureBottomInset =
        WindowInsets.systemGestures.asPaddingValues().calculateBottomPadding()
    // Taking the larger inset keeps the last row above whichever system area is taller.
    val bottomContentInset = maxOf(navigationBottomInset, systemGestureBottomInset)
    // Display items are rebuilt only when the item list changes.
    val displayItems = remember(state.items) {
        buildPhotoDisplayItems(state.items)
    }
    // Restarts whenever any key changes, so when a page arrives and items.size grows while the end
    // is still in view, the next load is checked again without any scrolling.
    LaunchedEffect(
        shouldLoadMore,
        state.items.size,
        state.canLoadMore,
        state.isLoadingMore,
        state.isRefreshing,
        state.isEditMode
    ) {
        when {
            // Reset once the end is out of view so the next approach can request again.
            !shouldLoadMore -> {
                // Reset once the end is out of view so the next approach can request again.
                lastLoadMoreItemCount = -1
            }
            // Example: a request at 30 items sets the marker to 30. If loading finishes with still
            // 30 items, nothing is requested again until the user scrolls away, which resets the
            // marker, and back.
            state.canLoadMore &&
                !state.isLoadingMore &&
                !state.isRefreshing &&
                !state.isEditMode &&
                lastLoadMoreItemCount != state.items.size -> {
                lastLoadMoreItemCount = state.items.size
                onLoadMore()
            }
        }
    }

    // The bottom padding adds the system inset to the base 12dp, so the last row and spinner can
    // scroll clear of the bars.
    val gridContentPadding = PaddingValues(
        start = 12.dp,
        top = 12.dp,
        end = 12.dp,
        bottom = 12.dp + bottomContentInset
    )
    // The content lambda is remembered against its inputs, and since one key is the whole state,
    // any state change builds a new one.
    val gridContent: LazyGridScope.() -> Unit = remember(
        displayItems,
        onItemClick,
        onItemLongClick,
        state
    ) {
        {
            photoDisplayItems(
                displayItems,
                onItemClick,
                onItemLongClick
            )

            // Only render the marker while more items are loading.
            if (state.isLoadingMore) {
                // The fixed key and content type keep the spinner a distinct item. Spanning
                // maxLineSpan puts it on its own full row, and it also counts in totalItemsCount
                // while shown.
                item(
                    key = "loading_more",
                    span = { GridItemSpan(maxLineSpan) },
                    contentType = "loading_more"
                ) {
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator()
                    }
                }
            }
        }
    }

    LazyVerticalGrid(
        columns = GridCells.Fixed(TilesPerRow),
        modifier = Modifier.fillMaxSize(),
        state = gridState,
        contentPadding = gridContentPadding,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        content = gridContent
    )
}

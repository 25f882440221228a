/*
 * Draws a four-slot camera preview screen, either as a 2x2 grid or with the selected slot filling
 * the whole area in exclusive mode. It stacks layers in one box: a host layer that creates one
 * native preview view per occupied slot and reports its creation and release by slot index, then a
 * grid or exclusive overlay with names, speaker and add buttons, then loading or empty hints, with
 * a translucent top bar drawn over everything. The screen keeps no state of its own and forwards
 * every user action as an index-based callback. While `state.isSlotActionRunning` is true, slot
 * gestures, empty-slot clicks, add buttons and the more button are disabled, but speaker buttons
 * stay active.
 */
package com.pelvivio.look_cam.ui.device.multi

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.interop.bindSingleAndDoubleTapGestures
import com.pelvivio.look_cam.ui.compose.text.asStringResource
import com.pelvivio.look_cam.ui.compose.text.asStringResourceOrEmpty
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

/**
 * Entry composable for the screen; the caller owns all state and handles every callback, and the
 * four slot positions are fixed as indices 0 to 3 in reading order.
 */
@Composable
fun MultiPreviewScreen(
    state: MultiPreviewUiState,
    listeningIndex: Int?,
    isExclusive: Boolean,
    immersiveFullscreen: Boolean,
    showPreviewHost: Boolean,
    onNavigateUp: () -> Unit,
    onMoreClick: () -> Unit,
    onPreviewCreated: (Int, DisplayManagerView) -> Unit,
    onPreviewReleased: (Int, DisplayManagerView) -> Unit,
    onOccupiedSlotClick: (Int) -> Unit,
    onEmptySlotClick: (Int) -> Unit,
    onSlotDoubleTap: (Int) -> Unit,
    onSlotLongPress: (Int) -> Unit,
    onAddSlotClick: (Int) -> Unit,
    onSpeakerClick: (Int) -> Unit,
    onExclusiveDoubleTap: () -> Unit,
    onExclusiveLongPress: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Bottom padding uses whichever of the navigation bar and system gesture insets is larger,
    // e.g. 24dp and 32dp give 32dp, so the lower previews stay clear of both.
    val systemGesturesBottom =
        WindowInsets.systemGestures.asPaddingValues().calculateBottomPadding()
    val navigationBarsBottom =
        WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val markerBottom = maxOf(navigationBarsBottom, systemGesturesBottom)
    // Read once and used twice: as part of the top padding in normal mode and to decide whether
    // the top bar is shown in immersive mode.
    val statusBarTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val topAppBarHeight =
        dimensionResource(com.pelvivio.look_cam.R.dimen.top_app_bar_height)
    // In immersive mode the top bar is hidden only while there is no status bar inset.
    val showTopBar = !(immersiveFullscreen && statusBarTop <= 0.dp)
    // Clamped so the exclusive overlay always gets a valid position, e.g. -1 becomes 0 and 7
    // becomes 3; the grid's selection border uses the raw value instead and draws nothing when it
    // is out of range.
    val selectedIndex = state.selectedIndex.coerceIn(0, 3)

    Box(
        modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // Outside immersive mode the content starts below the status bar plus the top bar height,
        // so previews are not covered; in immersive mode it fills the screen and a shown top bar
        // draws over the previews.
        Box(
            Modifier
                .fillMaxSize()
                .then(
                    if (!immersiveFullscreen) {
                        Modifier.padding(
                            top = topAppBarHeight + statusBarTop,
                            bottom = markerBottom,
                        )
                    } else {
                        Modifier
                    },
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // Drawn first, so the overlays, which carry zIndex 2, stay above every native preview
            // view, including the exclusive one at zIndex 1.
            MultiPreviewHostLayer(
                state = state,
                isExclusive = isExclusive,
                showPreviewHost = showPreviewHost,
                slotInteractionsEnabled = !state.isSlotActionRunning,
                onOccupiedSlotClick = onOccupiedSlotClick,
                onSlotDoubleTap = onSlotDoubleTap,
                onSlotLongPress = onSlotLongPress,
                onExclusiveDoubleTap = onExclusiveDoubleTap,
                onExclusiveLongPress = onExclusiveLongPress,
                onPreviewCreated = onPreviewCreated,
                onPreviewReleased = onPreviewReleased,
                modifier = Modifier.fillMaxSize(),
            )
            // In exclusive mode the overlay shows only the clamped selected slot; `getOrNull`
            // yields null when the slot list is shorter, and the overlay then draws nothing.
            if (isExclusive) {
                MultiPreviewExclusiveOverlay(
                    ui = state.slots.getOrNull(selectedIndex),
                    index = selectedIndex,
                    listeningIndex = listeningIndex,
                    onSpeakerClick = onSpeakerClick,
                    modifier = Modifier
                        .fillMaxSize()
                        .zIndex(2f),
                )
            } else {
                MultiPreviewGridOverlay(
                    state = state,
                    listeningIndex = listeningIndex,
                    modifier = Modifier
                        .fillMaxSize()
                        .zIndex(2f),
                    onEmptySlotClick = onEmptySlotClick,
                    onAddSlotClick = onAddSlotClick,
                    onSpeakerClick = onSpeakerClick,
                )
            }
            // Loading takes precedence; the empty hint appears when there are no device options or
            // an error is set, and it is drawn over any previews still shown.
            if (state.isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White,
                )
            } else if (state.deviceOptions.isEmpty() || state.isError) {
                // The error text is used when it resolves to something non-blank; otherwise the
                // generic no-device message is shown.
                val hint = state.errorMessage.asStringResourceOrEmpty().ifBlank {
                    stringResource(com.pelvivio.look_cam.R.string.multi_preview_no_device)
                }
                MultiPreviewEmpty(
                    message = hint,
                    modifier = Modifier.align(Alignment.Center),
                )
            }
        }
        // Aligned to the outer box rather than the padded content box, so it sits at the very top
        // and its translucent background overlays whatever is beneath it.
        if (showTopBar) {
            LookCamTopBar(
                title = state.title.asStringResource(),
                onNavigateUp,
                modifier = Modifier.align(Alignment.TopCenter),
                containerColor = Color.Black.copy(alpha = 0.52f),
                contentColor = Color.White,
            ) {
                // The more menu is disabled while a slot action runs, matching the slot gestures
                // and add buttons.
                IconButton(
                    onClick = onMoreClick,
                    enabled = !state.isSlotActionRunning,
                ) {
                    Icon(
                        painter = painterResource(com.pelvivio.look_cam.R.drawable.ic_main_more),
                        contentDescription = stringResource(com.pelvivio.look_cam.R.string.more),
                        modifier = Modifier.size(24.dp),
                        tint = Color.White,
                    )
                }
            }
        }
    }
}

/**
 * Places one native preview host per occupied slot using absolute offsets inside a single box
 * instead of rows and columns, so switching between grid and exclusive only changes each host's
 * position, size and z order, not the shape of the composition. Because of that the preview views
 * stay alive across the switch and are not released and recreated.
 */
@Composable
private fun MultiPreviewHostLayer(
    state: MultiPreviewUiState,
    isExclusive: Boolean,
    showPreviewHost: Boolean,
    slotInteractionsEnabled: Boolean,
    onOccupiedSlotClick: (Int) -> Unit,
    onSlotDoubleTap: (Int) -> Unit,
    onSlotLongPress: (Int) -> Unit,
    onExclusiveDoubleTap: () -> Unit,
    onExclusiveLongPress: () -> Unit,
    onPreviewCreated: (Int, DisplayManagerView) -> Unit,
    onPreviewReleased: (Int, DisplayManagerView) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Supplies the measured `maxWidth` and `maxHeight` that the quadrant offsets and sizes are
    // computed from.
    BoxWithConstraints(modifier) {
        val selectedIndex = state.selectedIndex.coerceIn(0, 3)
        val halfWidth = maxWidth / 2
        val halfHeight = maxHeight / 2

        // Always walks all four positions, whatever the size of `state.slots`; missing entries
        // count as empty.
        repeat(4) { index ->
            val slot = state.slots.getOrNull(index)
            // A host exists only while previews are enabled and the slot has a non-blank device
            // id; when either stops holding, the view leaves composition and its release callback
            // reports the view to `onPreviewReleased`.
            if (showPreviewHost && !slot?.deviceId.isNullOrBlank()) {
                // Keying by index ties each host and its preview view to its slot position, so a
                // slot appearing or vanishing does not shift the identity of the other slots'
                // views.
                key(index) {
                    // The exclusive slot covers the whole area and is drawn above the others.
                    val isExclusiveSlot = isExclusive && index == selectedIndex
                    // Odd indices go to the right half and indices 2 and 3 to the lower half; e.g.
                    // in a 400x600dp area index 3 sits at (200, 300) with size 200x300.
                    val x = when {
                        isExclusiveSlot -> 0.dp
                        index % 2 == 1 -> halfWidth
                        else -> 0.dp
                    }
                    val y = when {
                        isExclusiveSlot -> 0.dp
                        index < 2 -> 0.dp
                        else -> halfHeight
                    }
                    // The exclusive slot takes the full area; the other hosts keep their quadrant
                    // size beneath it.
                    val slotWidth = if (isExclusiveSlot) maxWidth else halfWidth
                    val slotHeight = if (isExclusiveSlot) maxHeight else halfHeight
                    // The lambdas are remembered on every value they capture, so they are rebuilt
                    // only when one of these changes, which limits how often the gestures are
                    // rebound. A single tap on the exclusive slot is ignored; in grid mode it
                    // reports the slot index.
                    val onTap = remember(slotInteractionsEnabled, isExclusiveSlot, onOccupiedSlotClick, index) {
                        {
                            if (slotInteractionsEnabled && !isExclusiveSlot) {
                                onOccupiedSlotClick(index)
                            }
                        }
                    }
                    // Double tap goes to the exclusive handler for the exclusive slot and to the
                    // per-slot handler otherwise, and does nothing while interactions are
                    // disabled.
                    val onDoubleTap = remember(slotInteractionsEnabled, isExclusiveSlot, onExclusiveDoubleTap, onSlotDoubleTap, index) {
                        {
                            if (slotInteractionsEnabled) {
                                if (isExclusiveSlot) onExclusiveDoubleTap() else onSlotDoubleTap(index)
                            }
                        }
                    }
                    // Long press is routed the same way as double tap.
                    val onLongPress = remember(slotInteractionsEnabled, isExclusiveSlot, onExclusiveLongPress, onSlotLongPress, index) {
                        {
                            if (slotInteractionsEnabled) {
                                if (isExclusiveSlot) onExclusiveLongPress() else onSlotLongPress(index)
                            }
                        }
                    }
                    // Non-exclusive hosts stay composed under the exclusive one at zIndex 0, so
                    // their previews keep running while hidden.
                    MultiPreviewHostSlot(
                        index = index,
                        onTap = onTap,
                        onDoubleTap = onDoubleTap,
                        onLongPress = onLongPress,
                        onPreviewCreated = onPreviewCreated,
                        onPreviewReleased = onPreviewReleased,
                        modifier = Modifier
                            .offset(x = x, y = y)
                            .size(width = slotWidth, height = slotHeight)
                            .zIndex(if (isExclusiveSlot) 1f else 0f),
                    )
                }
            }
        }
    }
}

/**
 * Wraps one `DisplayManagerView` in an `AndroidView`: the factory creates the view and reports it
 * with the slot index, the update step binds tap, double-tap and long-press handling to it, and
 * the release step reports the same view back when the host leaves composition.
 */
@Composable
private fun MultiPreviewHostSlot(
    index: Int,
    onTap: () -> Unit,
    onDoubleTap: () -> Unit,
    onLongPress: () -> Unit,
    onPreviewCreated: (Int, DisplayManagerView) -> Unit,
    onPreviewReleased: (Int, DisplayManagerView) -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // The factory runs when the view is first created, and `onPreviewCreated` is called right
        // then, before any gesture binding from the update step.
        val factory = remember(index, onPreviewCreated) {
            { context: Context ->
                DisplayManagerView(context).also { onPreviewCreated(index, it) }
            }
        }
        val release = remember(onPreviewReleased, index) {
            { view: DisplayManagerView -> onPreviewReleased(index, view) }
        }
        // The update step runs after creation and again when a new update lambda is supplied;
        // remembering it on the three handlers means the gestures are rebound only when a handler
        // actually changes.
        val update = remember(onTap, onDoubleTap, onLongPress) {
            { v: DisplayManagerView ->
                bindSingleAndDoubleTapGestures(v, onTap, onDoubleTap, onLongPress)
            }
        }
        AndroidView(
            factory = factory,
            modifier = Modifier.fillMaxSize(),
            update = update,
            onRelease = release,
        )
    }
}

/**
 * Draws the grid's interactive layer: a 2x2 set of equal-weight cells, each with its own controls,
 * then a thin cross dividing the quadrants, then a border around the selected cell.
 */
@Composable
private fun MultiPreviewGridOverlay(
    state: MultiPreviewUiState,
    listeningIndex: Int?,
    modifier: Modifier = Modifier,
    onEmptySlotClick: (Int) -> Unit,
    onAddSlotClick: (Int) -> Unit,
    onSpeakerClick: (Int) -> Unit,
) {
    // Dividers are white at 15% opacity so they stay faint over the video.
    val lineColor = Color.White.copy(alpha = 0.15f)
    val selectedBorderColor = Color(0xFF4CAF50)
    // A cell shows its busy spinner while either a selection or a reconnect is in flight for that
    // same index.
    val isSlotSelecting = { index: Int ->
        state.slotSelectionInFlightIndex == index || state.slotReconnectInFlightIndex == index
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Each row takes half the height, and each cell inside takes half the row width,
            // matching the host layer's quadrant math.
            Row(modifier = Modifier.weight(1f)) {
                MultiPreviewSlotOverlay(
                    index = 0,
                    ui = state.slots.getOrNull(0),
                    isListening = listeningIndex == 0,
                    isSelecting = isSlotSelecting(0),
                    blockInteractions = state.isSlotActionRunning,
                    onEmptySlotClick = onEmptySlotClick,
                    onAddSlotClick = onAddSlotClick,
                    onSpeakerClick = onSpeakerClick,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxSize(),
                )
                MultiPreviewSlotOverlay(
                    index = 1,
                    ui = state.slots.getOrNull(1),
                    isListening = listeningIndex == 1,
                    isSelecting = isSlotSelecting(1),
                    blockInteractions = state.isSlotActionRunning,
                    onEmptySlotClick = onEmptySlotClick,
                    onAddSlotClick = onAddSlotClick,
                    onSpeakerClick = onSpeakerClick,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxSize(),
                )
            }
            Row(modifier = Modifier.weight(1f)) {
                MultiPreviewSlotOverlay(
                    index = 2,
                    ui = state.slots.getOrNull(2),
                    isListening = listeningIndex == 2,
                    isSelecting = isSlotSelecting(2),
                    blockInteractions = state.isSlotActionRunning,
                    onEmptySlotClick = onEmptySlotClick,
                    onAddSlotClick = onAddSlotClick,
                    onSpeakerClick = onSpeakerClick,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxSize(),
                )
                MultiPreviewSlotOverlay(
                    index = 3,
                    ui = state.slots.getOrNull(3),
                    isListening = listeningIndex == 3,
                    isSelecting = isSlotSelecting(3),
                    blockInteractions = state.isSlotActionRunning,
                    onEmptySlotClick = onEmptySlotClick,
                    onAddSlotClick = onAddSlotClick,
                    onSpeakerClick = onSpeakerClick,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxSize(),
                )
            }
        }
        // Drawn after the cells, so the 1dp cross lines through the centre sit above the cell
        // content.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val centerY = size.height / 2f
            drawLine(
                color = lineColor,
                start = Offset(0f, centerY),
                end = Offset(size.width, centerY),
                strokeWidth = 1.dp.toPx(),
            )
            val centerX = size.width / 2f
            drawLine(
                color = lineColor,
                start = Offset(centerX, 0f),
                end = Offset(centerX, size.height),
                strokeWidth = 1.dp.toPx(),
            )
        }

        // Uses the unclamped index, so an out-of-range selection shows no border at all.
        if (state.selectedIndex in 0..3) {
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                val halfWidth = maxWidth / 2
                val halfHeight = maxHeight / 2
                // Same quadrant rule as the host layer; e.g. index 2 gives x = 0 and y = half the
                // height.
                val x = if (state.selectedIndex % 2 == 1) halfWidth else 0.dp
                val y = if (state.selectedIndex >= 2) halfHeight else 0.dp
                // The border box has no click handling; it only outlines the selected quadrant
                // with a 2dp stroke.
                Box(
                    modifier = Modifier
                        .offset(x = x, y = y)
                        .size(width = halfWidth, height = halfHeight)
                        .border(BorderStroke(2.dp, selectedBorderColor))
                )
            }
        }
    }
}

/**
 * Draws one grid cell. An occupied cell shows its name chip and speaker button; an empty cell
 * becomes clickable as a whole and shows a centred add button. A scrim with a spinner covers
 * either kind while that slot is being selected or reconnected.
 */
@Composable
private fun MultiPreviewSlotOverlay(
    index: Int,
    ui: MultiPreviewSlotUi?,
    isListening: Boolean,
    isSelecting: Boolean,
    blockInteractions: Boolean,
    onEmptySlotClick: (Int) -> Unit,
    onAddSlotClick: (Int) -> Unit,
    onSpeakerClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Null slot data, a null device id and a blank device id all count as empty.
    val isEmpty = ui?.deviceId.isNullOrBlank()
    // Only empty cells get a click handler, disabled while a slot action runs; occupied cells add
    // none of their own.
    val clickableModifier = if (isEmpty) {
        val onClick = remember(onEmptySlotClick, index) { { onEmptySlotClick(index) } }
        modifier.clickable(
            enabled = !blockInteractions,
            onClick = onClick,
        )
    } else {
        modifier
    }
    Box(
        modifier = clickableModifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // Same condition as `isEmpty` inverted, written out so `ui` is smart-cast to non-null
        // inside the branch.
        if (ui != null && !ui.deviceId.isNullOrBlank()) {
            // A blank or null alias falls back to the device id.
            SlotNameChip(
                text = ui.alias?.takeIf { it.isNotBlank() } ?: ui.deviceId,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(8.dp),
            )
            // The speaker button has no `enabled` flag, so it stays usable even while other slot
            // interactions are blocked.
            val onSpeakerIconClick = remember(onSpeakerClick, index) { { onSpeakerClick(index) } }
            SlotSpeakerButton(
                isListening = isListening,
                onClick = onSpeakerIconClick,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp),
            )
        } else {
            // The add button reports through `onAddSlotClick`, while a tap elsewhere on the empty
            // cell reports through `onEmptySlotClick`; both are blocked by the same flag.
            val onAddClick = remember(onAddSlotClick, index) { { onAddSlotClick(index) } }
            SlotAddButton(
                onClick = onAddClick,
                enabled = !blockInteractions,
                modifier = Modifier.align(Alignment.Center),
            )
        }

        // The scrim covers the whole cell, so the spinner stays centred whether the cell is empty
        // or occupied.
        if (isSelecting) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(Color.Black.copy(alpha = 0.42f)),
                contentAlignment = Alignment.TopStart,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White,
                )
            }
        }
    }
}

/**
 * Overlay for exclusive mode: shows the name chip and speaker button for the selected slot only,
 * and nothing when that slot is empty; it has no add button or selection spinner.
 */
@Composable
private fun MultiPreviewExclusiveOverlay(
    ui: MultiPreviewSlotUi?,
    index: Int,
    listeningIndex: Int?,
    onSpeakerClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        if (ui != null && !ui.deviceId.isNullOrBlank()) {
            SlotNameChip(
                text = ui.alias?.takeIf { it.isNotBlank() } ?: ui.deviceId,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(8.dp),
            )
            val onSpeakerIconClick = remember(onSpeakerClick, index) { { onSpeakerClick(index) } }
            SlotSpeakerButton(
                isListening = listeningIndex == index,
                onClick = onSpeakerIconClick,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp),
            )
        }
    }
}

/**
 * Single-line label that ends in an ellipsis when too long; clipping comes before the background
 * so the dark fill takes the rounded shape.
 */
@Composable
private fun SlotNameChip(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0x66000000))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        color = Color.White,
        fontSize = 12.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * The 60dp button clipped to a 30dp corner radius, half its size, gives a circular translucent
 * background.
 */
@Composable
private fun SlotAddButton(
    onClick: () -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier
            .size(60.dp)
            .clip(RoundedCornerShape(30.dp))
            .background(Color.Black.copy(alpha = 0.36f)),
    ) {
        Icon(
            painter = painterResource(id = com.pelvivio.look_cam.R.drawable.ic_main_add),
            contentDescription = stringResource(com.pelvivio.look_cam.R.string.ok),
            modifier = Modifier.size(30.dp),
            tint = Color.White,
        )
    }
}

/**
 * Circular 36dp toggle whose background tint and icon both follow `isListening`; it reports clicks
 * only and does not change its own state.
 */
@Composable
private fun SlotSpeakerButton(
    isListening: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    IconButton(
        onClick = onClick,
        modifier = modifier
            .size(36.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(
                if (isListening) LookCamComposeColors.themeBlue.copy(alpha = 0.46f)
                else Color.Black.copy(alpha = 0.34f),
            ),
    ) {
        Icon(
            painter = painterResource(
                id = if (isListening) {
                    com.pelvivio.look_cam.R.drawable.ic_multi_preview_volume_on
                } else {
                    com.pelvivio.look_cam.R.drawable.ic_multi_preview_volume_off
                },
            ),
            contentDescription = stringResource(com.pelvivio.look_cam.R.string.multi_preview_action_speaker),
            modifier = Modifier.size(22.dp),
            tint = Color.White,
        )
    }
}

/**
 * Centred placeholder with an image above the message text, used for both the no-device and the
 * error case.
 */
@Composable
private fun MultiPreviewEmpty(
    message: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(id = com.pelvivio.look_cam.R.mipmap.ic_state_device_empty),
            contentDescription = null,
            modifier = Modifier.size(120.dp),
        )
        Text(
            text = message,
            modifier = Modifier.padding(top = 12.dp),
            color = Color.White.copy(alpha = 0.82f),
            fontSize = 14.sp,
        )
    }
}

/**
 * Sample state with two occupied slots; slots 2 and 3 are missing from the list, so they render as
 * empty cells with add buttons, and slot 0 is shown as listening and selected.
 */
@Preview(name = "多屏预览")
@Composable
private fun MultiPreviewScreenPreview() {
    LookCamComposeTheme {
        MultiPreviewScreen(
            state = MultiPreviewUiState(
                isLoading = false,
                selectedIndex = 0,
                slots = listOf(
                    MultiPreviewSlotUi(deviceId = "dev-1", alias = "预览 1"),
                    MultiPreviewSlotUi(deviceId = "dev-2", alias = "预览 2"),
                ),
            ),
            listeningIndex = 0,
            isExclusive = false,
            immersiveFullscreen = false,
            showPreviewHost = true,
            onNavigateUp = {},
            onMoreClick = {},
            onPreviewCreated = { _, _ -> },
            onPreviewReleased = { _, _ -> },
            onOccupiedSlotClick = {},
            onEmptySlotClick = {},
            onSlotDoubleTap = {},
            onSlotLongPress = {},
            onAddSlotClick = {},
            onSpeakerClick = {},
            onExclusiveDoubleTap = {},
            onExclusiveLongPress = {},
        )
    }
}

/*
 * Renders the cloud purchase history screen from a CloudHistoryUiState and reports navigation,
 * refresh and retry back through callbacks, holding no state of its own. CloudHistoryScreen
 * decides which overlays to show, loading or error, and whether the body is the list or the empty
 * panel, then hands all of them to RefreshOverlayContainer together with the refresh flag. Each
 * row is drawn by CloudHistoryItemCard, which swaps blank text for "--" and derives every tint on
 * the card from the item's stateColorRes. The metric, validity and chip composables are drawn only
 * from inside that card.
 */
package com.pelvivio.look_cam.ui.cloud.history

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.common.RefreshErrorState
import com.pelvivio.look_cam.ui.common.RefreshLoadingState
import com.pelvivio.look_cam.ui.common.RefreshOverlayContainer
import com.pelvivio.look_cam.ui.common.RefreshStateBody
import com.pelvivio.look_cam.ui.common.RefreshStateIllustration
import com.pelvivio.look_cam.ui.common.RefreshStatePanel
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.text.asStringResource
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

/**
 * Alpha on a 0 to 255 scale; the chip divides it by 255f, so 31 gives a fill of about 0.12
 * opacity.
 */
private const val STATUS_BACKGROUND_ALPHA = 31

/**
 * Stateless entry point: every decision below is derived from the passed state on each
 * recomposition.
 */
@Composable
fun CloudHistoryScreen(
    state: CloudHistoryUiState,
    onNavigateUp: () -> Unit,
    onRefresh: () -> Unit,
    onRetryClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val navigationInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val gestureInset = WindowInsets.systemGestures.asPaddingValues().calculateBottomPadding()
    // Takes the larger of the two bottom insets so the last card clears both the navigation bar
    // and the gesture area; for example, 48dp and 32dp give 48dp, which the list adds to its own
    // 20dp bottom padding.
    val bottomInset = maxOf(navigationInset, gestureInset)
    // Error takes precedence, so no loading overlay appears while isError is set, even if
    // isLoading is also true. A refresh with items already present gets no overlay here, and only
    // isRefreshing reaches the container for that case.
    val loadingOverlay: (@Composable () -> Unit)? = when {
        state.isError -> null
        state.isLoading || (state.isRefreshing && state.items.isEmpty()) -> {
            { CloudHistoryLoading() }
        }
        else -> null
    }
    // The message is resolved inside the overlay lambda because asStringResource is used in
    // composable scope; a null errorMessage becomes an empty string, which CloudHistoryError then
    // replaces with a generic text.
    val errorOverlay: (@Composable () -> Unit)? = when {
        state.isError -> {
            {
                CloudHistoryError(
                    message = state.errorMessage?.asStringResource().orEmpty(),
                    onRetryClick = onRetryClick
                )
            }
        }
        else -> null
    }
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background)
    ) {
        LookCamTopBar(
            title = state.title.asStringResource(),
            onNavigateUp = onNavigateUp,
            contentColor = LookCamComposeColors.themeBlue
        )
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(LookCamComposeColors.background)
        ) {
            // Null overlays are passed as-is, meaning that overlay is not supplied.
            RefreshOverlayContainer(
                isRefreshing = state.isRefreshing,
                onRefresh = onRefresh,
                loadingOverlay = loadingOverlay,
                errorOverlay = errorOverlay
            ) {
                // The list stays in place while loading or refreshing even when it has no items,
                // so the empty panel appears only when idle with nothing to show. For example,
                // isLoading false, isRefreshing false and an empty list give the empty panel, and
                // this also holds under the error overlay.
                when {
                    state.isLoading || state.isRefreshing || state.items.isNotEmpty() -> {
                        CloudHistoryList(
                            items = state.items,
                            bottomInset = bottomInset
                        )
                    }

                    else -> RefreshStateBody {
                        CloudHistoryEmpty()
                    }
                }
            }
        }
    }
}

@Composable
private fun CloudHistoryList(
    items: List<CloudHistoryItemUi>,
    bottomInset: Dp
) {
    // Padding goes into contentPadding, so it sits inside the scrollable area rather than
    // shrinking the viewport.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize(),
        contentPadding = PaddingValues(
            start = 16.dp,
            top = 12.dp,
            end = 16.dp,
            bottom = 20.dp + bottomInset
        ),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Keys must be unique within a LazyColumn, which throws on duplicates. A non-blank orderId
        // is used directly; otherwise the key falls back to deviceId and beginTime joined by a
        // colon, so an item with a blank orderId, device "A" and begin time "T" gets the key
        // "A:T".
        items(
            items = items,
            key = { item ->
            item.orderId.ifBlank { "${item.deviceId}:${item.beginTime}" }
            },
            contentType = { "cloud_history_item" }
        ) { item ->
            CloudHistoryItemCard(item = item)
        }
    }
}

/**
 * Each displayed text falls back to "--" when blank, so the card never shows an empty field; it is
 * public, unlike the other item composables.
 */
@Composable
fun CloudHistoryItemCard(
    item: CloudHistoryItemUi,
    modifier: Modifier = Modifier
) {
    // ifBlank already treats whitespace-only text as blank, so the trim only strips surrounding
    // spaces from real titles before the 22sp single-line layout.
    val recordTypeText = item.recordTypeText.asStringResource().trim().ifBlank { "--" }
    val serviceText = item.serviceText.asStringResource().ifBlank { "--" }
    val cycleText = item.cycleText.asStringResource().ifBlank { "--" }
    // beginTime is already a plain string and is shown as-is, while the end date goes through
    // resource resolution.
    val beginDate = item.beginTime.ifBlank { "--" }
    val endDate = item.endTimeText.asStringResource().ifBlank { "--" }
    // One accent drives the header strip, the validity label and the panel tints: 8% alpha for
    // panel fills and 18% for their borders.
    val accentColor = colorResource(item.stateColorRes)
    val panelColor = accentColor.copy(alpha = 0.08f)
    val panelStroke = accentColor.copy(alpha = 0.18f)
    // The period is built from the already defaulted dates, so two blank dates still produce the
    // format string with "--" on both sides.
    val periodText = stringResource(
        R.string.cloud_history_period_range_format,
        beginDate,
        endDate
    )
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(
            containerColor = LookCamComposeColors.surface
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = 4.dp
        ),
        border = BorderStroke(1.dp, LookCamComposeColors.divider)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            // A decorative strip with no content; the gradient runs from the full accent to 72%
            // alpha, and heightIn gives it its 26dp height.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        brush = Brush.horizontalGradient(
                            listOf(
                                accentColor,
                                accentColor.copy(alpha = 0.72f)
                            )
                        )
                    )
                    .heightIn(min = 26.dp)
            )
            // The title column takes weight 1f, so the chip keeps its natural width and long
            // titles are ellipsized instead.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 16.dp,
                        top = 14.dp,
                        end = 16.dp
                    ),
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    modifier = Modifier.weight(1f)
                ) {
                    Text(
                        text = recordTypeText,
                        color = LookCamComposeColors.textPrimary,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = stringResource(R.string.cloud_history_purchase_content),
                        modifier = Modifier.padding(top = 10.dp),
                        color = LookCamComposeColors.textSecondary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The chip receives the raw color resource and resolves it itself, so it matches
                // the card accent.
                CloudHistoryStateChip(
                    text = item.stateText.asStringResource(),
                    colorRes = item.stateColorRes,
                    modifier = Modifier.padding(start = 10.dp)
                )
            }
            // Both metric cards have weight 1f and split the row width equally after the 12dp gap.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 16.dp,
                        top = 12.dp,
                        end = 16.dp
                    ),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                CloudHistoryMetricCard(
                    label = stringResource(R.string.cloud_history_service_label),
                    value = serviceText,
                    containerColor = panelColor,
                    borderColor = panelStroke,
                    modifier = Modifier.weight(1f)
                )
                CloudHistoryMetricCard(
                    label = stringResource(R.string.cloud_history_cycle_label),
                    value = cycleText,
                    containerColor = panelColor,
                    borderColor = panelStroke,
                    modifier = Modifier.weight(1f)
                )
            }
            CloudHistoryValidityPanel(
                label = stringResource(R.string.cloud_history_validity_label),
                value = periodText,
                labelColor = accentColor,
                containerColor = panelColor,
                borderColor = panelStroke,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 16.dp,
                        top = 12.dp,
                        end = 16.dp
                    )
            )
            // Modifier order matters here: the first padding acts as an outer margin, the
            // background is drawn inside it, and the second padding insets the text from that
            // rounded fill.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 16.dp,
                        top = 0.dp,
                        end = 16.dp,
                        bottom = 0.dp
                    )
                    .background(
                        color = LookCamComposeColors.surfaceContainerLowest,
                        shape = RoundedCornerShape(16.dp)
                    )
                    .padding(
                        horizontal = 12.dp,
                        vertical = 10.dp
                    ),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Shows "--" for a blank orderId, while the list key for the same item uses the
                // device and time fallback.
                Text(
                    text = stringResource(
                        R.string.cloud_history_order_id_format,
                        item.orderId.ifBlank { "--" }
                    ),
                    modifier = Modifier.weight(1f),
                    color = LookCamComposeColors.textSecondary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Start
                )
            }
        }
    }
}

@Composable
private fun CloudHistoryMetricCard(
    label: String,
    value: String,
    containerColor: Color,
    borderColor: Color,
    modifier: Modifier = Modifier
) {
    // The fill and the border use the same 18dp shape so the stroke follows the rounded fill; the
    // padding comes last so the text sits inside both.
    Column(
        modifier = modifier
            .background(
                color = containerColor,
                shape = RoundedCornerShape(18.dp)
            )
            .border(
                width = 1.dp,
                color = borderColor,
                shape = RoundedCornerShape(18.dp)
            )
            .padding(
                horizontal = 12.dp,
                vertical = 10.dp
            )
    ) {
        Text(
            text = label,
            color = LookCamComposeColors.textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = value,
            modifier = Modifier.padding(top = 2.dp),
            color = LookCamComposeColors.textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Like the metric card, but the label is drawn in the accent color and the value may take two
 * lines, room the period text needs when both dates are long.
 */
@Composable
private fun CloudHistoryValidityPanel(
    label: String,
    value: String,
    labelColor: Color,
    containerColor: Color,
    borderColor: Color,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .background(
                color = containerColor,
                shape = RoundedCornerShape(20.dp)
            )
            .border(
                width = 1.dp,
                color = borderColor,
                shape = RoundedCornerShape(20.dp)
            )
            .padding(
                horizontal = 14.dp,
                vertical = 12.dp
            )
    ) {
        Text(
            text = label,
            color = labelColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = value,
            modifier = Modifier.padding(top = 4.dp),
            color = LookCamComposeColors.textPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 22.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * The background is the state color at STATUS_BACKGROUND_ALPHA, while the border uses a fixed
 * stroke color resource rather than the state color.
 */
@Composable
private fun CloudHistoryStateChip(
    text: String,
    colorRes: Int,
    modifier: Modifier = Modifier
) {
    val color = colorResource(colorRes)
    // Text is drawn in the full state color on top of its own faint tint of that color.
    Text(
        text = text,
        modifier = modifier
            .background(
                color = color.copy(alpha = STATUS_BACKGROUND_ALPHA / 255f),
                shape = RoundedCornerShape(22.dp)
            )
            .border(
                width = 1.dp,
                color = colorResource(R.color.device_filter_chip_stroke),
                shape = RoundedCornerShape(22.dp)
            )
            .padding(
                horizontal = 14.dp,
                vertical = 7.dp
            ),
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/**
 * The trailing lambda is empty, so the panel shows only its title, message and cloud illustration,
 * with no action.
 */
@Composable
private fun CloudHistoryEmpty() {
    RefreshStatePanel(
        title = stringResource(R.string.cloud_history_empty),
        message = stringResource(R.string.state_purchase_history_empty_message),
        illustrationType = RefreshStateIllustration.CloudEmpty
    ) {
    }
}

@Composable
private fun CloudHistoryLoading() {
    RefreshLoadingState()
}

/**
 * A blank message is replaced by the load-failed string from the base module's own R class, not
 * the app's R.
 */
@Composable
private fun CloudHistoryError(
    message: String,
    onRetryClick: () -> Unit
) {
    RefreshErrorState(
        message = message.ifBlank { stringResource(com.pelvivio.look_cam.base.R.string.base_error_load_failed) },
        onRetryClick = onRetryClick
    )
}

/**
 * Preview sized 412 by 915dp with the default state and no-op callbacks.
 */
@Preview(
    name = "CloudHistory",
    showBackground = true,
    backgroundColor = 0xFFEEF3E6,
    widthDp = 412,
    heightDp = 915
)
@Composable
private fun CloudHistoryScreenPreview() {
    LookCamComposeTheme {
        CloudHistoryScreen(
            state = CloudHistoryUiState(),
            onNavigateUp = {},
            onRefresh = {},
            onRetryClick = {}
        )
    }
}

/*
 * Builds the "more" screen from a MoreUiState. It shows a top bar, a scrollable body holding up to
 * two card groups of rows, and an optional promo slot pinned at the bottom. Each row list is
 * rebuilt from the state's visibility flags on every recomposition, and each row pairs a label, an
 * icon and the caller's click lambda. The bottom slot hosts a plain FrameLayout that the caller
 * fills through onPromoAdBind, and it forwards resume, pause and dispose back to the caller. A
 * cloud fallback card can be stacked in the same slot. The screen holds no state of its own apart
 * from the scroll position, so the caller owns every action and any ad resources.
 */
package com.pelvivio.look_cam.ui.more

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ui.compose.component.LookCamInteractiveCard
import com.pelvivio.look_cam.ui.compose.component.LookCamSettingsClickableRow
import com.pelvivio.look_cam.ui.compose.component.LookCamSettingsSectionCard
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.interop.LegacyViewLifecycleEffect
import com.pelvivio.look_cam.ui.compose.text.asStringResource
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

@Composable
fun MoreScreen(
    state: MoreUiState,
    onAboutClick: () -> Unit,
    onVersionRowLongClick: () -> Unit,
    onTutorialClick: () -> Unit,
    onPrivacyClick: () -> Unit,
    onReviewClick: () -> Unit,
    onFeedbackClick: () -> Unit,
    onAppLogsClick: () -> Unit,
    onPushDiagnosticsClick: () -> Unit,
    onCloudPromoClick: () -> Unit,
    onPromoAdBind: (ViewGroup) -> Unit,
    onPromoAdResume: () -> Unit,
    onPromoAdPause: () -> Unit,
    onPromoAdDispose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Support group, in fixed order: About, then Tutorial. About is the only row here that gets
    // trailing text (the app version) and a long-click handler, so the version row's long press
    // only works while showAbout is true.
    val supportRows = buildList {
        if (state.showAbout) {
            add(
                MoreRowUi(
                    label = UiText.Resource(R.string.global_more_about),
                    iconRes = R.drawable.more_icon_about,
                    trailingText = state.appVersion,
                    onClick = onAboutClick,
                    onLongClick = onVersionRowLongClick,
                )
            )
        }
        if (state.showTutorial) {
            add(
                MoreRowUi(
                    label = UiText.Resource(R.string.global_more_guide),
                    iconRes = R.drawable.more_icon_help,
                    onClick = onTutorialClick,
                )
            )
        }
    }

    // Feedback group, in the order privacy, review, feedback, app logs, push diagnostics. A flag
    // that is false simply leaves its row out, and the rows after it move up.
    val feedbackRows = buildList {
        if (state.showPrivacy) {
            add(
                MoreRowUi(
                    label = UiText.Resource(R.string.global_more_privacy),
                    iconRes = R.drawable.more_icon_privacy,
                    onClick = onPrivacyClick,
                )
            )
        }
        if (state.showReview) {
            add(
                MoreRowUi(
                    label = UiText.Resource(R.string.global_more_rate_us),
                    iconRes = R.drawable.more_icon_review,
                    onClick = onReviewClick,
                )
            )
        }
        if (state.showFeedback) {
            add(
                MoreRowUi(
                    label = UiText.Resource(R.string.global_more_feedback),
                    iconRes = R.drawable.more_icon_feedback,
                    onClick = onFeedbackClick,
                )
            )
        }
        if (state.showAppLogs) {
            add(
                MoreRowUi(
                    label = UiText.Resource(R.string.log_compass_title),
                    iconRes = R.drawable.more_icon_log,
                    onClick = onAppLogsClick,
                )
            )
        }
        if (state.showPushDiagnostics) {
            // This row's icon comes from a mipmap resource, while the other rows use drawables;
            // painterResource loads both kinds by id.
            add(
                MoreRowUi(
                    label = UiText.Resource(R.string.push_diagnostics_title),
                    iconRes = R.mipmap.refresh_icon,
                    onClick = onPushDiagnosticsClick,
                )
            )
        }
    }
    // The slot is composed when either flag is set. For example, showPromoAd=false with
    // showCloudFallback=true still composes the slot: the ad container collapses to zero height
    // and only the cloud card is visible.
    val showBottomPromo = state.showPromoAd || state.showCloudFallback

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background)
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // The navigation icon is hidden, so the no-op onNavigateUp is never reached. The title
            // is resolved twice, once for the bar's own title and once for the custom blue, bold,
            // single-line title content.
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
                        overflow = TextOverflow.Ellipsis,
                    )
                },
            )
        }
        // weight(1f) gives the body all the height the top bar and promo slot leave over, which
        // keeps the promo pinned to the bottom. verticalScroll comes before padding, so the 16dp
        // inset scrolls together with the rows.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            // Empty groups are skipped so an empty section card is never drawn.
            if (supportRows.isNotEmpty()) {
                MoreRowGroup(rows = supportRows)
            }
            if (feedbackRows.isNotEmpty()) {
                // The 14dp gap is used only when a support group sits above. With both groups
                // present the gap is 14dp, and with only feedback rows it is 0dp, so the first
                // card starts flush under the body padding.
                MoreRowGroup(
                    rows = feedbackRows,
                    modifier = Modifier.padding(top = if (supportRows.isEmpty()) 0.dp else 14.dp),
                )
            }
        }

        if (showBottomPromo) {
            MoreBottomPromoSlot(
                showPromoAd = state.showPromoAd,
                showCloudFallback = state.showCloudFallback,
                cloudPromoSummary = state.cloudPromoSummary.asStringResource(),
                onCloudPromoClick = onCloudPromoClick,
                onPromoAdBind = onPromoAdBind,
                onPromoAdResume = onPromoAdResume,
                onPromoAdPause = onPromoAdPause,
                onPromoAdDispose = onPromoAdDispose,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }


}

@Composable
private fun MoreRowGroup(
    rows: List<MoreRowUi>,
    modifier: Modifier = Modifier,
) {
    LookCamSettingsSectionCard(modifier = modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // Dividers go only between rows. With 3 rows, lastIndex is 2, so dividers follow index
            // 0 and 1 and none follows the last row.
            rows.forEachIndexed { index, row ->
                MoreRow(ui = row)
                if (index < rows.lastIndex) {
                    // The start padding indents the hairline divider, so it does not span the icon
                    // column at the row's leading edge.
                    HorizontalDivider(
                        modifier = Modifier.padding(start = 40.dp),
                        thickness = 0.5.dp,
                        color = LookCamComposeColors.divider,
                    )
                }
            }
        }
    }
}

@Composable
private fun MoreRow(ui: MoreRowUi) {
    // Every row shares a 56dp minimum height and 10dp side padding. onLongClick is passed through
    // as given, so rows built without one just hand over whatever MoreRowUi carries.
    LookCamSettingsClickableRow(
        onClick = ui.onClick,
        modifier = Modifier.padding(start = 10.dp, end = 10.dp),
        onLongClick = ui.onLongClick,
        minHeight = 56.dp,
    ) {
        // Both icons are decorative (contentDescription null), because the label text already
        // names the row.
        Icon(
            painter = painterResource(ui.iconRes),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = LookCamComposeColors.textSecondary,
        )
        // weight(1f) lets the label take the leftover width, which pushes the trailing text and
        // chevron to the end. Long labels are ellipsized on one line.
        Text(
            text = ui.label.asStringResource(),
            color = LookCamComposeColors.textPrimary,
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .weight(1f)
                .padding(start = 14.dp),
        )
        // Trailing text appears only when it is non-null and not blank, so an empty or
        // whitespace-only appVersion shows nothing instead of a stray gap.
        ui.trailingText?.takeIf { it.isNotBlank() }?.let { trailing ->
            Text(
                text = trailing,
                color = LookCamComposeColors.textSecondary,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(end = 8.dp),
            )
        }
        Icon(
            painter = painterResource(R.drawable.ic_chevron_right),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = LookCamComposeColors.textSecondary,
        )
    }
}

@Composable
private fun MoreBottomPromoSlot(
    showPromoAd: Boolean,
    showCloudFallback: Boolean,
    cloudPromoSummary: String,
    onCloudPromoClick: () -> Unit,
    onPromoAdBind: (ViewGroup) -> Unit,
    onPromoAdResume: () -> Unit,
    onPromoAdPause: () -> Unit,
    onPromoAdDispose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The Box layers its children. The ad container is always composed while the slot exists, and
    // the cloud card is drawn on top of it when showCloudFallback is true. Because the container
    // stays in composition, the bound ad view survives when showPromoAd toggles.
    Box(modifier = modifier.fillMaxWidth()) {
        MorePromoAdContainer(
            showPromoAd = showPromoAd,
            onPromoAdBind = onPromoAdBind,
            onPromoAdResume = onPromoAdResume,
            onPromoAdPause = onPromoAdPause,
            onPromoAdDispose = onPromoAdDispose,
            modifier = Modifier.fillMaxWidth(),
        )
        if (showCloudFallback) {
            MoreCloudPromoCard(
                cloudPromoSummary = cloudPromoSummary,
                onClick = onCloudPromoClick,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

@Composable
private fun MorePromoAdContainer(
    showPromoAd: Boolean,
    onPromoAdBind: (ViewGroup) -> Unit,
    onPromoAdResume: () -> Unit,
    onPromoAdPause: () -> Unit,
    onPromoAdDispose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // factory runs once when the view is created, so onPromoAdBind receives the FrameLayout a
    // single time. Later changes to showPromoAd reach the view only through update, which toggles
    // visibility. When hidden, the modifier also forces zero height. onRelease clears the
    // container's children before calling onPromoAdDispose.
    AndroidView(
        factory = { context ->
            FrameLayout(context).apply {
                // Visibility is set before binding so that the view's first layout already matches
                // the flag.
                visibility = if (showPromoAd) View.VISIBLE else View.GONE
                onPromoAdBind(this)
            }
        },
        modifier = if (showPromoAd) modifier else modifier.height(0.dp),
        update = { container ->
            container.visibility = if (showPromoAd) View.VISIBLE else View.GONE
        },
        onRelease = { container ->
            container.removeAllViews()
            onPromoAdDispose()
        },
    )
    // Lifecycle events are relayed to the caller. onPromoAdDispose is given here as the dispose
    // handler, and it is the same callback that onRelease above calls, so both teardown paths
    // reach it.
    LegacyViewLifecycleEffect(
        onEvent = { event ->
            when (event) {
                // Only resume and pause are forwarded, and every other lifecycle event is ignored.
                Lifecycle.Event.ON_RESUME -> onPromoAdResume()
                Lifecycle.Event.ON_PAUSE -> onPromoAdPause()
                else -> Unit
            }
        },
        onDispose = onPromoAdDispose,
    )
}

@Composable
private fun MoreCloudPromoCard(
    cloudPromoSummary: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The card is square-cornered, with a 2dp elevation and the surface colour, and the whole card
    // is clickable.
    LookCamInteractiveCard(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(0.dp),
        containerColor = LookCamComposeColors.surface,
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Box(modifier = Modifier.fillMaxWidth()) {
            // FillWidth scales the image to the card's width and lets its height follow the aspect
            // ratio. The summary string serves as the image's accessibility description.
            Image(
                painter = painterResource(R.drawable.more_cloud_promo_fallback),
                contentDescription = cloudPromoSummary,
                contentScale = ContentScale.FillWidth,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(modifier = Modifier.width(1.dp))
        }
    }
}

/**
 * All callbacks in the preview are no-ops. Flags that are not passed, such as showPushDiagnostics
 * and the promo flags, fall back to MoreUiState's defaults. appVersion "1.0.0" exercises the About
 * row's trailing text.
 */
@Preview(showBackground = true)
@Composable
private fun MoreScreenPreview() {
    LookCamComposeTheme {
        MoreScreen(
            state = MoreUiState(
                showAbout = true,
                showTutorial = true,
                showPrivacy = true,
                showReview = true,
                showFeedback = true,
                showAppLogs = true,
                appVersion = "1.0.0",
            ),
            onAboutClick = {},
            onVersionRowLongClick = {},
            onTutorialClick = {},
            onPrivacyClick = {},
            onReviewClick = {},
            onFeedbackClick = {},
            onAppLogsClick = {},
            onPushDiagnosticsClick = {},
            onCloudPromoClick = {},
            onPromoAdBind = {},
            onPromoAdResume = {},
            onPromoAdPause = {},
            onPromoAdDispose = {},
        )
    }
}

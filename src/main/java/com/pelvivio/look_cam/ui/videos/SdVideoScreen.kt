/*
 * Builds a two-page video screen, cloud as page 0 and SD as page 1, with a top bar over a content
 * area. The bar offers a left action, a segmented pair of tabs and an end button. The content area
 * is either caller-supplied composable content with swipe-to-switch gestures or a ViewPager2
 * hosted through AndroidView. State comes in only through SdVideoChromeState, and every tap or
 * swipe goes out as a callback. A page therefore changes only when the caller updates
 * selectedPage. The pager is handed to the caller when it is created and again when it is
 * released.
 */
package com.pelvivio.look_cam.ui.videos

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.widget.ViewPager2
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.common.HorizontalSwipeDirection
import com.pelvivio.look_cam.ui.common.DefaultHorizontalSwipeSwitchThreshold as defaultHorizontalSwipeSwitchThreshold
import com.pelvivio.look_cam.ui.common.horizontalSwipeSwitch
import com.pelvivio.look_cam.ui.compose.interop.LegacyViewLifecycleEffect
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

/**
 * The page indices are shared by the tabs, the swipe mapping and the ViewPager2 currentItem, so
 * they must stay 0 and 1 to match pager positions.
 */
const val SD_VIDEO_PAGE_CLOUD = 0
const val SD_VIDEO_PAGE_SD = 1

@Composable
fun SdVideoScreen(
    modifier: Modifier = Modifier,
    chromeState: SdVideoChromeState,
    onLeftActionClick: () -> Unit,
    onDownloadCenterClick: () -> Unit,
    onDeleteClick: () -> Unit,
    onTabClick: (Int) -> Unit,
    onPagerCreated: (ViewPager2) -> Unit,
    onPagerReleased: (ViewPager2) -> Unit,
    onLifecycleEvent: (Lifecycle.Event) -> Unit,
    content: (@Composable () -> Unit)? = null,
) {
    // Hands onLifecycleEvent to LegacyViewLifecycleEffect so the caller receives Lifecycle.Event
    // values on both content paths.
    LegacyViewLifecycleEffect(onEvent = onLifecycleEvent)
    val density = LocalDensity.current
    // The swipe modifier takes pixels, so the threshold is converted with the current density. For
    // example, 40.dp at density 2.5 becomes 100f.
    val horizontalSwipeSwitchThresholdPx = with(density) {
        defaultHorizontalSwipeSwitchThreshold.toPx()
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background),
    ) {
        SdVideoTopBar(
            state = chromeState,
            onLeftActionClick = onLeftActionClick,
            onDownloadCenterClick = onDownloadCenterClick,
            onDeleteClick = onDeleteClick,
            onTabClick = onTabClick,
        )

        // A non-null content lambda selects the Compose path with gesture switching. Null falls
        // back to the legacy ViewPager2, which handles its own swipes.
        if (content != null) {
            val swipeEnabled = chromeState.pageSwipeEnabled
            // Each direction is allowed only from the page that has a neighbour that way, and only
            // while tabs can be switched. On page 0 with canSwitchTabs true, canSwipeToSd is true
            // and canSwipeToCloud is false. swipeEnabled gates the gesture as a whole on its own.
            val canSwipeToSd = chromeState.selectedPage == SD_VIDEO_PAGE_CLOUD && chromeState.canSwitchTabs
            val canSwipeToCloud = chromeState.selectedPage == SD_VIDEO_PAGE_SD && chromeState.canSwitchTabs
            val contentModifier = Modifier
                .fillMaxSize()
                .background(LookCamComposeColors.background)
                .horizontalSwipeSwitch(
                    swipeEnabled,
                    horizontalSwipeSwitchThresholdPx,
                    canSwipeToSd,
                    canSwipeToCloud,
                    onSwipe = { direction ->
                        // Swiping left moves to the SD page, swiping right back to the cloud page.
                        when (direction) {
                            // Swipes reuse onTabClick, so a gesture and a tab tap reach the caller
                            // by the same path and the caller decides whether selectedPage
                            // changes.
                            HorizontalSwipeDirection.Left -> onTabClick(SD_VIDEO_PAGE_SD)
                            HorizontalSwipeDirection.Right -> onTabClick(SD_VIDEO_PAGE_CLOUD)
                        }
                    },
                )
            Box(
                modifier = contentModifier,
            ) {
                content()
            }
        } else {
            // Inspection mode is true in previews and tooling. There the AndroidView pager is not
            // created and a plain background box is drawn instead.
            val inspectionMode = LocalInspectionMode.current
            if (!inspectionMode) {
                AndroidView(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(LookCamComposeColors.background),
                    factory = { context ->
                        ViewPager2(context).apply {
                            // Gives the pager a fixed view id, since Android's view state saving
                            // and restoring is keyed by view id.
                            id = R.id.cloud_sd_pager
                            // The factory runs once per created view, so onPagerCreated fires once
                            // per pager, after the id is set.
                            onPagerCreated(this)
                        }
                    },
                    update = { pager ->
                        pager.isUserInputEnabled = chromeState.canSwitchTabs
                        if (pager.currentItem != chromeState.selectedPage) {
                            // update reruns whenever the chromeState it reads changes. User
                            // swiping is disabled while tabs are locked. The page is set only when
                            // it differs, with smoothScroll false, so the switch is an immediate
                            // jump and matching pages cause no extra call.
                            pager.setCurrentItem(chromeState.selectedPage, false)
                        }
                    },
                    onRelease = onPagerReleased,
                )
            } else {
                // This placeholder keeps the same size and background as the pager it replaces in
                // previews.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(LookCamComposeColors.background),
                )
            }
        }
    }
}

/**
 * Lays out the bar surface, extended behind the status bar, with the left action, centred tabs and
 * end button placed in one Box by alignment.
 */
@Composable
private fun SdVideoTopBar(
    state: SdVideoChromeState,
    onLeftActionClick: () -> Unit,
    onDownloadCenterClick: () -> Unit,
    onDeleteClick: () -> Unit,
    onTabClick: (Int) -> Unit,
) {
    // The status-bar inset is added to the height and then applied as top padding. With a 24.dp
    // inset and a 56.dp bar, the surface is 80.dp tall and the children sit in its lower 56.dp.
    val statusBarPadding = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val contentHeight = dimensionResource(R.dimen.top_app_bar_height)
    // The left action appears only on the cloud page outside SD edit mode. On the SD page, or in
    // edit mode, the start slot is empty.
    val showLeftAction = state.selectedPage == SD_VIDEO_PAGE_CLOUD && !state.isSdEditMode

    Column(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(contentHeight + statusBarPadding)
                .background(LookCamComposeColors.surface)
                .padding(top = statusBarPadding),
            contentAlignment = Alignment.TopStart,
        ) {
            if (showLeftAction) {
                // leftActionEnabled can disable the button while it stays visible. Its disabled
                // colour is the same blue at half alpha.
                TextButton(
                    onClick = onLeftActionClick,
                    enabled = state.leftActionEnabled,
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = LookCamComposeColors.themeBlue,
                        disabledContentColor = LookCamComposeColors.themeBlue.copy(alpha = 0.5f),
                    ),
                    modifier = Modifier.align(Alignment.CenterStart),
                ) {
                    leftActionLabel()
                }
            }

            SdVideoModeTabs(
                selectedPage = state.selectedPage,
                enabled = state.canSwitchTabs,
                onTabClick = onTabClick,
                modifier = Modifier.align(Alignment.Center),
            )

            // In SD edit mode the end slot shows a label button wired to onLeftActionClick, the
            // same callback as the left action. Otherwise it shows the download-center icon.
            if (state.isSdEditMode) {
                TextButton(
                    onClick = onLeftActionClick,
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = LookCamComposeColors.themeBlue,
                    ),
                    modifier = Modifier.align(Alignment.CenterEnd),
                ) {
                    editModeLabel()
                }
            } else {
                IconButton(
                    onClick = onDownloadCenterClick,
                    colors = IconButtonDefaults.iconButtonColors(
                        contentColor = LookCamComposeColors.themeBlue,
                    ),
                    modifier = Modifier.align(Alignment.CenterEnd),
                ) {
                    iconButtonContent()
                }
            }
        }

        // The 1.dp divider sits below the bar's Box, outside the status-bar padding.
        HorizontalDivider(
            thickness = 1.dp,
            color = LookCamComposeColors.divider,
        )
    }
}

@Composable
private fun SdVideoModeTabs(
    selectedPage: Int,
    enabled: Boolean,
    onTabClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole control dims to 0.45 alpha when disabled. A 36.dp height with 2.dp padding leaves
    // exactly 32.dp for each tab. An 18.dp radius, half the height, gives a pill shape.
    Card(
        modifier = modifier
            .height(36.dp)
            .alpha(if (enabled) 1f else 0.45f),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = LookCamComposeColors.surfaceContainerHigh),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Row(
            modifier = Modifier.padding(2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Each tab's selected flag compares against its own index. Any selectedPage other than
            // 0 or 1 leaves both tabs unselected.
            SdVideoModeTab(
                text = stringResource(R.string.cloudsd_segment_cloud),
                selected = selectedPage == SD_VIDEO_PAGE_CLOUD,
                enabled = enabled,
                onClick = { onTabClick(SD_VIDEO_PAGE_CLOUD) },
            )
            SdVideoModeTab(
                text = stringResource(R.string.cloudsd_segment_sd),
                selected = selectedPage == SD_VIDEO_PAGE_SD,
                enabled = enabled,
                onClick = { onTabClick(SD_VIDEO_PAGE_SD) },
            )
        }
    }
}

@Composable
private fun SdVideoModeTab(
    text: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The clip comes before background and clickable, so the highlight and the press ripple both
    // follow the rounded shape. When enabled is false, taps are ignored.
    Box(
        modifier = Modifier
            .width(64.dp)
            .height(32.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) LookCamComposeColors.themeBlue else Color.Transparent)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // A selected tab switches to white bold text on the blue highlight. An unselected tab uses
        // secondary-coloured normal text on a transparent background.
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
 * Previews the chrome with tabs and the left action disabled.
 */
@Preview(showBackground = true)
@Composable
private fun SdVideoScreenPreview() {
    LookCamComposeTheme {
        // No content is passed, so the fallback branch runs and, in inspection mode, draws the
        // placeholder box instead of a pager.
        SdVideoScreen(
            chromeState = sdVideoChromeState(
                selectedPage = SD_VIDEO_PAGE_CLOUD,
                canSwitchTabs = false,
                leftActionEnabled = false,
                cloudEmpty = true,
                sdEmpty = true,
                isSdEditMode = false,
                pageSwipeEnabled = false,
            ),
            onLeftActionClick = {},
            onDownloadCenterClick = {},
            onDeleteClick = {},
            onTabClick = {},
            onPagerCreated = {},
            onPagerReleased = {},
            onLifecycleEvent = {},
        )
    }
}

// Cloud-page left action: it toggles edit mode (SdVideoViewModel.onLeftActionClick).
@Composable
private fun leftActionLabel() {
    // The label text inherits the TextButton's content colour, so it turns half-alpha blue when
    // the action is disabled.
    Text(text = stringResource(R.string.cloudsd_action_edit), fontSize = 14.sp)
}

// End button in SD edit mode: it leaves edit mode.
@Composable
private fun editModeLabel() {
    // This label text is also tinted by its TextButton's content colour, which here is the theme
    // blue.
    Text(text = stringResource(R.string.global_done), fontSize = 14.sp)
}

// Download-center entry icon, tinted with the button's content colour.
@Composable
private fun iconButtonContent() {
    // The download-center title doubles as the accessibility description for this icon-only
    // button.
    Icon(
        painter = painterResource(R.drawable.ic_cloudsd_download),
        contentDescription = stringResource(R.string.download_center_title),
    )
}

// The empty flags only shape the preview's content; the chrome itself does not depend on them.
@Suppress("UNUSED_PARAMETER")
private fun sdVideoChromeState(
    selectedPage: Int,
    canSwitchTabs: Boolean,
    leftActionEnabled: Boolean,
    cloudEmpty: Boolean,
    sdEmpty: Boolean,
    isSdEditMode: Boolean,
    pageSwipeEnabled: Boolean,
): SdVideoChromeState = SdVideoChromeState(
    selectedPage = selectedPage,
    isSdEditMode = isSdEditMode,
    canSwitchTabs = canSwitchTabs,
    leftActionEnabled = leftActionEnabled,
    pageSwipeEnabled = pageSwipeEnabled,
)

/*
 * Maps every navigation route type to the composable that draws it, then shows the navigator's
 * current stack through NavDisplay inside a Scaffold with an optional bottom tab bar. Data flows
 * one way from the navigator: its state is turned into decorated entries using the provider built
 * here, and its current route and top-level tab drive which tab is highlighted and when the host
 * is told the destination changed. User actions flow back into the same navigator: tab clicks go
 * to selectTopLevel, and both in-screen up buttons and system back go to goBack. Forward and back
 * moves use mirrored horizontal slides that share one duration.
 */
package com.pelvivio.look_cam.navigation

import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.ui.NavDisplay

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.ui.about.AboutRouteEntry
import com.pelvivio.look_cam.ui.cloud.buy.CloudBuyRouteEntry
import com.pelvivio.look_cam.ui.cloud.delete.CloudDeleteRouteEntry
import com.pelvivio.look_cam.ui.cloud.files.CloudFilesRouteEntry
import com.pelvivio.look_cam.ui.cloud.history.CloudHistoryRouteEntry
import com.pelvivio.look_cam.ui.cloud.playback.CloudPlaybackRouteEntry
import com.pelvivio.look_cam.ui.cloud.player.CloudVideoPlayerRouteEntry
import com.pelvivio.look_cam.ui.cloud.storage.CloudStorageRouteEntry
import com.pelvivio.look_cam.ui.device.DeviceRouteEntry
import com.pelvivio.look_cam.ui.device.add.AddDeviceLanRouteEntry
import com.pelvivio.look_cam.ui.device.add.AddDeviceMenuRouteEntry
import com.pelvivio.look_cam.ui.device.add.AddDeviceRouteEntry
import com.pelvivio.look_cam.ui.device.add.WifiConfigRouteEntry
import com.pelvivio.look_cam.ui.device.detail.DeviceDetailRouteEntry
import com.pelvivio.look_cam.ui.device.live.LiveViewRouteEntry
import com.pelvivio.look_cam.ui.device.multi.MultiPreviewRouteEntry
import com.pelvivio.look_cam.ui.device.playback.DeviceFilePlaybackRouteEntry
import com.pelvivio.look_cam.ui.device.settings.DeviceSettingsRouteEntry
import com.pelvivio.look_cam.ui.device.settings.alarm.AlarmSettingsRouteEntry
import com.pelvivio.look_cam.ui.device.settings.ir.IrSettingsRouteEntry
import com.pelvivio.look_cam.ui.device.settings.password.DevicePasswordRouteEntry
import com.pelvivio.look_cam.ui.device.settings.sd.SdCardSettingsRouteEntry
import com.pelvivio.look_cam.ui.download.DownloadCenterRouteEntry
import com.pelvivio.look_cam.ui.media.preview.LocalMediaPreviewRouteEntry
import com.pelvivio.look_cam.ui.message.MessageRouteEntry
import com.pelvivio.look_cam.ui.more.MoreRouteEntry
import com.pelvivio.look_cam.ui.more.logs.LogCompassRouteEntry
import com.pelvivio.look_cam.ui.more.logs.LogViewerRouteEntry
import com.pelvivio.look_cam.ui.photos.PhotosRouteEntry
import com.pelvivio.look_cam.ui.photos.legacy.PhotosLegacyRouteEntry
import com.pelvivio.look_cam.ui.privacy.PrivacyRouteEntry
import com.pelvivio.look_cam.ui.videos.SdVideoRouteEntry
import com.pelvivio.look_cam.ui.webview.WebViewRouteEntry

/**
 * Shared by the enter and exit halves of both transforms, so the incoming and outgoing screens
 * finish their slides together; changing it changes forward, back and predictive-back timing at
 * once.
 */
private const val NAVIGATION_TRANSITION_DURATION_MILLIS = 300

/**
 * Builds the whole navigation UI from the navigator on each recomposition and reports each
 * destination change to onDestinationChanged. onUiEvent is handed to most screens unchanged and is
 * not called by the host itself.
 */
@Composable
fun LookCamNavigationHost(
    navigator: LookCamNavigator,
    onDestinationChanged: (LookCamRoute, LookCamTopLevelTab) -> Unit,
    onUiEvent: (UiEvent) -> Unit
) {
    // With no current route the function returns before creating the Scaffold, so there is no bar,
    // no NavDisplay and no destination-changed call until the navigator has a route.
    val currentRoute = navigator.currentRoute ?: return
    val currentTopLevel = navigator.currentTopLevelTab
    // Both sizes are resolved once per recomposition and then reused by the bar and by every tab
    // icon.
    val bottomNavBarContentHeight = dimensionResource(R.dimen.bottom_nav_bar_content_height)
    val bottomNavItemIconSize = dimensionResource(R.dimen.bottom_nav_item_icon_size)
    // Each entry<T> block binds one route class to its screen, and inside the block `it` is the
    // typed route instance taken from the stack. The provider is only consulted when NavDisplay
    // resolves entries below, so a new route type needs a block here before it can be shown.
    val lookCamEntryProvider = entryProvider {
        entry<DeviceHomeRoute> {
            DeviceRouteEntry(
                route = it,
                navigator = navigator,
                onUiEvent = onUiEvent
            )
        }
        entry<PhotosHomeRoute> {
            PhotosRouteEntry(
                route = it,
                navigator = navigator,
                onUiEvent = onUiEvent
            )
        }
        // This tab screen receives navigator.state rather than the navigator, so it can read
        // navigation state but has no direct way to call navigator actions.
        entry<VideosHomeRoute> {
            SdVideoRouteEntry(
                route = it,
                navigationState = navigator.state,
                onUiEvent = onUiEvent
            )
        }
        entry<MessageHomeRoute> {
            MessageRouteEntry(
                route = it,
                navigator = navigator,
                onUiEvent = onUiEvent
            )
        }
        entry<MoreHomeRoute> {
            MoreRouteEntry(
                route = it,
                navigator = navigator,
                onUiEvent = onUiEvent
            )
        }
        // From here on, most screens get navigator::goBack as their up handler. That is the same
        // function NavDisplay uses for system back, so an in-screen back arrow and the system
        // gesture pop the stack in the same way.
        entry<PhotosLegacyRoute> {
            PhotosLegacyRouteEntry(
                route = it,
                navigator = navigator,
                onNavigateUp = navigator::goBack,
                onUiEvent = onUiEvent
            )
        }
        entry<MultiPreviewRoute> {
            MultiPreviewRouteEntry(
                route = it,
                navigator = navigator,
                onNavigateUp = navigator::goBack,
                onUiEvent = onUiEvent
            )
        }
        // This entry gets no onUiEvent, so the add-device menu cannot send UI events to the host
        // through this call.
        entry<AddDeviceMenuRoute> {
            AddDeviceMenuRouteEntry(
                route = it,
                onNavigateBack = navigator::goBack,
                navigator = navigator
            )
        }
        entry<AddDeviceRoute> {
            AddDeviceRouteEntry(
                route = it,
                navigator = navigator,
                onNavigateUp = navigator::goBack,
                onUiEvent = onUiEvent
            )
        }
        entry<AddDeviceLanRoute> {
            AddDeviceLanRouteEntry(
                route = it,
                navigationState = navigator.state,
                onNavigateUp = navigator::goBack,
                navigator = navigator,
                onUiEvent = onUiEvent
            )
        }
        entry<WifiConfigRoute> {
            WifiConfigRouteEntry(
                route = it,
                navigationState = navigator.state,
                onNavigateUp = navigator::goBack,
                navigator = navigator,
                onUiEvent = onUiEvent
            )
        }
        entry<DeviceSettingsRoute> {
            DeviceSettingsRouteEntry(
                route = it,
                navigationState = navigator.state,
                onNavigateUp = navigator::goBack,
                navigator = navigator,
                onUiEvent = onUiEvent
            )
        }
        entry<DevicePasswordRoute> {
            DevicePasswordRouteEntry(
                route = it,
                navigationState = navigator.state,
                onNavigateUp = navigator::goBack,
                navigator = navigator,
                onUiEvent = onUiEvent
            )
        }
        entry<SdCardSettingsRoute> {
            SdCardSettingsRouteEntry(
                route = it,
                navigationState = navigator.state,
                onNavigateUp = navigator::goBack,
                navigator = navigator,
                onUiEvent = onUiEvent
            )
        }
        entry<IrSettingsRoute> {
            IrSettingsRouteEntry(
                route = it,
                navigationState = navigator.state,
                onNavigateUp = navigator::goBack,
                navigator = navigator,
                onUiEvent = onUiEvent
            )
        }
        entry<AlarmSettingsRoute> {
            AlarmSettingsRouteEntry(
                route = it,
                navigationState = navigator.state,
                onNavigateUp = navigator::goBack,
                navigator = navigator,
                onUiEvent = onUiEvent
            )
        }
        entry<DeviceDetailRoute> {
            DeviceDetailRouteEntry(
                route = it,
                navigationState = navigator.state,
                onNavigateUp = navigator::goBack,
                onUiEvent = onUiEvent
            )
        }
        // About and Privacy take no route argument, because their screens are built without any
        // per-navigation data.
        entry<AboutRoute> {
            AboutRouteEntry(
                onNavigateUp = navigator::goBack,
                onUiEvent = onUiEvent
            )
        }
        entry<PrivacyRoute> {
            PrivacyRouteEntry(
                onNavigateUp = navigator::goBack,
                onUiEvent = onUiEvent
            )
        }
        // The viewer callback is the navigator's general navigate function, so the compass screen
        // chooses which route to push. A LogViewerRoute pushed this way is drawn by the entry that
        // follows.
        entry<LogCompassRoute> {
            LogCompassRouteEntry(
                onNavigateUp = navigator::goBack,
                onNavigateToViewer = navigator::navigate,
                onUiEvent = onUiEvent
            )
        }
        entry<LogViewerRoute> {
            LogViewerRouteEntry(
                route = it,
                onNavigateUp = navigator::goBack
            )
        }
        entry<LocalMediaPreviewRoute> {
            LocalMediaPreviewRouteEntry(
                route = it,
                navigationState = navigator.state,
                onNavigateUp = navigator::goBack,
                onUiEvent = onUiEvent
            )
        }
        entry<CloudStorageRoute> {
            CloudStorageRouteEntry(
                route = it,
                navigationState = navigator.state,
                onNavigateUp = navigator::goBack,
                onUiEvent = onUiEvent
            )
        }
        // This screen's parameters are named state and onNavigateBack instead of navigationState
        // and onNavigateUp. The names differ between entry functions, so match each screen's own
        // signature when adding arguments.
        entry<CloudHistoryRoute> {
            CloudHistoryRouteEntry(
                route = it,
                state = navigator.state,
                onNavigateBack = navigator::goBack,
                onUiEvent = onUiEvent
            )
        }
        // Here the back handler is onBack and the event sink is onEvent, but they receive the same
        // goBack and onUiEvent as the other screens.
        entry<CloudPlaybackRoute> {
            CloudPlaybackRouteEntry(
                route = it,
                navigationState = navigator.state,
                onBack = navigator::goBack,
                onEvent = onUiEvent
            )
        }
        // Only the route and the up handler are passed, so this player has no channel to raise UI
        // events to the host.
        entry<CloudVideoPlayerRoute> {
            CloudVideoPlayerRouteEntry(
                route = it,
                onNavigateUp = navigator::goBack
            )
        }
        entry<CloudFilesRoute> {
            CloudFilesRouteEntry(
                route = it,
                onNavigateUp = navigator::goBack,
                onUiEvent = onUiEvent
            )
        }
        entry<DownloadCenterRoute> {
            DownloadCenterRouteEntry(
                route = it,
                onNavigateUp = navigator::goBack,
                onUiEvent = onUiEvent
            )
        }
        entry<CloudDeleteRoute> {
            CloudDeleteRouteEntry(
                route = it,
                state = navigator.state,
                onNavigateUp = navigator::goBack,
                onUiEvent = onUiEvent
            )
        }
        entry<LiveViewRoute> {
            LiveViewRouteEntry(
                route = it,
                navigationState = navigator.state,
                onNavigateUp = navigator::goBack,
                onUiEvent = onUiEvent
            )
        }
        entry<DeviceFilePlaybackRoute> {
            DeviceFilePlaybackRouteEntry(
                route = it,
                onNavigateBack = navigator::goBack,
                onUiEvent = onUiEvent
            )
        }
        entry<CloudBuyRoute> {
            CloudBuyRouteEntry(
                route = it,
                navigationState = navigator.state,
                onNavigateUp = navigator::goBack,
                onUiEvent = onUiEvent
            )
        }
        entry<WebViewRoute> {
            WebViewRouteEntry(
                route = it,
                navigationState = navigator.state,
                onNavigateUp = navigator::goBack,
                onUiEvent = onUiEvent
            )
        }
    }
    // Keyed on the route's entryToken and the tab, so the callback runs once per new stack entry
    // or tab switch. A recomposition with the same keys does not run it again, while pushing
    // another instance of the same route class with a new token does.
    LaunchedEffect(currentRoute.entryToken, currentTopLevel) {
        onDestinationChanged(currentRoute, currentTopLevel)
    }
    // Zero content insets stop the Scaffold from adding system-bar padding to innerPadding. The
    // padding then comes only from the bottom bar's measured height, and is zero when the bar is
    // hidden.
    val noBottomInsets = WindowInsets(0, 0, 0, 0)
    Scaffold(
        contentWindowInsets = noBottomInsets,
        bottomBar = {
            if (navigator.state.isBottomBarVisible && LookCamNavRuntimeSpec.showBottomBar(currentRoute)) {
                // The bar appears only when the navigator's state allows it and the runtime spec
                // allows it for the current route. The Column stacks the tabs above an inset
                // spacer on one surface-colored background, so the area behind the system
                // navigation bar matches the tabs.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surface)
                ) {
                    // The fixed height and zero window insets keep the system navigation inset out
                    // of the bar's own size. Without zeroing them the inset would be counted both
                    // here and by the spacer below.
                    NavigationBar(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(bottomNavBarContentHeight),
                        containerColor = MaterialTheme.colorScheme.surface,
                        tonalElevation = 0.dp,
                        windowInsets = WindowInsets(0, 0, 0, 0)
                    ) {
                        // Tabs are drawn in the spec's list order. An item is highlighted when its
                        // tab equals the navigator's current top-level tab, and a click always
                        // calls selectTopLevel, even on the tab that is already selected.
                        LookCamNavRuntimeSpec.bottomNavItems.forEach { item ->
                            val selected = item.tab == currentTopLevel
                            // The icon has no content description because the always-shown text
                            // label already names the tab. The selected indicator is the primary
                            // color at 14% alpha, so it stays behind the primary-tinted icon and
                            // text without hiding them.
                            NavigationBarItem(
                                selected = selected,
                                onClick = { navigator.selectTopLevel(item.tab) },
                                icon = {
                                    Icon(
                                        painter = painterResource(item.iconRes),
                                        contentDescription = null,
                                        modifier = Modifier.size(bottomNavItemIconSize)
                                    )
                                },
                                label = { Text(text = stringResource(item.titleRes), maxLines = 1) },
                                alwaysShowLabel = true,
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = MaterialTheme.colorScheme.primary,
                                    selectedTextColor = MaterialTheme.colorScheme.primary,
                                    indicatorColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.14f),
                                    unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                    unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            )
                        }
                    }
                    // Fills the space behind the system navigation bar below the tabs.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .windowInsetsBottomHeight(WindowInsets.navigationBars)
                    )
                }
            }
        }
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .consumeWindowInsets(innerPadding),
            contentAlignment = Alignment.TopStart
        ) {
            // The entries are rebuilt from navigator.state on every recomposition using the
            // provider above. Predictive back reuses the normal pop transform, so a back gesture
            // preview moves the screens the same way a finished back navigation does.
            NavDisplay(
                entries = navigator.state.toDecoratedEntries(
                    entryProvider = lookCamEntryProvider
                ),
                transitionSpec = { lookCamForwardNavigationTransform() },
                popTransitionSpec = { lookCamBackNavigationTransform() },
                predictivePopTransitionSpec = { lookCamBackNavigationTransform() },
                onBack = navigator::goBack
            )
        }
    }
}

/**
 * On a forward move the new screen enters from a full width to the right while the old one drifts
 * left by only a third of the width. For example, with a width of 1080 px the incoming screen
 * starts at x = 1080 and the outgoing one ends at x = -360. A null sizeTransform means the
 * container's size is not animated.
 */
private fun lookCamForwardNavigationTransform(): ContentTransform =
    ContentTransform(
        targetContentEnter = slideInHorizontally(
            animationSpec = tween(NAVIGATION_TRANSITION_DURATION_MILLIS)
        ) { fullWidth -> fullWidth },
        initialContentExit = slideOutHorizontally(
            animationSpec = tween(NAVIGATION_TRANSITION_DURATION_MILLIS)
        ) { fullWidth -> -fullWidth / 3 },
        sizeTransform = null
    )

/**
 * This mirrors the forward transform: the revealed screen starts a third of the width to the left
 * and the popped screen leaves a full width to the right. The offset uses integer division, so a
 * width of 1000 px gives a start of -333 and an exit of 1000.
 */
private fun lookCamBackNavigationTransform(): ContentTransform =
    ContentTransform(
        targetContentEnter = slideInHorizontally(
            animationSpec = tween(NAVIGATION_TRANSITION_DURATION_MILLIS)
        ) { fullWidth -> -fullWidth / 3 },
        initialContentExit = slideOutHorizontally(
            animationSpec = tween(NAVIGATION_TRANSITION_DURATION_MILLIS)
        ) { fullWidth -> fullWidth },
        sizeTransform = null
    )

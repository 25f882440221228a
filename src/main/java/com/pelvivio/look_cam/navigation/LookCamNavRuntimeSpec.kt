/*
 * Holds the fixed navigation table for five top-level tabs and turns typed LookCamRoute values
 * into the ids, flags and argument Bundles that fragment navigation uses. Two lists describe each
 * tab: one as a bottom bar item and one as a nested graph. Both use the same id resource for a
 * tab, so a menu item id and a graph id name the same tab. Every argument Bundle starts from
 * internalArgs, which stores the route's entry token. Routes scoped to a device then add deviceId
 * through deviceIdArgs.
 */
package com.pelvivio.look_cam.navigation

import android.os.Bundle
import androidx.core.os.bundleOf
import com.pelvivio.look_cam.R

/**
 * A stateless singleton; all its lists are built once and only read afterwards.
 */
object LookCamNavRuntimeSpec {

    /**
     * The list order is the left-to-right order of the bottom bar items. Each itemId is the same
     * resource as the graphId of the matching entry in topLevelGraphs.
     */
    val bottomNavItems: List<LookCamBottomNavItemSpec> = listOf(
        LookCamBottomNavItemSpec(
            tab = LookCamTopLevelTab.Device,
            itemId = R.id.navigation_device,
            iconRes = R.drawable.cam_icon,
            titleRes = R.string.tabbar_device,
        ),
        LookCamBottomNavItemSpec(
            tab = LookCamTopLevelTab.Photos,
            itemId = R.id.navigation_photos,
            iconRes = R.drawable.photo_icon,
            titleRes = R.string.tabbar_photos,
        ),
        LookCamBottomNavItemSpec(
            tab = LookCamTopLevelTab.Videos,
            itemId = R.id.navigation_videos,
            iconRes = R.drawable.video_icon,
            titleRes = R.string.tabbar_videos,
        ),
        LookCamBottomNavItemSpec(
            tab = LookCamTopLevelTab.Message,
            itemId = R.id.navigation_message,
            iconRes = R.drawable.tab_icon_message_pressed,
            titleRes = R.string.tabbar_message,
        ),
        LookCamBottomNavItemSpec(
            tab = LookCamTopLevelTab.More,
            itemId = R.id.navigation_more,
            iconRes = R.drawable.more_icon,
            titleRes = R.string.tabbar_more,
        ),
    )

    /**
     * Each tab owns one nested graph. Its destinationIds set holds every screen that stays inside
     * that tab, including the start destination itself. The sets do not overlap, so a destination
     * id belongs to at most one tab.
     */
    val topLevelGraphs: List<LookCamTopLevelGraphSpec> = listOf(
        LookCamTopLevelGraphSpec(
            tab = LookCamTopLevelTab.Device,
            graphId = R.id.navigation_device,
            startDestinationId = R.id.deviceHomeFragment,
            destinationIds = setOf(
                R.id.deviceHomeFragment,
                R.id.multiPreviewFragment,
                R.id.addDeviceMenuFragment,
                R.id.addDeviceFragment,
                R.id.addDeviceLanFragment,
                R.id.wifiConfigFragment,
                R.id.deviceSettingsFragment,
                R.id.devicePasswordFragment,
                R.id.sdCardSettingsFragment,
                R.id.irSettingsFragment,
                R.id.alarmSettingsFragment,
                R.id.deviceDetailFragment,
            ),
        ),
        LookCamTopLevelGraphSpec(
            tab = LookCamTopLevelTab.Photos,
            graphId = R.id.navigation_photos,
            startDestinationId = R.id.photosHomeFragment,
            destinationIds = setOf(
                R.id.photosHomeFragment,
                R.id.photosLegacyFragment,
            ),
        ),
        LookCamTopLevelGraphSpec(
            tab = LookCamTopLevelTab.Videos,
            graphId = R.id.navigation_videos,
            startDestinationId = R.id.videosHomeFragment,
            destinationIds = setOf(R.id.videosHomeFragment),
        ),
        LookCamTopLevelGraphSpec(
            tab = LookCamTopLevelTab.Message,
            graphId = R.id.navigation_message,
            startDestinationId = R.id.messageHomeFragment,
            destinationIds = setOf(R.id.messageHomeFragment),
        ),
        LookCamTopLevelGraphSpec(
            tab = LookCamTopLevelTab.More,
            graphId = R.id.navigation_more,
            startDestinationId = R.id.moreHomeFragment,
            destinationIds = setOf(
                R.id.moreHomeFragment,
                R.id.aboutFragment,
                R.id.privacyFragment,
                R.id.logCompassFragment,
                R.id.logViewerFragment,
            ),
        ),
    )

    /**
     * These destinations appear in none of the tab graphs' destinationIds sets, so they cannot be
     * mapped back to a single owning tab.
     */
    val sharedDestinationIds: Set<Int> = setOf(
        R.id.localMediaPreviewFragment,
        R.id.cloudStorageFragment,
        R.id.cloudHistoryFragment,
        R.id.cloudPlaybackFragment,
        R.id.cloudVideoPlayerFragment,
        R.id.cloudFilesFragment,
        R.id.cloudDeleteFragment,
        R.id.liveViewFragment,
        R.id.deviceFilePlaybackFragment,
        R.id.cloudBuyFragment,
        R.id.webViewFragment,
    )

    /**
     * Both this lookup and startDestinationId go through topLevelGraph, so they read the same
     * graph entry for a tab.
     */
    fun graphId(tab: LookCamTopLevelTab): Int = topLevelGraph(tab).graphId

    fun startDestinationId(tab: LookCamTopLevelTab): Int = topLevelGraph(tab).startDestinationId

    /**
     * first throws NoSuchElementException when no item matches. Every tab currently has exactly
     * one bottom bar item, so any tab value resolves.
     */
    fun bottomNavItemId(tab: LookCamTopLevelTab): Int =
        bottomNavItems.first { it.tab == tab }.itemId

    /**
     * A graph id that is not one of the five tab graphs throws NoSuchElementException rather than
     * returning null. For example, R.id.navigation_photos gives Photos, and tabForBottomNavItem
     * gives the same tab for that id.
     */
    fun tabForGraphId(graphId: Int): LookCamTopLevelTab =
        topLevelGraphs.first { it.graphId == graphId }.tab

    fun tabForBottomNavItem(itemId: Int): LookCamTopLevelTab =
        bottomNavItems.first { it.itemId == itemId }.tab

    /**
     * The typed counterpart of startDestinationId. destinationId(startRoute(tab)) yields the same
     * fragment id as startDestinationId(tab) for every tab.
     */
    fun startRoute(tab: LookCamTopLevelTab): LookCamRoute =
        when (tab) {
            LookCamTopLevelTab.Device -> DeviceHomeRoute
            // This is the only start route built by a constructor call. Each call gives a new
            // instance that carries its default arguments.
            LookCamTopLevelTab.Photos -> PhotosHomeRoute()
            LookCamTopLevelTab.Videos -> VideosHomeRoute
            LookCamTopLevelTab.Message -> MessageHomeRoute
            LookCamTopLevelTab.More -> MoreHomeRoute
        }

    /**
     * The when has no else branch, so each route type needs its own entry. DownloadCenterRoute has
     * no id of its own here and resolves to the More home destination.
     */
    fun destinationId(route: LookCamRoute): Int =
        when (route) {
            is DeviceHomeRoute -> R.id.deviceHomeFragment
            is PhotosHomeRoute -> R.id.photosHomeFragment
            is VideosHomeRoute -> R.id.videosHomeFragment
            is MessageHomeRoute -> R.id.messageHomeFragment
            is MoreHomeRoute -> R.id.moreHomeFragment
            is PhotosLegacyRoute -> R.id.photosLegacyFragment
            is MultiPreviewRoute -> R.id.multiPreviewFragment
            is AddDeviceMenuRoute -> R.id.addDeviceMenuFragment
            is AddDeviceRoute -> R.id.addDeviceFragment
            is AddDeviceLanRoute -> R.id.addDeviceLanFragment
            is WifiConfigRoute -> R.id.wifiConfigFragment
            is DeviceSettingsRoute -> R.id.deviceSettingsFragment
            is DevicePasswordRoute -> R.id.devicePasswordFragment
            is SdCardSettingsRoute -> R.id.sdCardSettingsFragment
            is IrSettingsRoute -> R.id.irSettingsFragment
            is AlarmSettingsRoute -> R.id.alarmSettingsFragment
            is DeviceDetailRoute -> R.id.deviceDetailFragment
            is AboutRoute -> R.id.aboutFragment
            is PrivacyRoute -> R.id.privacyFragment
            is LogCompassRoute -> R.id.logCompassFragment
            is LogViewerRoute -> R.id.logViewerFragment
            is LocalMediaPreviewRoute -> R.id.localMediaPreviewFragment
            is CloudStorageRoute -> R.id.cloudStorageFragment
            is CloudHistoryRoute -> R.id.cloudHistoryFragment
            is CloudPlaybackRoute -> R.id.cloudPlaybackFragment
            is CloudVideoPlayerRoute -> R.id.cloudVideoPlayerFragment
            is CloudFilesRoute -> R.id.cloudFilesFragment
            is DownloadCenterRoute -> R.id.moreHomeFragment
            is CloudDeleteRoute -> R.id.cloudDeleteFragment
            is LiveViewRoute -> R.id.liveViewFragment
            is DeviceFilePlaybackRoute -> R.id.deviceFilePlaybackFragment
            is CloudBuyRoute -> R.id.cloudBuyFragment
            is WebViewRoute -> R.id.webViewFragment
        }

    /**
     * Only the five tab home routes and PhotosLegacyRoute keep the bottom bar visible. Every other
     * route, including all shared destinations, hides it.
     */
    fun showBottomBar(route: LookCamRoute): Boolean =
        when (route) {
            is DeviceHomeRoute,
            is PhotosHomeRoute,
            is VideosHomeRoute,
            is MessageHomeRoute,
            is MoreHomeRoute,
            is PhotosLegacyRoute,
            -> true

            else -> false
        }

    /**
     * Only these five full-screen viewing routes allow landscape. Any route not listed stays in
     * portrait.
     */
    fun supportsLandscape(route: LookCamRoute): Boolean =
        when (route) {
            is LiveViewRoute,
            is MultiPreviewRoute,
            is CloudPlaybackRoute,
            is CloudVideoPlayerRoute,
            is DeviceFilePlaybackRoute,
            -> true

            else -> false
        }

    /**
     * Every branch starts from internalArgs or deviceIdArgs, so every Bundle holds the entry token
     * key. Routes without fields of their own get only that token.
     */
    fun fragmentArguments(route: LookCamRoute): Bundle =
        when (route) {
            is DeviceHomeRoute,
            is VideosHomeRoute,
            is MessageHomeRoute,
            is MoreHomeRoute,
            is PhotosLegacyRoute,
            is MultiPreviewRoute,
            is AddDeviceMenuRoute,
            is AboutRoute,
            is PrivacyRoute,
            is LogCompassRoute,
            is DownloadCenterRoute,
            -> internalArgs(route)

            is PhotosHomeRoute -> internalArgs(route).apply {
                // PhotosHomeRoute and CloudVideoPlayerRoute write deviceId themselves, not through
                // deviceIdArgs. That helper rejects route types it does not list.
                putString("deviceId", route.deviceId)
                putBoolean("openVideo", route.openVideo)
            }

            is AddDeviceRoute -> internalArgs(route).apply {
                putString("entryMode", route.entryMode)
            }

            is AddDeviceLanRoute -> internalArgs(route).apply {
                putString("searchMode", route.searchMode)
                putString("selectionAction", route.selectionAction)
                putBoolean("finishAfterAction", route.finishAfterAction)
            }

            is WifiConfigRoute -> deviceIdArgs(route).apply {
                // source and successExit are stored as their name strings, so the receiving side
                // has to map the strings back to values.
                putString("source", route.source.name)
                putString("successExit", route.successExit.name)
                putString("connectionMode", route.connectionMode)
                putBoolean("refreshStatusOnFailedExit", route.refreshStatusOnFailedExit)
            }

            is DeviceSettingsRoute -> deviceIdArgs(route)
            is DevicePasswordRoute -> deviceIdArgs(route)
            is SdCardSettingsRoute -> deviceIdArgs(route)
            is IrSettingsRoute -> deviceIdArgs(route)
            is AlarmSettingsRoute -> deviceIdArgs(route)
            is DeviceDetailRoute -> deviceIdArgs(route)

            is LogViewerRoute -> internalArgs(route).apply {
                putString("logSource", route.logSource)
                putString("logFileName", route.logFileName)
            }

            is LocalMediaPreviewRoute -> internalArgs(route).apply {
                putInt("mediaPreviewStartIndex", route.mediaPreviewStartIndex)
                putString("mediaPreviewStartPath", route.mediaPreviewStartPath)
                putString("mediaPreviewSource", route.mediaPreviewSource)
                putString("titleText", route.titleText)
                // putStringArrayList accepts only an ArrayList, so urlList is copied into one
                // before it is stored.
                putStringArrayList("urlList", ArrayList(route.urlList))
            }

            is CloudStorageRoute -> deviceIdArgs(route).apply {
                putString("cloudEntry", route.entry)
            }

            is CloudHistoryRoute -> deviceIdArgs(route)
            is CloudPlaybackRoute -> deviceIdArgs(route)
            is CloudVideoPlayerRoute -> internalArgs(route).apply {
                putString("deviceId", route.deviceId)
                putString("deviceDisplayName", route.deviceDisplayName)
                putString("titleText", route.titleText)
                putString("url", route.url)
                putStringArrayList("urlList", ArrayList(route.urlList))
                putString("localPath", route.localPath)
                // The durations are stored as a primitive long array through toLongArray, because
                // putLongArray takes a LongArray.
                putLongArray("playlistItemDurationsMs", route.playlistItemDurationsMs.toLongArray())
            }

            is CloudFilesRoute -> deviceIdArgs(route).apply {
                putString("deviceDisplayName", route.deviceDisplayName)
                putBoolean("localMode", route.localMode)
            }

            is CloudDeleteRoute -> deviceIdArgs(route)

            is LiveViewRoute -> deviceIdArgs(route)

            is DeviceFilePlaybackRoute -> deviceIdArgs(route).apply {
                putString("remotePath", route.remotePath)
                putString("fileName", route.fileName)
            }

            is CloudBuyRoute -> deviceIdArgs(route)

            is WebViewRoute -> internalArgs(route).apply {
                putInt("titleResId", route.titleResId)
                putInt("urlResId", route.urlResId)
                putString("titleText", route.titleText)
                // WebViewRoute stores both resource ids and literal strings for its title and url,
                // and leaves the receiving fragment to decide which to use.
                putString("url", route.url)
            }
        }

    // Argument keys visible to fragments, without the internal entry token.
    fun publicArgumentKeys(route: LookCamRoute): List<String> =
        fragmentArguments(route)
            .keySet()
            .filterNot { it == "_lookcam_nav_entry_token" }
            .sorted()

    /**
     * This lookup is shared by graphId and startDestinationId. An unlisted tab throws
     * NoSuchElementException.
     */
    private fun topLevelGraph(tab: LookCamTopLevelTab): LookCamTopLevelGraphSpec =
        topLevelGraphs.first { it.tab == tab }

    /**
     * Every Bundle starts with this token entry. publicArgumentKeys removes it, so for
     * DeviceSettingsRoute the full keys are the token and deviceId, while the public list is
     * ["deviceId"].
     */
    private fun internalArgs(route: LookCamRoute): Bundle = bundleOf(
        "_lookcam_nav_entry_token" to route.entryToken,
    )

    /**
     * Used only for routes that carry a deviceId field. It adds that field on top of the entry
     * token from internalArgs.
     */
    private fun deviceIdArgs(route: LookCamRoute): Bundle {
        val bundle = internalArgs(route)
        // The route types listed here match the ones that fragmentArguments passes to this helper.
        // A route type added to one list without the other reaches the error branch and throws
        // IllegalStateException at runtime.
        when (route) {
            is DeviceSettingsRoute -> bundle.putString("deviceId", route.deviceId)
            is DevicePasswordRoute -> bundle.putString("deviceId", route.deviceId)
            is SdCardSettingsRoute -> bundle.putString("deviceId", route.deviceId)
            is IrSettingsRoute -> bundle.putString("deviceId", route.deviceId)
            is AlarmSettingsRoute -> bundle.putString("deviceId", route.deviceId)
            is DeviceDetailRoute -> bundle.putString("deviceId", route.deviceId)
            is WifiConfigRoute -> bundle.putString("deviceId", route.deviceId)
            is CloudStorageRoute -> bundle.putString("deviceId", route.deviceId)
            is CloudHistoryRoute -> bundle.putString("deviceId", route.deviceId)
            is CloudPlaybackRoute -> bundle.putString("deviceId", route.deviceId)
            is CloudFilesRoute -> bundle.putString("deviceId", route.deviceId)
            is CloudDeleteRoute -> bundle.putString("deviceId", route.deviceId)
            is LiveViewRoute -> bundle.putString("deviceId", route.deviceId)
            is DeviceFilePlaybackRoute -> bundle.putString("deviceId", route.deviceId)
            is CloudBuyRoute -> bundle.putString("deviceId", route.deviceId)
            else -> error("Unsupported device route: $route")
        }
        // The caller may still add keys to the returned Bundle, as the apply blocks in
        // fragmentArguments do.
        return bundle
    }
}

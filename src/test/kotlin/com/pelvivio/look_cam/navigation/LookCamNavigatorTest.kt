/*
 * Robolectric tests of LookCamNavigator, built on plain NavBackStacks without Compose. They check
 * that each of the five tabs keeps its own stack, and that routes tied to a tab are pushed onto
 * that tab's stack. They also cover back handling across tabs, popping a tab to its root, and
 * saving and restoring handle state.
 */
package com.pelvivio.look_cam.navigation

import androidx.compose.runtime.mutableStateOf
import androidx.navigation3.runtime.NavBackStack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LookCamNavigatorTest {

    /** Built the way rememberLookCamNavigationState builds it: one stack per tab, each at its root. */
    private fun navigator(restored: android.os.Bundle? = null): LookCamNavigator {
        // linkedMapOf keeps the tabs in enum order.
        val stacks = linkedMapOf<LookCamTopLevelTab, NavBackStack<LookCamRoute>>()
        // Each stack starts with its tab's start route, which is the root that pops and the bottom
        // bar check refer to.
        LookCamTopLevelTab.entries.forEach { stacks[it] = NavBackStack(LookCamNavRuntimeSpec.startRoute(it)) }
        return LookCamNavigator(
            LookCamNavigationState(
                selectedTopLevelState = mutableStateOf(LookCamNavigationState.START_TAB),
                bottomBarVisibleState = mutableStateOf(true),
                backStacks = stacks,
                restoredHandleState = restored,
            )
        )
    }

    @Test
    fun fiveTabsKeepTheirOwnStacksAndBottomBarShowsOnlyOnRoots() {
        val nav = navigator()
        assertEquals(LookCamTopLevelTab.Device, nav.currentTopLevelTab)
        assertTrue(LookCamNavRuntimeSpec.showBottomBar(nav.currentRoute!!))

        // The route names its own tab, Device, which is the selected tab here.
        val live = LiveViewRoute(LookCamTopLevelTab.Device, "CAM-1")
        nav.navigate(live)
        assertEquals(live, nav.currentRoute)
        assertFalse(LookCamNavRuntimeSpec.showBottomBar(nav.currentRoute!!))

        nav.selectTopLevel(LookCamTopLevelTab.More)
        assertEquals(MoreHomeRoute, nav.currentRoute)
        nav.navigate(AboutRoute)
        // More now has AboutRoute on top. Each other tab is still at its untouched root, with the
        // bar showing.
        for (tab in listOf(LookCamTopLevelTab.Photos, LookCamTopLevelTab.Videos, LookCamTopLevelTab.Message)) {
            nav.selectTopLevel(tab)
            assertEquals(LookCamNavRuntimeSpec.startRoute(tab), nav.currentRoute)
            assertTrue(LookCamNavRuntimeSpec.showBottomBar(nav.currentRoute!!))
        }

        // Returning to a tab shows the route that was on top when it was left, so Device and More
        // kept their pushed entries.
        nav.selectTopLevel(LookCamTopLevelTab.Device)
        assertEquals(live, nav.currentRoute)
        nav.selectTopLevel(LookCamTopLevelTab.More)
        assertEquals(AboutRoute, nav.currentRoute)
    }

    @Test
    fun backPopsWithinTabThenReturnsToDeviceThenLeavesExitToCaller() {
        val nav = navigator()
        // This route is tied to Videos, so navigating from Device switches the selected tab and
        // pushes the route onto Videos.
        nav.navigate(CloudHistoryRoute(LookCamTopLevelTab.Videos, "CAM-1"))
        assertEquals(LookCamTopLevelTab.Videos, nav.currentTopLevelTab)

        // The first back pops to the Videos root. The second back, made at a root other than
        // Device, switches to Device. The third back, made at Device's root, returns false so that
        // the caller can exit.
        assertTrue(nav.goBack())
        assertEquals(VideosHomeRoute, nav.currentRoute)
        assertTrue(nav.goBack())
        assertEquals(LookCamTopLevelTab.Device, nav.currentTopLevelTab)
        assertFalse(nav.goBack())
    }

    @Test
    fun popToTopLevelAndTopLevelRouteDropEntriesAboveTheRoot() {
        val nav = navigator()
        nav.navigate(AddDeviceMenuRoute)
        val live = LiveViewRoute(LookCamTopLevelTab.Device, "CAM-1")
        nav.navigate(live)
        // Stores a value in the live entry's handle so that the pop below can be checked to clear
        // it.
        nav.state.entryHandle(live)["k"] = 1
        nav.selectTopLevel(LookCamTopLevelTab.Photos)

        // popToTopLevel selects Device as well as trimming its stack. Both AddDeviceMenuRoute and
        // the live view are removed, even though Photos was selected.
        nav.popToTopLevel(LookCamTopLevelTab.Device)
        assertEquals(LookCamTopLevelTab.Device, nav.currentTopLevelTab)
        assertEquals(listOf<LookCamRoute>(DeviceHomeRoute), nav.state.backStacks.getValue(LookCamTopLevelTab.Device).toList())
        // The popped entry's handle went with it.
        assertNull(nav.state.entryHandle(live).get<Int>("k"))

        // PrivacyRoute goes onto the More stack even though Device is selected, as the last
        // assertion shows.
        nav.navigate(PrivacyRoute)
        // Navigating to a Photos root with a deviceId replaces the Photos root instead of stacking
        // on it, leaving a stack of one entry.
        nav.navigate(PhotosHomeRoute(deviceId = "CAM-2"))
        assertEquals(LookCamTopLevelTab.Photos, nav.currentTopLevelTab)
        assertEquals(listOf<LookCamRoute>(PhotosHomeRoute(deviceId = "CAM-2")), nav.state.backStacks.getValue(LookCamTopLevelTab.Photos).toList())
        assertEquals(PrivacyRoute, nav.state.backStacks.getValue(LookCamTopLevelTab.More).last())
    }

    @Test
    fun graphHandlesSurviveSaveAndRestore() {
        val nav = navigator()
        nav.graphHandle(LookCamTopLevelTab.Message)["messagePushDeviceId"] = "CAM-9"
        // The saved Bundle holds the graph handles, so they can be passed back in as
        // restoredHandleState.
        val saved = nav.saveHandlesState()

        val restored = navigator(saved)
        assertEquals("CAM-9", restored.graphHandle(LookCamTopLevelTab.Message).get<String>("messagePushDeviceId"))
    }
}

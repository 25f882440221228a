package com.pelvivio.look_cam.navigation

import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModelStore
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.runtime.rememberDecoratedNavEntries
import androidx.navigation3.runtime.rememberSaveableStateHolderNavEntryDecorator

class LookCamNavigationState(
    private val selectedTopLevelState: MutableState<LookCamTopLevelTab>,
    private val bottomBarVisibleState: MutableState<Boolean>,
    val backStacks: LinkedHashMap<LookCamTopLevelTab, NavBackStack<LookCamRoute>>,
    restoredHandleState: Bundle?,
) {
    var selectedTopLevel: LookCamTopLevelTab
        get() = selectedTopLevelState.value
        set(value) {
            selectedTopLevelState.value = value
        }

    var isBottomBarVisible: Boolean
        get() = bottomBarVisibleState.value
        set(value) {
            bottomBarVisibleState.value = value
        }

    /**
     * One handle per tab is created up front, so graphHandle never misses.
     */
    private val graphHandles = LookCamTopLevelTab.entries.associateWith { SavedStateHandle() }
    private val entryHandles = mutableMapOf<String, SavedStateHandle>()
    private val routeViewModelStores = mutableMapOf<String, ViewModelStore>()

    init {
        // Creates a handle for every route on any stack before restoring, so restore fills
        // existing handles.
        syncKnownEntryHandles()
        restoreHandles(restoredHandleState)
    }

    /**
     * Throws if the selected tab has no stack or its stack is empty.
     */
    fun currentRoute(): LookCamRoute = backStacks.getValue(selectedTopLevel).last()

    fun activeTopLevelTabs(): List<LookCamTopLevelTab> =
        if (selectedTopLevel == START_TAB) listOf(START_TAB) else listOf(START_TAB, selectedTopLevel)

    fun activeRoutes(): List<LookCamRoute> =
        activeTopLevelTabs().flatMap { tab -> backStacks.getValue(tab).toList() }

    fun graphHandle(tab: LookCamTopLevelTab): SavedStateHandle = graphHandles.getValue(tab)

    fun entryHandle(route: LookCamRoute): SavedStateHandle =
        entryHandles.getOrPut(route.entryToken) { SavedStateHandle() }

    fun routeViewModelStore(route: LookCamRoute): ViewModelStore =
        routeViewModelStores.getOrPut(route.entryToken) { ViewModelStore() }

    fun previousEntryHandle(route: LookCamRoute): SavedStateHandle? {
        val routes = activeRoutes()
        // An unknown route gives index -1, and the first route gives 0; both return null.
        val index = routes.indexOfLast { it.entryToken == route.entryToken }
        return routes.getOrNull(index - 1)?.let(::entryHandle)
    }

    fun removeEntryHandle(route: LookCamRoute) {
        // Top-level and fixed singleton routes keep their handles and stores.
        if (route !is LookCamTopLevelRoute && route != PhotosLegacyRoute &&
            route != AboutRoute && route != PrivacyRoute && route != LogCompassRoute
        ) {
            entryHandles.remove(route.entryToken)
            // Clearing the removed store releases the view models it holds.
            routeViewModelStores.remove(route.entryToken)?.clear()
        }
    }

    /**
     * Only handles are saved; view model stores are not.
     */
    fun saveHandlesState(): Bundle = Bundle().apply {
        putBundle(GRAPH_HANDLES_KEY, Bundle().apply {
            graphHandles.forEach { (tab, handle) -> putBundle(tab.name, handle.toBundle()) }
        })
        putBundle(ENTRY_HANDLES_KEY, Bundle().apply {
            entryHandles.forEach { (routeToken, handle) -> putBundle(routeToken, handle.toBundle()) }
        })
    }

    @Composable
    fun toDecoratedEntries(
        entryProvider: (LookCamRoute) -> NavEntry<LookCamRoute>,
    ): List<NavEntry<LookCamRoute>> {
        // Every stack is decorated on each composition, so the remember calls stay in the same
        // order whichever tab is selected.
        val decoratedEntries = backStacks.mapValues { (_, backStack) ->
            val decorators = listOf(rememberSaveableStateHolderNavEntryDecorator<LookCamRoute>())
            rememberDecoratedNavEntries(backStack, decorators, entryProvider)
        }

        // Start tab entries always come first; another selected tab's entries sit on top of them.
        return activeTopLevelTabs().flatMap { key -> decoratedEntries[key] ?: emptyList() }
    }

    private fun syncKnownEntryHandles() {
        backStacks.values.asSequence().flatMap { it.asSequence() }.forEach(::entryHandle)
    }

    private fun restoreHandles(state: Bundle?) {
        state ?: return

        state.getBundle(GRAPH_HANDLES_KEY)?.let { bundle ->
            LookCamTopLevelTab.entries.forEach { tab ->
                bundle.getBundle(tab.name)?.restoreInto(graphHandle(tab))
            }
        }

        // Saved entries whose token matches no route on a stack are ignored.
        state.getBundle(ENTRY_HANDLES_KEY)?.let { bundle ->
            backStacks.values.asSequence()
                .flatMap { it.asSequence() }
                .forEach { route ->
                    bundle.getBundle(route.entryToken)?.restoreInto(entryHandle(route))
                }
        }
    }

    companion object {
        private const val GRAPH_HANDLES_KEY = "graphHandles"
        private const val ENTRY_HANDLES_KEY = "entryHandles"
        val START_TAB = LookCamTopLevelTab.Device
    }
}

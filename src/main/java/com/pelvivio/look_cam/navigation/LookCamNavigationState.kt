/*
 * Holds the tab navigation state: one back stack per top-level tab, the selected tab and bottom
 * bar visibility. Alongside the stacks it keeps a SavedStateHandle per tab and per route entry
 * token, and a ViewModelStore per entry token. The Compose factory builds the stacks and passes in
 * any saved handle Bundle, which the constructor restores right after creating handles for routes
 * already on the stacks. saveHandlesState writes the handles back to a Bundle through the
 * extension helpers at the end of the file, and those helpers throw on values a Bundle cannot
 * hold.
 */
package com.pelvivio.look_cam.navigation

import android.os.Bundle
import android.os.Parcelable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModelStore
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.runtime.rememberDecoratedNavEntries
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.runtime.rememberSaveableStateHolderNavEntryDecorator
import java.io.Serializable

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
     * One handle per tab enum entry, created eagerly, so graphHandle never misses for a valid tab.
     */
    private val graphHandles = LookCamTopLevelTab.entries.associateWith { SavedStateHandle() }
    /**
     * Keyed by entryToken, so two routes with the same token share one handle.
     */
    private val entryHandles = mutableMapOf<String, SavedStateHandle>()
    private val routeViewModelStores = mutableMapOf<String, ViewModelStore>()

    init {
        // Runs before restore so every route on the stacks already has a handle; restore then
        // fills only handles for routes still on a stack, and saved entries for other tokens are
        // ignored.
        syncKnownEntryHandles()
        restoreHandles(restoredHandleState)
    }

    /**
     * Throws if the selected tab's stack is empty.
     */
    fun currentRoute(): LookCamRoute = backStacks.getValue(selectedTopLevel).last()

    /**
     * The start tab always comes first; with Photos selected this gives [Device, Photos].
     */
    fun activeTopLevelTabs(): List<LookCamTopLevelTab> =
        if (selectedTopLevel == START_TAB) listOf(START_TAB) else listOf(START_TAB, selectedTopLevel)

    fun activeRoutes(): List<LookCamRoute> =
        activeTopLevelTabs().flatMap { tab -> backStacks.getValue(tab).toList() }

    fun graphHandle(tab: LookCamTopLevelTab): SavedStateHandle = graphHandles.getValue(tab)

    fun entryHandle(route: LookCamRoute): SavedStateHandle =
        entryHandles.getOrPut(route.entryToken) { SavedStateHandle() }

    fun routeViewModelStore(route: LookCamRoute): ViewModelStore =
        routeViewModelStores.getOrPut(route.entryToken) { ViewModelStore() }

    /**
     * Searches the combined active list, so a tab's root sees the top of the Device stack as its
     * predecessor. With [DeviceHome, X, PhotosHome], PhotosHome gives index 2 and X's handle; the
     * first route gives index 0 and getOrNull(-1) returns null, and an absent token gives -1 and
     * also null.
     */
    fun previousEntryHandle(route: LookCamRoute): SavedStateHandle? {
        val routes = activeRoutes()
        val index = routes.indexOfLast { it.entryToken == route.entryToken }
        return routes.getOrNull(index - 1)?.let(::entryHandle)
    }

    fun removeEntryHandle(route: LookCamRoute) {
        // Top-level and fixed singleton routes keep their handles and stores.
        if (route !is LookCamTopLevelRoute && route != PhotosLegacyRoute &&
            route != AboutRoute && route != PrivacyRoute && route != LogCompassRoute
        ) {
            entryHandles.remove(route.entryToken)
            // The store is cleared after removal so its view models are cleared along with the map
            // entry.
            routeViewModelStores.remove(route.entryToken)?.clear()
        }
    }

    /**
     * Tabs are keyed by enum name and entries by token; any value a Bundle cannot hold makes this
     * throw.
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
        // Every stack is decorated on each call, not just the active ones, so the number and order
        // of remember calls stay the same whatever tab is selected.
        val decoratedEntries = backStacks.mapValues { (_, backStack) ->
            val decorators = listOf(rememberSaveableStateHolderNavEntryDecorator<LookCamRoute>())
            rememberDecoratedNavEntries(backStack, decorators, entryProvider)
        }

        return activeTopLevelTabs().flatMap { key -> decoratedEntries[key] ?: emptyList() }
    }

    private fun syncKnownEntryHandles() {
        backStacks.values.asSequence().flatMap { it.asSequence() }.forEach(::entryHandle)
    }

    private fun restoreHandles(state: Bundle?) {
        // A null Bundle leaves all handles empty.
        state ?: return

        state.getBundle(GRAPH_HANDLES_KEY)?.let { bundle ->
            LookCamTopLevelTab.entries.forEach { tab ->
                bundle.getBundle(tab.name)?.restoreInto(graphHandle(tab))
            }
        }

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

/**
 * Creates a [LookCamNavigationState] that is saveable across Activity recreation.
 */
@Composable
fun rememberLookCamNavigationState(
    restoredHandleState: Bundle?,
): LookCamNavigationState {
    // Only the selected tab survives recreation here; the bottom bar state below resets to true
    // whenever the remember block reruns.
    val selectedTopLevel = rememberSaveable {
        mutableStateOf(LookCamNavigationState.START_TAB)
    }
    val deviceStack = rememberRouteBackStack(DeviceHomeRoute)
    val galleryStack = rememberRouteBackStack(PhotosHomeRoute())
    val videoStack = rememberRouteBackStack(VideosHomeRoute)
    val messageStack = rememberRouteBackStack(MessageHomeRoute)
    val moreStack = rememberRouteBackStack(MoreHomeRoute)
    // A new state object, with fresh handle and store maps, is built whenever any stack or the
    // restored Bundle instance changes.
    return remember(
        deviceStack,
        galleryStack,
        videoStack,
        messageStack,
        moreStack,
        restoredHandleState,
    ) {
        LookCamNavigationState(
            selectedTopLevelState = selectedTopLevel,
            bottomBarVisibleState = mutableStateOf(true),
            backStacks = linkedMapOf(
                LookCamTopLevelTab.Device to deviceStack,
                LookCamTopLevelTab.Photos to galleryStack,
                LookCamTopLevelTab.Videos to videoStack,
                LookCamTopLevelTab.Message to messageStack,
                LookCamTopLevelTab.More to moreStack,
            ),
            restoredHandleState = restoredHandleState,
        )
    }
}

/**
 * The cast is unchecked, so the stack's elements are not checked to be LookCamRoute here.
 */
@Suppress("UNCHECKED_CAST")
@Composable
private fun rememberRouteBackStack(startRoute: LookCamRoute): NavBackStack<LookCamRoute> =
    rememberNavBackStack(startRoute) as NavBackStack<LookCamRoute>

/**
 * Copies every key through putSupported, so one unsupported value aborts the whole save.
 */
internal fun SavedStateHandle.toBundle(): Bundle {
    return Bundle().also { bundle ->
        keys().forEach { key ->
            bundle.putSupported(key, get<Any?>(key))
        }
    }
}

/**
 * Writes back every key, including those saved as null, read with their stored type.
 */
internal fun Bundle.restoreInto(handle: SavedStateHandle) {
    keySet().forEach { key ->
        handle[key] = getParcelableCompat(key)
    }
}

private fun Bundle.putSupported(key: String, value: Any?) {
    // Branch order matters: Bundle is tested before Parcelable, String before CharSequence and
    // ArrayList before Serializable. An empty ArrayList passes the first all check and is stored
    // as a string list.
    when (value) {
        null -> putString(key, null)
        is Boolean -> putBoolean(key, value)
        is Int -> putInt(key, value)
        is Long -> putLong(key, value)
        is String -> putString(key, value)
        is Bundle -> putBundle(key, value)
        is Parcelable -> putParcelable(key, value)
        is CharSequence -> putCharSequence(key, value)
        is ArrayList<*> -> when {
            value.all { it is String } -> {
                @Suppress("UNCHECKED_CAST")
                putStringArrayList(key, value as ArrayList<String>)
            }

            value.all { it is Int } -> {
                @Suppress("UNCHECKED_CAST")
                putIntegerArrayList(key, value as ArrayList<Int>)
            }

            value.all { it is CharSequence } -> {
                @Suppress("UNCHECKED_CAST")
                putCharSequenceArrayList(key, value as ArrayList<CharSequence>)
            }

            else -> {
                // A mixed list such as [1, "a"] fails every element check and is stored as a
                // Serializable.
                @Suppress("UNCHECKED_CAST")
                putSerializable(key, value as Serializable)
            }
        }
        is Serializable -> putSerializable(key, value)
        else -> {
            // SavedStateHandle 支持的值不容许持久化时，直接抛错避免静默丢数据。
            error(
                "Unsupported SavedStateHandle value for persistence: key=$key type=${value.javaClass.name}",
            )
        }
    }
}

/**
 * Reads the raw value whatever its type, so restored values keep the type they were stored with.
 */
@Suppress("DEPRECATION")
private fun Bundle.getParcelableCompat(key: String): Any? = get(key)

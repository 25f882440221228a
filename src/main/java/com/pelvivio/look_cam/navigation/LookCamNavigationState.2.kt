/*
 * Holds the selected tab and one back stack per tab, and hands route and tab handle requests to a
 * handle store built from those same stacks and an optional saved Bundle. The selected tab is read
 * and written through the supplied MutableState, so changes go to that state holder. The
 * restored-state flag is read again on every graph handle request.
 */
package com.pelvivio.look_cam.navigation

import android.os.Bundle
import android.os.Parcelable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.SavedStateHandle
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.rememberNavBackStack
import java.io.Serializable

/**
 * Tracks the selected top-level tab and the back-stack for each tab.
 */
class LookCamNavigationState internal constructor(
    selectedTopLevelState: MutableState<LookCamTopLevelTab>,
    internal val hasRestoredStateFlag: MutableState<Boolean>,
    val backStacks: MutableMap<LookCamTopLevelTab, NavBackStack<LookCamRoute>>,
    persistedHandlesState: Bundle?,
) {
    /**
     * Delegates to selectedTopLevelState, so an assignment here updates that state holder
     * directly.
     */
    var selectedTopLevel: LookCamTopLevelTab by selectedTopLevelState

    companion object {
        val START_TAB: LookCamTopLevelTab = LookCamTopLevelTab.Device
    }

    private val handleStore = LookCamNavRouteHandleStore(
        backStacks = backStacks,
        persistedHandlesState = persistedHandlesState,
    )

    fun currentRoute(): LookCamRoute? {
        // The non-local return makes the whole function return null when the tab has no map entry;
        // an empty stack also yields null.
        return backStacks.getOrElse(selectedTopLevel) { return null }.lastOrNull()
    }

    fun entryHandle(route: LookCamRoute): SavedStateHandle = handleStore.routeHandle(route)

    fun graphHandle(topLevelRoute: LookCamTopLevelTab): SavedStateHandle =
        handleStore.graphHandle(topLevelRoute, hasRestoredStateFlag.value)

    fun removeEntryHandle(route: LookCamRoute) {
        handleStore.remove(route)
    }

    fun saveHandlesState(): Bundle = handleStore.saveState()
}

/*
 * Applies navigation commands to a LookCamNavigationState by pushing routes onto the target tab's
 * stack, replacing a tab's root, popping entries and switching tabs. A route removed from a stack
 * through goBack, openTopLevelRoute or pruneStackToRoot has its handle released with
 * removeEntryHandle. Pushed or rooted routes get entryHandle called. Stacks are fetched with
 * getValue, so each tab needs a map entry first.
 */
package com.pelvivio.look_cam.navigation

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle

class LookCamNavigator(internal val state: LookCamNavigationState) {
    val currentTopLevelTab: LookCamTopLevelTab get() = state.selectedTopLevel
    val currentRoute: LookCamRoute? get() = state.currentRoute()

    fun selectTopLevel(
        tab: LookCamTopLevelTab,
        popToRoot: Boolean = false
    ) {
        state.selectedTopLevel = tab
        if (popToRoot) pruneStackToRoot(tab)
    }

    fun navigate(route: LookCamRoute) {
        if (route is LookCamTopLevelRoute) {
            openTopLevelRoute(route)
            return
        }
        val targetTab = route.topLevelTab
        state.selectedTopLevel = targetTab
        // The tab is switched before the push, so the new route becomes the current route.
        state.backStacks.getValue(targetTab).add(route)
        state.entryHandle(route)
    }

    fun navigateUp(): Boolean = goBack()

    /** Drops every entry above the tab's root and selects that tab. */
    fun popToTopLevel(tab: LookCamTopLevelTab) = selectTopLevel(tab, popToRoot = true)

    fun goBack(): Boolean {
        val currentStack = state.backStacks.getValue(state.selectedTopLevel)
        // Only entries above the root are popped, so a tab's root is never removed here.
        if (currentStack.size > 1) {
            val removedRoute = currentStack.removeAt(currentStack.lastIndex)
            state.removeEntryHandle(removedRoute)
            return true
        }
        // With only the root left, back goes to START_TAB; for example, Photos at its root moves
        // to Device and returns true, while Device at its root returns false.
        if (state.selectedTopLevel != LookCamNavigationState.START_TAB) {
            state.selectedTopLevel = LookCamNavigationState.START_TAB
            return true
        }
        return false
    }

    fun graphHandle(tab: LookCamTopLevelTab): SavedStateHandle = state.graphHandle(tab)

    fun saveHandlesState(): Bundle = state.saveHandlesState()

    private fun openTopLevelRoute(route: LookCamTopLevelRoute) {
        val stack = state.backStacks.getValue(route.topLevelTab)
        val previousRoot = stack.firstOrNull()
        if (stack.isEmpty()) stack.add(route) else {
            // The root is replaced in place, then every entry above it is popped and its handle
            // released.
            stack[0] = route
            while (stack.size > 1) {
                val removed = stack.removeAt(stack.lastIndex)
                state.removeEntryHandle(removed)
            }
        }
        // The old root's handle is released only when its token differs and it was not itself a
        // top-level route.
        if (previousRoot != null &&
            previousRoot.entryToken != route.entryToken &&
            previousRoot !is LookCamTopLevelRoute
        ) {
            state.removeEntryHandle(previousRoot)
        }
        state.entryHandle(route)
        state.selectedTopLevel = route.topLevelTab
    }

    private fun pruneStackToRoot(tab: LookCamTopLevelTab) {
        val stack = state.backStacks.getValue(tab)
        while (stack.size > 1) {
            val removed = stack.removeAt(stack.lastIndex)
            state.removeEntryHandle(removed)
        }
    }
}

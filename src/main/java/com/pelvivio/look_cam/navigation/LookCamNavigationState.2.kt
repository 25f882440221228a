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
    var selectedTopLevel: LookCamTopLevelTab by selectedTopLevelState

    companion object {
        val START_TAB: LookCamTopLevelTab = LookCamTopLevelTab.Device
    }

    private val handleStore = LookCamNavRouteHandleStore(
        backStacks = backStacks,
        persistedHandlesState = persistedHandlesState,
    )

    fun currentRoute(): LookCamRoute? {
        // A missing tab returns null from currentRoute itself, and an empty stack also yields
        // null.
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

/**
 * Creates a [LookCamNavigationState] that is saveable across Activity recreation.
 */
@Composable
fun rememberLookCamNavigationState(
    restoredHandleState: Bundle?,
): LookCamNavigationState {
    // Saved across recreation, so the last selected tab is restored; START_TAB is used only on
    // first creation.
    val selectedTopLevel = rememberSaveable {
        mutableStateOf(LookCamNavigationState.START_TAB)
    }
    val deviceStack = rememberRouteBackStack(DeviceHomeRoute)
    val galleryStack = rememberRouteBackStack(PhotosHomeRoute())
    val videoStack = rememberRouteBackStack(VideosHomeRoute)
    val messageStack = rememberRouteBackStack(MessageHomeRoute)
    val moreStack = rememberRouteBackStack(MoreHomeRoute)
    // Keyed on the restored Bundle as well, so a different Bundle instance builds a new state and
    // handle store instead of reusing the old one.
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
            hasRestoredStateFlag = mutableStateOf(true),
            backStacks = linkedMapOf(
                LookCamTopLevelTab.Device to deviceStack,
                LookCamTopLevelTab.Photos to galleryStack,
                LookCamTopLevelTab.Videos to videoStack,
                LookCamTopLevelTab.Message to messageStack,
                LookCamTopLevelTab.More to moreStack,
            ),
            persistedHandlesState = restoredHandleState,
        )
    }
}

/**
 * The cast holds only while nothing but LookCamRoute values are added to these stacks.
 */
@Suppress("UNCHECKED_CAST")
@Composable
private fun rememberRouteBackStack(startRoute: LookCamRoute): NavBackStack<LookCamRoute> =
    rememberNavBackStack(startRoute) as NavBackStack<LookCamRoute>

/**
 * Copies every key; one value of an unsupported type throws and nothing is returned.
 */
internal fun SavedStateHandle.toBundle(): Bundle {
    return Bundle().also { bundle ->
        keys().forEach { key ->
            bundle.putSupported(key, get<Any?>(key))
        }
    }
}

/**
 * Values are written back exactly as read; no type is checked here.
 */
internal fun Bundle.restoreInto(handle: SavedStateHandle) {
    keySet().forEach { key ->
        handle[key] = getParcelableCompat(key)
    }
}

private fun Bundle.putSupported(key: String, value: Any?) {
    when (value) {
        // Stored as a null String so the key survives and restores as null.
        null -> putString(key, null)
        is Boolean -> putBoolean(key, value)
        is Int -> putInt(key, value)
        is Long -> putLong(key, value)
        is String -> putString(key, value)
        is Bundle -> putBundle(key, value)
        is Parcelable -> putParcelable(key, value)
        is CharSequence -> putCharSequence(key, value)
        is ArrayList<*> -> when {
            // An empty list passes this check and is saved as a String list.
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
                // Mixed lists rely on ArrayList being Serializable, which only works if every
                // element is too.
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
 * Returns whatever type was stored, not only Parcelables.
 */
@Suppress("DEPRECATION")
private fun Bundle.getParcelableCompat(key: String): Any? = get(key)

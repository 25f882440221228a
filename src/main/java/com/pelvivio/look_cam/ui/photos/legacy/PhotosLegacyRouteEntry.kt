/*
 * Hosts the legacy photos screen as a Compose route: it gets a PhotosViewModel from the main
 * activity's ViewModelProvider, collects its state and UI events, and maps each screen callback to
 * a model call, a dialog or navigation. Tapping a photo stores a preview session and navigates to
 * the preview route. Paths deleted in the preview come back through the navigator's entry handle
 * and are removed from the list. A long press opens a share/save/delete sheet, and delete asks for
 * confirmation first. The device filter sheet runs through a SingleFlightAction that is released
 * when the entry leaves composition. Edit mode blocks back and mode changes, and it is turned off
 * on each ON_START before onStart runs.
 */
package com.pelvivio.look_cam.ui.photos.legacy

import android.content.Context
import android.content.res.Resources
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvivio.dialog.api.actionSheet
import com.pelvivio.dialog.api.alert
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.result.ActionSheetResult
import com.pelvivio.dialog.api.result.AlertResult
import com.pelvivio.dialog.api.spec.ActionSheetSpec
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.LocalMediaPreviewRoute
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.navigation.PhotosLegacyRoute
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.LegacyViewLifecycleEffect
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.dialog.consumeDialogBackIfNeeded
import com.pelvivio.look_cam.ui.media.preview.LocalMediaUiActions
import com.pelvivio.look_cam.ui.media.preview.MediaPreviewSession
import com.pelvivio.look_cam.ui.media.preview.MediaPreviewSessionStore
import com.pelvivio.look_cam.ui.photos.PhotoItemUi
import com.pelvivio.look_cam.ui.photos.PhotosUiState
import com.pelvivio.look_cam.ui.photos.PhotosViewModel
import com.pelvivio.look_cam.ui.widget.formatDeviceOptionLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@Composable
fun PhotosLegacyRouteEntry(
    route: PhotosLegacyRoute,
    navigator: LookCamNavigator,
    onNavigateUp: () -> Unit,
    onUiEvent: (UiEvent) -> Unit,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val activity = rememberMainActivity()
    val scope = rememberCoroutineScope()
    val mediaPreviewSessionStore = remember { ServiceLocator.mediaPreviewSessionStore }
    // Both values are keyed on route.entryToken, so they survive recomposition and are rebuilt
    // only when a new entry token arrives.
    val singleFlightAction = remember(route.entryToken) { SingleFlightAction() }
    val legacyEntry = remember(route.entryToken) { navigator.state.entryHandle(route) }
    val viewModelFactory = PhotosViewModel.Factory(
        ServiceLocator.mediaRepository,
        ServiceLocator.deviceRepository,
        ServiceLocator.localMediaRefreshInvalidationStore,
    )
    val activityNonNull = rememberMainActivity()
    val model = remember(activityNonNull, viewModelFactory) {
        // The activity is the ViewModelStoreOwner, so the model lives in the activity's store
        // rather than this entry's, and it keeps its state after this composable leaves.
        ViewModelProvider(activityNonNull, viewModelFactory)[PhotosViewModel::class.java]
    }
    val state by model.uiState.collectAsStateWithLifecycle()

    // Checks run in order. An open dialog takes the back press first. In edit mode back is
    // swallowed and nothing happens. Only otherwise does the route navigate up.
    BackHandler {
        if (activity.consumeDialogBackIfNeeded()) return@BackHandler
        if (model.uiState.value.isEditMode) return@BackHandler
        onNavigateUp()
    }
    model.uiEvent.CollectUiEventsWithLifecycle(onUiEvent)
    DisposableEffect(singleFlightAction) {
        // Releases the single-flight action when the entry is disposed or the key changes.
        onDispose { singleFlightAction.release() }
    }
    LegacyViewLifecycleEffect(
        onEvent = { event ->
            if (event == Lifecycle.Event.ON_START) {
                // Edit mode is switched off before onStart, so every return to the started state
                // begins in normal mode.
                if (model.uiState.value.isEditMode) model.toggleEditMode()
                model.onStart()
            }
        },
    )
    // Paths deleted in the preview screen come back through the entry handle; drop them and clear the handoff.
    LaunchedEffect(legacyEntry, model) {
        // The default is an empty list. collectLatest cancels an unfinished handling if a newer
        // list is emitted. Entries are trimmed, blanks are dropped and duplicates are removed, so
        // [" a.jpg", "a.jpg", ""] becomes ["a.jpg"].
        legacyEntry.getStateFlow("mediaPreviewDeletedPaths", arrayListOf<String>())
            .collectLatest { returnedPaths ->
                val uniquePaths = returnedPaths.orEmpty()
                    .mapNotNull { it.trim().takeIf(String::isNotBlank) }
                    .distinct()
                // An empty list is ignored. This also covers the emission caused by the reset
                // below, which therefore has no further effect.
                if (uniquePaths.isEmpty()) return@collectLatest
                model.removeMediaPaths(uniquePaths)
                // Clearing the saved list stops the same paths from being removed again when
                // collection restarts.
                legacyEntry["mediaPreviewDeletedPaths"] = arrayListOf<String>()
            }
    }
    PhotosLegacyScreen(
        state = state,
        onNavigateUp = { if (!model.uiState.value.isEditMode) onNavigateUp() },
        onModeClick = { mode ->
            if (!model.uiState.value.isEditMode) {
                model.selectMode(mode)
            }
        },
        onFilterClick = {
            showDeviceFilterDialog(
                scope = scope,
                singleFlightAction = singleFlightAction,
                model = model,
                resources = resources,
                state = state,
            )
        },
        onClearFilterClick = { model.selectDevice(null) },
        onRefresh = model::refresh,
        onLoadMore = model::loadMore,
        onPreviewClick = { photo ->
            openInAppPreview(
                model = model,
                mediaPreviewSessionStore = mediaPreviewSessionStore,
                context = context,
                navigator = navigator,
                route = route,
                state = state,
                photo = photo,
            )
        },
        onPreviewLongClick = { photo ->
            showMediaActionDialog(scope, context, activity, model, resources, photo)
        },
        onRetryClick = model::reload,
    )
}

private fun openInAppPreview(
    model: PhotosViewModel,
    mediaPreviewSessionStore: MediaPreviewSessionStore,
    context: Context,
    navigator: LookCamNavigator,
    route: PhotosLegacyRoute,
    state: PhotosUiState,
    photo: PhotoItemUi,
) {
    val mediaItems = model.uiState.value.items
    // The start index is the tapped path's position in the model's current items. If the path is
    // missing, -1 is coerced to 0, while the start path still carries the tapped photo.
    val initialIndex = mediaItems.indexOfFirst { it.path == photo.path }.coerceAtLeast(0)
    // The session is stored before navigating, so the preview route can read it from the shared
    // store. The device label comes from the state passed in at click time.
    mediaPreviewSessionStore.open(
        MediaPreviewSession.fromPhotos(mediaItems, state.selectedDeviceLabel.asString(context)),
    )
    navigator.navigate(
        LocalMediaPreviewRoute(
            topLevelTab = route.topLevelTab,
            mediaPreviewStartIndex = initialIndex,
            mediaPreviewStartPath = photo.path,
            mediaPreviewSource = "photos",
        ),
    )
}

private fun showDeleteConfirmDialog(
    scope: CoroutineScope,
    model: PhotosViewModel,
    resources: Resources,
    photo: PhotoItemUi,
) {
    // The alert suspends until it is dismissed. Only AlertResult.Confirmed deletes; any other
    // result leaves the photo alone.
    scope.launch {
        val result = ServiceLocator.dialogs.alert(
            AlertSpec {
                title = resources.getString(R.string.media_delete_confirm_title).asUiText()
                message = resources.getString(R.string.media_delete_confirm_message).asUiText()
                confirm("delete", resources.getString(R.string.media_delete))
                cancel("cancel", resources.getString(R.string.global_cancel))
            },
        )
        if (result == AlertResult.Confirmed) {
            model.deletePhoto(photo)
        }
    }
}

private fun showMediaActionDialog(
    scope: CoroutineScope,
    context: Context,
    activity: MainActivity,
    model: PhotosViewModel,
    resources: Resources,
    photo: PhotoItemUi,
) {
    // This one list supplies the sheet labels and their handlers. Item ids are built from each
    // index and the selected index is looked up in the same list, so reordering entries keeps
    // labels and actions matched.
    val actions = arrayListOf<Pair<Int, () -> Unit>>(
        R.string.media_share to {
            LocalMediaUiActions.shareMedia(context, activity, photo.path)
        },
        R.string.photos_save_to_album to {
            // The save runs in the activity's lifecycleScope, not the composable's scope.
            LocalMediaUiActions.saveToSystemAlbum(
                context,
                activity,
                activity.lifecycleScope,
                photo.path,
            )
        },
        R.string.media_delete to {
            // Choosing delete only opens the confirmation alert; deletion waits for its result.
            showDeleteConfirmDialog(scope, model, resources, photo)
        },
    )
    scope.launch {
        val result = ServiceLocator.dialogs.actionSheet(
            ActionSheetSpec {
                title = photo.name.asUiText()
                cancelLabel = resources.getString(R.string.global_cancel).asUiText()
                actions.forEachIndexed { index, (labelRes, _) ->
                    item("action_$index", resources.getString(labelRes))
                }
            },
        )
        if (result is ActionSheetResult.ItemSelected) {
            actions[result.index].second.invoke()
        }
    }
}

internal fun showDeviceFilterDialog(
    scope: CoroutineScope,
    singleFlightAction: SingleFlightAction,
    model: PhotosViewModel,
    resources: Resources,
    state: PhotosUiState,
) {
    // Launched through the entry's SingleFlightAction, which the entry releases on dispose.
    scope.launchSingleFlight(singleFlightAction) {
        val deviceOptions = model.uiState.value.deviceOptions
        // With no devices, a toast is shown and no sheet opens.
        if (deviceOptions.isEmpty()) {
            ServiceLocator.toaster.show(resources.getString(R.string.global_no_device_go_video_page))
            return@launchSingleFlight
        }
        // Position 0 is "all devices" and position i+1 is deviceOptions[i]. The selection mapping
        // below depends on this offset.
        val names = ArrayList<String>()
        names.add(resources.getString(R.string.media_filter_all_devices))
        deviceOptions.forEach { option ->
            names.add(formatDeviceOptionLabel(option.alias, option.deviceId))
        }
        val items: List<String> = names.toList()
        val id = state.selectedDeviceId
        // No selected id checks row 0. An id at position 2 in deviceOptions checks row 3. An id
        // that is not found gives 1 + (-1) = 0, so "all devices" is shown as checked.
        val checked = if (id == null) {
            0
        } else {
            1 + deviceOptions.indexOfFirst { it.deviceId == id }
        }.coerceAtLeast(0)
        val result = ServiceLocator.dialogs.actionSheet(
            ActionSheetSpec {
                title = resources.getString(R.string.media_filter_select_device).asUiText()
                items.forEachIndexed { index, value -> item(id = index.toString(), label = value) }
                selectedIndex = checked
                cancelLabel = resources.getString(R.string.global_cancel).asUiText()
            },
        )
        if (result is ActionSheetResult.ItemSelected) {
            val sel = result.index
            // Row 0 clears the filter with null. Any other row maps back by subtracting one, and
            // an out-of-range row also yields null.
            val deviceId = if (sel == 0) null else deviceOptions.getOrNull(sel - 1)?.deviceId
            model.selectDevice(deviceId)
        }
    }
}

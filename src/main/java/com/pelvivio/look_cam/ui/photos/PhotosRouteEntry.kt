/*
 * Wires the photos tab together: the entry composable gets an activity-scoped PhotosViewModel,
 * renders its state through PhotosScreen, and turns screen callbacks into ViewModel calls,
 * dialogs, toasts, navigation or platform share and save actions. Edit mode drives the bottom bar:
 * it is hidden while editing, and the bar is restored, with guarded actions cancelled, when the
 * entry leaves composition. Paths deleted in the preview screen come back through the navigation
 * entry's saved state and are removed from the list. Initial route arguments are applied once per
 * entry token. The dialog helpers launch on the given coroutine scope and act only after the
 * dialog returns its result.
 */
package com.pelvivio.look_cam.ui.photos

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.webkit.MimeTypeMap
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.pelvivio.dialog.api.actionSheet
import com.pelvivio.dialog.api.alert
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.result.ActionSheetResult
import com.pelvivio.dialog.api.result.AlertResult
import com.pelvivio.dialog.api.spec.ActionSheetSpec
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.dialog.api.spec.AlertSpecBuilder
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.base.permission.AppPermission
import com.pelvivio.look_cam.base.permission.PermissionResult
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.LocalMediaPreviewRoute
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.navigation.PhotosHomeRoute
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
import com.pelvivio.look_cam.ui.widget.formatDeviceOptionLabel
import com.pelvivio.look_cam.MainActivity
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

/**
 * 相册页路由入口。
 *
 * 这里只负责把 Screen、ViewModel、dialogs、toaster 和平台动作组装起来，
 * 不把预览会话、分享保存、对话框样式掺进页面正文。
 */
@Composable
fun PhotosRouteEntry(
    route: PhotosHomeRoute,
    navigator: LookCamNavigator,
    onUiEvent: (UiEvent) -> Unit
) {
    // Resources from LocalResources are passed down to every helper so dialogs and toasts resolve
    // strings without holding the composable's scope.
    val context = LocalContext.current
    val resources = LocalResources.current
    val activity = rememberMainActivity()
    val scope = rememberCoroutineScope()

    val appContainer = ServiceLocator
    val factory = PhotosViewModel.Factory(
        appContainer.mediaRepository,
        appContainer.deviceRepository,
        appContainer.localMediaRefreshInvalidationStore
    )
    // ViewModel 挂在 MainActivity 上，跨路由共享
    val viewModel: PhotosViewModel = remember(activity, factory) {
        // ViewModelProvider returns the instance already stored for this activity if there is one,
        // so the factory only matters on first creation and the state survives route changes.
        ViewModelProvider(activity, factory)[PhotosViewModel::class.java]
    }
    // Collection pauses while the lifecycle is below STARTED, so uiState keeps its last value in
    // the background.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // Keyed on entryToken, so each new navigation entry for this route reads and writes its own
    // saved-state handle.
    val entryHandle = remember(route.entryToken) {
        navigator.state.entryHandle(route)
    }
    val mediaPreviewSessionStore = remember {
        appContainer.mediaPreviewSessionStore
    }
    // Keyed on entryToken like the handle; this guard is handed to the device filter dialog and
    // cancelled when the entry is disposed.
    val actionGuard = remember(route.entryToken) { SingleFlightAction() }
    // Saveable, so after recreation the same route arguments are recognised as handled and do not
    // override a filter the user changed since.
    var handledInitialArgsKey by rememberSaveable(route.entryToken) { mutableStateOf<String?>(null) }

    BackHandler(enabled = uiState.isEditMode) {
        // Back in edit mode first closes an open dialog; edit mode is left only when no dialog
        // consumed the press. Outside edit mode the handler is disabled and back falls through.
        if (!activity.consumeDialogBackIfNeeded()) {
            viewModel.exitEditMode()
        }
    }

    viewModel.uiEvent.CollectUiEventsWithLifecycle(onUiEvent = onUiEvent)

    // Runs on first composition and on every edit-mode toggle, so the host always learns the
    // current bar visibility from this tab.
    LaunchedEffect(uiState.isEditMode) {
        if (uiState.isEditMode) {
            onUiEvent(UiEvent.HideBottomBar(UiEvent.TopLevelTabOwner.PHOTOS))
        } else {
            onUiEvent(UiEvent.ShowBottomBar(UiEvent.TopLevelTabOwner.PHOTOS))
        }
    }

    // When this entry leaves composition, pending guarded actions are cancelled, and the bottom bar
    // is restored. Leaving while in edit mode would otherwise keep the bar hidden.
    DisposableEffect(actionGuard) {
        onDispose {
            actionGuard.cancel()
            onUiEvent(UiEvent.ShowBottomBar(UiEvent.TopLevelTabOwner.PHOTOS))
        }
    }

    // The ViewModel's onStart is called on every ON_START, including returns from the background
    // or from another screen, not just the first start.
    LegacyViewLifecycleEffect(onEvent = { event ->
        if (event == Lifecycle.Event.ON_START) {
            viewModel.onStart()
        }
    })

    LaunchedEffect(entryHandle, viewModel) {
        // The preview screen stores deleted paths under this key; collectLatest drops an
        // unfinished handler if a newer list arrives.
        entryHandle.getStateFlow("mediaPreviewDeletedPaths", ArrayList<String>()).collectLatest { deletedPaths ->
            if (deletedPaths.isNotEmpty()) {
                viewModel.removeMediaPaths(deletedPaths)
                // Resetting to an empty list stops the same deletions from being applied again;
                // the empty value re-emits, but the isNotEmpty check ends it there.
                entryHandle["mediaPreviewDeletedPaths"] = ArrayList<String>()
            }
        }
    }

    LaunchedEffect(route.deviceId, route.openVideo) {
        // Route " cam1 " with openVideo false gives the key "cam1|false"; the same arguments seen
        // again on recomposition or restore return early.
        val argsKey = route.deviceId.trim() + "|" + route.openVideo
        if (handledInitialArgsKey == argsKey) return@LaunchedEffect
        handledInitialArgsKey = argsKey

        val targetDeviceId = route.deviceId.trim().ifBlank { null }
        when {
            route.openVideo -> applyInitialDeviceFilter(viewModel, targetDeviceId, true)
            targetDeviceId != null -> applyInitialDeviceFilter(viewModel, targetDeviceId, false)
        }
    }

    PhotosScreen(
        state = uiState,
        onSwitchViewClick = {
            if (!viewModel.uiState.value.isEditMode) {
                navigator.navigate(PhotosLegacyRoute)
            }
        },
        onModeClick = { mode ->
            if (!viewModel.uiState.value.isEditMode) {
                viewModel.selectMode(mode)
            }
        },
        onDownloadCenterClick = {
            openDownloadCenter(onUiEvent)
        },
        onFilterClick = {
            showDeviceFilterDialog(scope, actionGuard, viewModel, resources)
        },
        onClearFilterClick = { viewModel.selectDevice(null) },
        onEditClick = viewModel::toggleEditMode,
        onSelectAllClick = viewModel::toggleSelectAll,
        onExportClick = {
            shareSelectedMedia(viewModel, resources, context, activity)
        },
        onSaveSelectedClick = {
            saveSelectedToSystemAlbum(viewModel, resources, context, activity)
        },
        onDeleteSelectedClick = {
            showDeleteSelectedConfirmDialog(viewModel, resources, scope)
        },
        onRefresh = viewModel::refresh,
        onLoadMore = viewModel::loadMore,
        onItemClick = { item ->
            if (viewModel.uiState.value.isEditMode) {
                viewModel.onMediaClick(item)
            } else {
                openInAppPreview(viewModel, mediaPreviewSessionStore, context, navigator, route, uiState, item)
            }
        },
        onItemLongClick = { item ->
            viewModel.startSelection(item)
        },
        onRetryClick = viewModel::reload
    )
}

/**
 * Picks between the ViewModel's video-mode entry and a plain device filter; deviceId may be null
 * only on the video path.
 */
private suspend fun applyInitialDeviceFilter(
    viewModel: PhotosViewModel,
    deviceId: String?,
    openVideo: Boolean
) {
    if (openVideo) {
        viewModel.openVideoMode(deviceId)
    } else {
        viewModel.selectDevice(deviceId)
    }
}

private fun openDownloadCenter(onUiEvent: (UiEvent) -> Unit) {
    onUiEvent(UiEvent.OpenDownloadCenter(UiEvent.TopLevelTabOwner.PHOTOS))
}

/** 打开应用内预览，并把当前列表项转成预览会话。 */
private fun openInAppPreview(
    viewModel: PhotosViewModel,
    store: MediaPreviewSessionStore,
    context: Context,
    navigator: LookCamNavigator,
    route: PhotosHomeRoute,
    uiState: PhotosUiState,
    ui: PhotoItemUi
) {
    // Uses the latest list, not the composed snapshot. If the tapped path is gone, indexOfFirst
    // gives -1 and coerceAtLeast turns it into 0; the path is also passed so the preview can still
    // locate the item. Tapping b in [a, b, c] gives index 1.
    val items = viewModel.uiState.value.items
    val displayIndex = items.indexOfFirst { it.path == ui.path }.coerceAtLeast(0)
    // The session is stored before navigating, so the preview route finds it as soon as it opens.
    store.open(
        MediaPreviewSession.fromPhotos(
            items = items,
            subtitlePrefixText = uiState.selectedDeviceLabel.asString(context)
        )
    )
    navigator.navigate(
        LocalMediaPreviewRoute(
            topLevelTab = route.topLevelTab,
            mediaPreviewStartIndex = displayIndex,
            mediaPreviewStartPath = ui.path,
            mediaPreviewSource = "photos"
        )
    )
}

private fun guessMimeType(file: File): String {
    val ext = file.extension.lowercase(Locale.ROOT).trim()
    // A blank extension skips the platform lookup; a blank or missing result falls to the fixed
    // table below.
    val mt = ext.takeIf { it.isNotBlank() }?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
    if (!mt.isNullOrBlank()) return mt
    return when (ext) {
        "mov", "mp4", "mkv", "3gp" -> "video/*"
        else -> "image/*"
    }
}

private fun isVideoFile(file: File): Boolean {
    // Lower-cased with Locale.ROOT, so "CLIP.MKV" counts as video; uses the same four extensions
    // as the MIME fallback.
    val ext = file.extension.lowercase(Locale.ROOT).trim()
    return ext == "mov" || ext == "mp4" || ext == "mkv" || ext == "3gp"
}

/**
 * Single-item variant, used from the long-press action sheet.
 */
private fun shareMedia(
    context: Context,
    activity: MainActivity,
    ui: PhotoItemUi
) {
    LocalMediaUiActions.shareMedia(context, activity, ui.path)
}

private fun shareSelectedMedia(
    viewModel: PhotosViewModel,
    resources: android.content.res.Resources,
    context: Context,
    activity: MainActivity
) {
    val paths = viewModel.selectedMediaPaths()
    // An empty selection only shows a toast; nothing is shared.
    if (paths.isEmpty()) {
        ServiceLocator.toaster.show(resources.getString(R.string.cloudsd_need_select_file))
        return
    }
    LocalMediaUiActions.shareMedia(context, activity, paths)
}

private fun saveSelectedToSystemAlbum(
    viewModel: PhotosViewModel,
    resources: android.content.res.Resources,
    context: Context,
    activity: MainActivity
) {
    val paths = viewModel.selectedMediaPaths()
    if (paths.isEmpty()) {
        ServiceLocator.toaster.show(resources.getString(R.string.cloudsd_need_select_file))
        return
    }
    // Runs on the activity's lifecycleScope, so the save is not tied to this composition; the
    // callback builds the result toast.
    LocalMediaUiActions.saveToSystemAlbum(
        context = context,
        activity = activity,
        lifecycleScope = activity.lifecycleScope,
        absolutePaths = paths
    ) { summary ->
        val msg = when {
            summary.successCount == 1 && summary.failureCount == 0 -> {
                resources.getString(R.string.photos_save_to_album_ok)
            }
            summary.successCount > 1 && summary.failureCount == 0 -> {
                resources.getString(R.string.download_center_batch_save_success, summary.successCount)
            }
            summary.successCount > 0 -> {
                resources.getString(R.string.download_center_batch_save_partial, summary.successCount, summary.failureCount)
            }
            else -> resources.getString(R.string.photos_save_to_album_failed)
        }
        ServiceLocator.toaster.show(msg)
        // Edit mode is left only if something was saved, so a fully failed selection stays
        // selected for another try.
        if (summary.successCount > 0) {
            viewModel.exitEditMode()
        }
    }
}

private fun saveToSystemAlbum(
    resources: android.content.res.Resources,
    activity: MainActivity,
    scope: CoroutineScope,
    context: Context,
    ui: PhotoItemUi
) {
    // The path is trimmed first; a missing path or a directory stops with a toast before any
    // permission request.
    val file = File(ui.path.trim())
    if (!file.exists() || !file.isFile) {
        ServiceLocator.toaster.show(resources.getString(R.string.global_no_file))
        return
    }
    val mime = guessMimeType(file)
    val isVideo = isVideoFile(file)

    // The saver runs on Dispatchers.IO; the toast is shown after switching back to the scope's
    // context.
    fun perform() {
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                SystemAlbumSaver.saveToAlbum(context, file, mime, isVideo)
            }
            when (result) {
                is SystemAlbumSaver.SaveToAlbumResult.Success -> {
                    ServiceLocator.toaster.show(resources.getString(R.string.photos_save_to_album_ok))
                }
                is SystemAlbumSaver.SaveToAlbumResult.Failure -> {
                    ServiceLocator.toaster.show(resources.getString(R.string.photos_save_to_album_failed))
                }
            }
        }
    }

    // Android 10 起写入系统相册不再需要存储权限
    if (Build.VERSION.SDK_INT > 28) {
        perform()
        return
    }

    ServiceLocator.permissionRequester.request(
        activity,
        listOf(AppPermission.WriteExternalStorage)
    ) { result ->
        if (result == PermissionResult.Granted) {
            perform()
        } else {
            ServiceLocator.toaster.show(resources.getString(R.string.toast_permission_denied))
        }
    }
}

/**
 * Shared by the single and batch delete dialogs, so both show the same title, message and button
 * keys.
 */
private fun AlertSpecBuilder.confirmDeleteSpec(resources: android.content.res.Resources) {
    title = resources.getString(R.string.media_delete_confirm_title).asUiText()
    message = resources.getString(R.string.media_delete_confirm_message).asUiText()
    confirm("delete", resources.getString(R.string.media_delete))
    cancel("cancel", resources.getString(R.string.global_cancel))
}

private fun showDeleteConfirmDialog(
    scope: CoroutineScope,
    viewModel: PhotosViewModel,
    resources: android.content.res.Resources,
    ui: PhotoItemUi
) {
    scope.launch {
        val result = ServiceLocator.dialogs.alert(AlertSpec {
            confirmDeleteSpec(resources)
        })
        // Only an explicit confirm deletes; cancel or any other result leaves the item alone.
        if (result == AlertResult.Confirmed) {
            viewModel.deletePhoto(ui)
        }
    }
}

private fun showDeleteSelectedConfirmDialog(
    viewModel: PhotosViewModel,
    resources: android.content.res.Resources,
    scope: CoroutineScope
) {
    // Checks the count before opening the dialog, so an empty selection never reaches the confirm
    // step.
    if (viewModel.uiState.value.selectedCount <= 0) {
        ServiceLocator.toaster.show(resources.getString(R.string.cloudsd_need_select_file))
        return
    }
    scope.launch {
        val result = ServiceLocator.dialogs.alert(AlertSpec {
            confirmDeleteSpec(resources)
        })
        if (result == AlertResult.Confirmed) {
            viewModel.deleteSelected()
        }
    }
}

private fun showMediaActionDialog(
    scope: CoroutineScope,
    viewModel: PhotosViewModel,
    mediaPreviewSessionStore: MediaPreviewSessionStore,
    context: Context,
    navigator: LookCamNavigator,
    route: PhotosHomeRoute,
    uiState: State<PhotosUiState>,
    activity: MainActivity,
    resources: android.content.res.Resources,
    ui: PhotoItemUi
) {
    // Each label is paired with its action. The sheet item keys and the selected index both follow
    // this list order, so reordering entries changes both together.
    val options = listOf(
        R.string.media_open to {
            // uiState is a State and is read when the option is chosen, so the preview gets the
            // current device label.
            openInAppPreview(viewModel, mediaPreviewSessionStore, context, navigator, route, uiState.value, ui)
        },
        R.string.media_share to { shareMedia(context, activity, ui) },
        R.string.photos_save_to_album to { saveToSystemAlbum(resources, activity, scope, context, ui) },
        R.string.media_delete to { showDeleteConfirmDialog(scope, viewModel, resources, ui) }
    )
    scope.launch {
        val result = ServiceLocator.dialogs.actionSheet(ActionSheetSpec {
            title = ui.name.asUiText()
            cancelLabel = resources.getString(R.string.global_cancel).asUiText()
            options.forEachIndexed { index, (labelRes, _) ->
                item("action_$index", resources.getString(labelRes))
            }
        })
        if (result is ActionSheetResult.ItemSelected) {
            // result.index comes from the items added in options order, so it selects the matching
            // action.
            options[result.index].second.invoke()
        }
    }
}

internal fun showDeviceFilterDialog(
    scope: CoroutineScope,
    actionGuard: SingleFlightAction,
    viewModel: PhotosViewModel,
    resources: android.content.res.Resources
) {
    // Runs through the shared guard, and the whole dialog flow is cancelled with the guard on
    // dispose.
    scope.launchSingleFlight(actionGuard) {
        val options = viewModel.uiState.value.deviceOptions
        // With no device options the dialog is not shown; a toast points elsewhere instead.
        if (options.isEmpty()) {
            ServiceLocator.toaster.show(resources.getString(R.string.global_no_device_go_video_page))
            return@launchSingleFlight
        }

        // 第 0 项是“全部设备”，设备项从 1 开始
        val labels = buildList {
            add(resources.getString(R.string.media_filter_all_devices))
            options.forEach { item ->
                add(formatDeviceOptionLabel(alias = item.alias, deviceId = item.deviceId))
            }
        }
        // With options [A, B] and B selected, indexOfFirst gives 1, plus 1 gives 2. An id not in
        // the list gives -1, which becomes 0; no selection also gives 0, meaning all devices.
        val selectedIndex = viewModel.uiState.value.selectedDeviceId?.let { selectedId ->
            options.indexOfFirst { it.deviceId == selectedId }.takeIf { it >= 0 }?.plus(1) ?: 0
        } ?: 0

        val result = ServiceLocator.dialogs.actionSheet(ActionSheetSpec {
            title = resources.getString(R.string.media_filter_select_device).asUiText()
            this.selectedIndex = selectedIndex
            cancelLabel = resources.getString(R.string.global_cancel).asUiText()
            labels.forEachIndexed { index, label ->
                item(index.toString(), label)
            }
        })
        if (result is ActionSheetResult.ItemSelected) {
            // Index 0 clears the filter; index i selects options[i - 1]. options was read before
            // the dialog, so the mapping matches the labels shown. An out-of-range index yields
            // null and also clears the filter.
            viewModel.selectDevice(
                if (result.index == 0) {
                    null
                } else {
                    options.getOrNull(result.index - 1)?.deviceId
                }
            )
        }
    }
}

/*
 * Hosts one cloud files route in Compose: it gets or creates a CloudFilesViewModel in the
 * navigator's per-route ViewModelStore, collects its UI state, and wires each screen callback
 * either to a view model method or to a private helper here. The helpers show action sheets, a
 * date picker, delete confirmations and share or save flows, using ServiceLocator for dialogs and
 * toasts. Edit mode drives everything: it reroutes taps, back presses and navigate-up, and hides
 * or shows the bottom bar through UiEvents tagged with the tab owner. One SingleFlightAction per
 * entry token is shared by both delete confirmations and is reset when the entry leaves
 * composition.
 */
package com.pelvivio.look_cam.ui.cloud.files

import android.app.DatePickerDialog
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
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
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
import com.pelvivio.look_cam.navigation.CloudFilesRoute
import com.pelvivio.look_cam.navigation.LookCamTopLevelTab
import com.pelvivio.look_cam.repository.cloud.LegacyCloudConversionState
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.dialog.consumeDialogBackIfNeeded
import com.pelvivio.look_cam.ui.dialog.showWithLookCamButtonColors
import com.pelvivio.look_cam.ui.download.DownloadSourceType
import com.pelvivio.look_cam.ui.media.preview.LocalMediaUiActions
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun CloudFilesRouteEntry(
    route: CloudFilesRoute,
    onNavigateUp: () -> Unit,
    onUiEvent: (UiEvent) -> Unit,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val mainActivity = rememberMainActivity()
    val scope = rememberCoroutineScope()
    val entryToken = route.entryToken
    // Keyed on entryToken, so a new entry of the route gets a fresh SingleFlightAction while
    // recompositions keep the same one.
    val singleFlightAction = remember(entryToken) { SingleFlightAction() }
    // Every bottom bar and download center event is tagged with this owner so it reaches the tab
    // that opened the route.
    val owner = route.topLevelTab.toUiEventOwner()
    // The factory is only consulted when the store has no view model under the requested key;
    // otherwise ViewModelProvider returns the existing instance and these arguments are ignored.
    val viewModelFactory = CloudFilesViewModel.Factory(
        deviceId = route.deviceId,
        deviceDisplayName = route.deviceDisplayName,
        localMode = route.localMode,
        routeOwner = owner,
        cloudRepository = ServiceLocator.cloudRepository,
        mediaRepository = ServiceLocator.mediaRepository,
        downloadCenterRepository = ServiceLocator.downloadCenterRepository,
        cloudRefreshInvalidationStore = ServiceLocator.cloudRefreshInvalidationStore,
        localMediaRefreshInvalidationStore = ServiceLocator.localMediaRefreshInvalidationStore,
        legacyCloudDownloadRepository = ServiceLocator.legacyCloudDownloadRepository,
    )
    // The store comes from the navigator's state for this route, so the view model's lifetime
    // follows the navigator's handling of the route rather than this composition.
    val viewModelStore = remember(mainActivity, route.entryToken) {
        mainActivity.requireLookCamNavigator().state.routeViewModelStore(route)
    }
    val viewModel = remember(viewModelStore, entryToken, viewModelFactory) {
        val viewModelProvider = ViewModelProvider.create(viewModelStore, viewModelFactory)
        // A null or blank token uses the default class-based key; any other token becomes the key,
        // so entries with different tokens get separate view models in the same store.
        if (entryToken.isNullOrBlank()) {
            viewModelProvider[CloudFilesViewModel::class]
        } else {
            viewModelProvider[entryToken, CloudFilesViewModel::class]
        }
    }
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // In edit mode a tap only toggles selection; outside it the tap opens the per-file action
    // sheet.
    fun handleItemClick(item: CloudFileItemUi) {
        if (uiState.isEditMode) {
            viewModel.toggleFileSelection(item)
            return
        }
        showFileActions(
            viewModel = viewModel,
            resources = resources,
            context = context,
            mainActivity = mainActivity,
            scope = scope,
            action = singleFlightAction,
            item = item,
            isLocalMode = route.localMode,
        )
    }

    // A long press tries to start selection with this item; when startSelection returns false, the
    // press falls back to the same action sheet a tap would show.
    fun enterEditMode(item: CloudFileItemUi) {
        if (!viewModel.startSelection(item)) {
            showFileActions(
                viewModel = viewModel,
                resources = resources,
                context = context,
                mainActivity = mainActivity,
                scope = scope,
                action = singleFlightAction,
                item = item,
                isLocalMode = route.localMode,
            )
        }
    }

    // Enabled only in edit mode; an open dialog takes the back press first, and only otherwise
    // does back leave edit mode.
    BackHandler(enabled = uiState.isEditMode) {
        if (consumeDialogBackIfNeeded(activity = mainActivity)) return@BackHandler
        viewModel.exitEditMode()
    }
    viewModel.uiEvent.CollectUiEventsWithLifecycle(onUiEvent = onUiEvent)
    // Also rerun when localMode or owner change, so the bar event is re-sent for the current
    // owner.
    LaunchedEffect(uiState.isEditMode, route.localMode, owner) {
        if (uiState.isEditMode) {
            onUiEvent(UiEvent.HideBottomBar(owner))
        } else {
            onUiEvent(UiEvent.ShowBottomBar(owner))
        }
    }
    // Restores the bottom bar on dispose so leaving the route while in edit mode does not leave it
    // hidden for the owner tab.
    DisposableEffect(singleFlightAction) {
        onDispose {
            singleFlightAction.reset()
            onUiEvent(UiEvent.ShowBottomBar(owner))
        }
    }
    // Adding an observer to an already started lifecycle replays ON_START, so onStart runs once on
    // first composition and again after every return to the started state.
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                viewModel.onStart()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    CloudFilesScreen(
        state = uiState,
        onNavigateUp = {
            if (consumeDialogBackIfNeeded(activity = mainActivity)) return@CloudFilesScreen
            if (uiState.isEditMode) {
                // Navigate-up checks in order: open dialog, then edit mode, and only then leaves
                // the route.
                viewModel.exitEditMode()
                return@CloudFilesScreen
            }
            onNavigateUp()
        },
        onOpenDownloadCenterClick = {
            onUiEvent(UiEvent.OpenDownloadCenter(owner))
        },
        onCancelAllDownloadsClick = {
            ServiceLocator.downloadCenterRepository.cancelActiveTasks(
                DownloadSourceType.Cloud,
                route.deviceId,
            )
        },
        onPickDayClick = {
            showDayPicker(
                viewModel = viewModel,
                state = uiState,
                resources = resources,
                context = context,
                scope = scope,
            )
        },
        onRefresh = viewModel::refresh,
        onLoadMore = viewModel::loadMore,
        onItemClick = ::handleItemClick,
        onItemLongClick = ::enterEditMode,
        onActionClick = viewModel::handlePrimaryAction,
        onEditClick = viewModel::toggleEditMode,
        onDoneClick = viewModel::exitEditMode,
        onSelectAllClick = viewModel::toggleSelectAll,
        onPlaySelectedClick = viewModel::playSelectedLocalFile,
        onDownloadSelectedClick = viewModel::downloadSelected,
        onConvertSelectedClick = viewModel::convertSelectedLegacyFiles,
        onShareSelectedClick = {
            shareSelectedLocalFiles(
                viewModel = viewModel,
                resources = resources,
                context = context,
                mainActivity = mainActivity,
            )
        },
        onSaveSelectedClick = {
            saveSelectedLocalFilesToSystemAlbum(
                viewModel = viewModel,
                resources = resources,
                context = context,
                mainActivity = mainActivity,
            )
        },
        onDeleteSelectedClick = {
            showDeleteSelectedConfirmDialog(
                viewModel = viewModel,
                resources = resources,
                scope = scope,
                action = singleFlightAction,
            )
        },
        onRetryClick = viewModel::reload,
    )
}

/**
 * Local mode picks from the days present in state through an action sheet; otherwise a platform
 * DatePickerDialog allows any day, and both paths end in viewModel.selectDay.
 */
private fun showDayPicker(
    viewModel: CloudFilesViewModel,
    state: CloudFilesUiState,
    resources: Resources,
    context: Context,
    scope: CoroutineScope,
) {
    // With no local days there is nothing to choose, so only a toast is shown.
    if (state.isLocalMode) {
        if (state.availableDays.isEmpty()) {
            ServiceLocator.toaster.show(resources.getString(R.string.cloud_files_no_local_dates))
            return
        }
        // "__all_dates__" is an extra entry shown with the "all dates" label.
        val dayOptions = buildList {
            add("__all_dates__")
            addAll(state.availableDays)
        }
        // A day that is not in the list selects index 0, the all dates entry; with three available
        // days the options list has four entries, and the second available day is index 2.
        val currentIndex = dayOptions.indexOf(state.day).takeIf { it >= 0 } ?: 0
        scope.launch {
            val result = ServiceLocator.dialogs.actionSheet(
                ActionSheetSpec {
                    title = resources.getString(R.string.cloud_files_date_action).asUiText()
                    selectedIndex = currentIndex
                    cancelLabel = resources.getString(R.string.global_cancel).asUiText()
                    // Item ids are index strings, so the returned index maps straight back into
                    // dayOptions, and choosing the first entry passes the sentinel string itself
                    // to selectDay.
                    dayOptions.forEachIndexed { index, option ->
                        item(
                            id = index.toString(),
                            label = when (option) {
                                "__all_dates__" -> {
                                    resources.getString(R.string.cloud_files_all_dates)
                                }

                                else -> option
                            },
                        )
                    }
                },
            )
            // Cancel or any result other than an item selection ends the coroutine without
            // changing the day.
            val selectedIndex = (result as? ActionSheetResult.ItemSelected)?.index ?: return@launch
            dayOptions.getOrNull(selectedIndex)?.let(viewModel::selectDay)
        }
        return
    }

    // Starts from the current date and overwrites it only when state.day has at least ten
    // characters, read by fixed offsets as year 0-3, month 5-6, day 8-9.
    val calendar = Calendar.getInstance()
    // A non-numeric part throws inside runCatching; fields set before the failure keep their
    // parsed values and the rest stay at today.
    runCatching {
        if (state.day.length >= 10) {
            calendar[Calendar.YEAR] = state.day.substring(0, 4).toInt()
            // Calendar months are zero-based, hence minus one here and plus one in the picker
            // callback.
            calendar[Calendar.MONTH] = state.day.substring(5, 7).toInt() - 1
            calendar[Calendar.DAY_OF_MONTH] = state.day.substring(8, 10).toInt()
        }
    }
    DatePickerDialog(
        context,
        { _, year, month, day ->
            viewModel.selectDay(String.format(Locale.ROOT, "%04d-%02d-%02d", year, month + 1, day))
        },
        calendar[Calendar.YEAR],
        calendar[Calendar.MONTH],
        calendar[Calendar.DAY_OF_MONTH],
    ).showWithLookCamButtonColors()
}

/**
 * Builds an ordered list of label resource and action pairs; sheet items get ids "action_0",
 * "action_1" and so on, and the selected index indexes back into this list, so the order of
 * additions is the order shown.
 */
private fun showFileActions(
    viewModel: CloudFilesViewModel,
    resources: Resources,
    context: Context,
    mainActivity: MainActivity,
    scope: CoroutineScope,
    action: SingleFlightAction,
    item: CloudFileItemUi,
    isLocalMode: Boolean,
) {
    // Play is offered for every file and is always the first entry.
    val actions = mutableListOf<Pair<Int, () -> Unit>>(
        R.string.cloud_play_file to { viewModel.playFile(item) },
    )
    // Conversion is offered only for a legacy stream that has no converted MP4 path yet and is not
    // currently converting.
    if (item.format == CloudFileFormat.LegacyCsStream &&
        item.convertedMp4Path.isNullOrBlank() &&
        item.legacyConversionState != LegacyCloudConversionState.Converting
    ) {
        actions += R.string.cloud_files_convert_to_mp4 to { viewModel.convertLegacyFile(item) }
    }
    if (item.exportableLocalPath().isNotBlank()) {
        actions += R.string.media_share to {
            shareLocalFile(
                resources = resources,
                context = context,
                mainActivity = mainActivity,
                item = item,
            )
        }
    }
    // Delete is offered in local mode or when a local path exists; otherwise download or pause
    // appears only when localPath is null, so a blank non-null path gets neither.
    if (isLocalMode || !item.localPath.isNullOrBlank()) {
        actions += R.string.cloud_delete_file to {
            showDeleteConfirmDialog(
                viewModel = viewModel,
                resources = resources,
                scope = scope,
                action = action,
                item = item,
            )
        }
    } else if (item.localPath == null) {
        // The same handlePrimaryAction call serves both labels; actionIsPause only picks the text.
        val downloadLabel = if (item.actionIsPause) {
            R.string.cloud_pause_download_file
        } else {
            R.string.cloud_download_file
        }
        actions += downloadLabel to { viewModel.handlePrimaryAction(item) }
    }

    scope.launch {
        val result = ServiceLocator.dialogs.actionSheet(
            ActionSheetSpec {
                title = item.name.asUiText()
                cancelLabel = resources.getString(R.string.global_cancel).asUiText()
                actions.forEachIndexed { index, (labelRes, _) ->
                    item(id = "action_$index", label = resources.getString(labelRes))
                }
            },
        )
        if (result is ActionSheetResult.ItemSelected) {
            // The chosen action runs in this coroutine after the sheet has returned its result.
            actions[result.index].second()
        }
    }
}

private fun shareLocalFile(
    resources: Resources,
    context: Context,
    mainActivity: MainActivity,
    item: CloudFileItemUi,
) {
    val exportablePath = item.exportableLocalPath()
    // A legacy stream without a converted MP4 gets a convert-first message; any other missing path
    // gets the generic no-file message.
    if (exportablePath.isBlank()) {
        ServiceLocator.toaster.show(
            resources.getString(
                if (item.isLegacyCsStream) {
                    R.string.cloud_files_convert_before_export
                } else {
                    R.string.global_no_file
                },
            ),
        )
        return
    }
    LocalMediaUiActions.shareMedia(context, mainActivity, exportablePath)
}

private fun showDeleteConfirmDialog(
    viewModel: CloudFilesViewModel,
    resources: Resources,
    scope: CoroutineScope,
    action: SingleFlightAction,
    item: CloudFileItemUi,
) {
    // Runs through launchSingleFlight with the route's shared SingleFlightAction, the same one the
    // bulk delete uses.
    scope.launchSingleFlight(action) {
            val confirmResult = ServiceLocator.dialogs.alert(
                AlertSpec {
                    title = resources.getString(R.string.media_delete_confirm_title).asUiText()
                    message = resources.getString(R.string.media_delete_confirm_message).asUiText()
                    confirm(id = "delete", label = resources.getString(R.string.media_delete))
                    cancel(id = "cancel", label = resources.getString(R.string.global_cancel))
                },
            )
            // Only an explicit confirm deletes; cancel or any other result leaves the file.
            if (confirmResult == AlertResult.Confirmed) {
                viewModel.deleteLocalFile(item)
            }
        }
}

private fun showDeleteSelectedConfirmDialog(
    viewModel: CloudFilesViewModel,
    resources: Resources,
    scope: CoroutineScope,
    action: SingleFlightAction,
) {
    // Reads the view model's current state value directly; with nothing selected a toast is shown
    // instead of the dialog.
    if (viewModel.uiState.value.selectedCount <= 0) {
        ServiceLocator.toaster.show(resources.getString(R.string.cloudsd_need_select_file))
        return
    }
    scope.launchSingleFlight(action) {
            val confirmResult = ServiceLocator.dialogs.alert(
                AlertSpec {
                    title = resources.getString(R.string.media_delete_confirm_title).asUiText()
                    message = resources.getString(R.string.media_delete_confirm_message).asUiText()
                    confirm(id = "delete", label = resources.getString(R.string.media_delete))
                    cancel(id = "cancel", label = resources.getString(R.string.global_cancel))
                },
            )
            if (confirmResult == AlertResult.Confirmed) {
                viewModel.deleteSelectedLocalFiles()
            }
        }
}

/**
 * Legacy streams are exported only through their converted MP4, others through localPath; null
 * becomes empty and the value is trimmed, so a whitespace-only path counts as blank.
 */
private fun CloudFileItemUi.exportableLocalPath(): String {
    val candidatePath = if (isLegacyCsStream) {
        convertedMp4Path
    } else {
        localPath
    }
    return candidatePath.orEmpty().trim()
}

private fun shareSelectedLocalFiles(
    viewModel: CloudFilesViewModel,
    resources: Resources,
    context: Context,
    mainActivity: MainActivity,
) {
    // The view model supplies the exportable paths of the current selection; an empty result shows
    // the select-a-file toast.
    val selectedPaths = viewModel.selectedExportableLocalPaths()
    if (selectedPaths.isEmpty()) {
        ServiceLocator.toaster.show(resources.getString(R.string.cloudsd_need_select_file))
        return
    }
    LocalMediaUiActions.shareMedia(
        context,
        mainActivity,
        selectedPaths,
    )
}

private fun saveSelectedLocalFilesToSystemAlbum(
    viewModel: CloudFilesViewModel,
    resources: Resources,
    context: Context,
    mainActivity: MainActivity,
) {
    val mediaPaths = viewModel.selectedExportableLocalPaths()
    if (mediaPaths.isEmpty()) {
        ServiceLocator.toaster.show(resources.getString(R.string.cloudsd_need_select_file))
        return
    }
    // Runs under the activity's lifecycleScope, not the composable's scope that is cancelled when
    // this entry leaves composition.
    LocalMediaUiActions.saveToSystemAlbum(
        context,
        mainActivity,
        mainActivity.lifecycleScope,
        mediaPaths,
    ) { summary ->
        val message = when {
            summary.successCount == 1 && summary.failureCount == 0 -> {
                resources.getString(R.string.photos_save_to_album_ok)
            }

            summary.successCount > 1 && summary.failureCount == 0 -> {
                resources.getString(
                    R.string.download_center_batch_save_success,
                    summary.successCount,
                )
            }

            summary.successCount > 0 -> {
                resources.getString(
                    R.string.download_center_batch_save_partial,
                    summary.successCount,
                    summary.failureCount,
                )
            }

            else -> {
                resources.getString(R.string.photos_save_to_album_failed)
            }
        }
        ServiceLocator.toaster.show(message)
        // Any success, even a partial one, ends edit mode; a total failure keeps the selection for
        // a retry.
        if (summary.successCount > 0) {
            viewModel.exitEditMode()
        }
    }
}

/**
 * Maps each top-level tab one to one onto the owner used to tag UiEvents from this route.
 */
private fun LookCamTopLevelTab.toUiEventOwner(): UiEvent.TopLevelTabOwner =
    when (this) {
        LookCamTopLevelTab.Device -> UiEvent.TopLevelTabOwner.DEVICE
        LookCamTopLevelTab.Photos -> UiEvent.TopLevelTabOwner.PHOTOS
        LookCamTopLevelTab.Videos -> UiEvent.TopLevelTabOwner.VIDEOS
        LookCamTopLevelTab.Message -> UiEvent.TopLevelTabOwner.MESSAGE
        LookCamTopLevelTab.More -> UiEvent.TopLevelTabOwner.MORE
    }

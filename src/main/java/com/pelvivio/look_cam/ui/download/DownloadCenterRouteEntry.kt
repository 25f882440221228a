/*
 * Connects the download center screen to its view model, turning taps, long presses and toolbar
 * buttons into selection changes, per-task action menus, confirm dialogs, and opening, sharing or
 * saving downloaded files. While edit mode is on, the route sends UiEvents that hide the owning
 * tab's bottom bar, and it shows the bar again when edit mode ends or the entry leaves
 * composition. Every file action first resolves the task's local path through existingLocalPath,
 * which shows a toast and yields null when the file is gone. Batch saves count successes and
 * failures on the IO dispatcher, then report them in a single toast.
 */
package com.pelvivio.look_cam.ui.download

import android.content.res.Resources
import android.os.Build
import android.webkit.MimeTypeMap
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.base.permission.AppPermission
import com.pelvivio.look_cam.base.permission.PermissionResult
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.DownloadCenterRoute
import com.pelvivio.look_cam.navigation.LookCamTopLevelTab
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.compose.interop.rememberRouteViewModel
import com.pelvivio.look_cam.ui.dialog.ActionMenuDialogRequest
import com.pelvivio.look_cam.ui.dialog.ConfirmDialogRequest
import com.pelvivio.look_cam.ui.dialog.DialogActionItem
import com.pelvivio.look_cam.ui.dialog.consumeDialogBackIfNeeded
import com.pelvivio.look_cam.ui.media.preview.LocalMediaTypes
import com.pelvivio.look_cam.ui.media.preview.LocalMediaUiActions
import com.pelvivio.look_cam.ui.photos.SystemAlbumSaver
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun DownloadCenterRouteEntry(
    route: DownloadCenterRoute,
    onNavigateUp: () -> Unit,
    onUiEvent: (UiEvent) -> Unit,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val activity = rememberMainActivity()
    // The owner comes from the route's top-level tab, so bottom-bar events go to the tab that
    // hosts this route.
    val owner = route.topLevelTab.toUiEventOwner()
    // The key includes entryToken, so routes with different tokens ask rememberRouteViewModel for
    // different keys.
    val viewModel: DownloadCenterViewModel = rememberRouteViewModel(
        route = route,
        key = "download-center-${route.entryToken}",
        factory = DownloadCenterViewModel.Factory(ServiceLocator.downloadCenterRepository),
    )
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()
    // Back is only intercepted in edit mode, and an open dialog takes it first. Outside edit mode,
    // back goes to whatever handlers come next.
    BackHandler(enabled = uiState.value.isEditMode) {
        if (!activity.consumeDialogBackIfNeeded()) {
            viewModel.exitEditMode()
        }
    }

    viewModel.uiEvent.CollectUiEventsWithLifecycle(onUiEvent)
    // This relaunches whenever isEditMode or owner changes, so the bar is hidden for exactly as
    // long as edit mode lasts.
    LaunchedEffect(uiState.value.isEditMode, owner) {
        if (uiState.value.isEditMode) {
            onUiEvent(UiEvent.HideBottomBar(owner))
        } else {
            onUiEvent(UiEvent.ShowBottomBar(owner))
        }
    }
    // Shows the bar again on dispose, so it is not left hidden if the route leaves composition
    // while still in edit mode.
    DisposableEffect(owner) {
        onDispose {
            onUiEvent(UiEvent.ShowBottomBar(owner))
        }
    }

    // Every callback below reads uiState.value when it is invoked, not when it is composed, so it
    // acts on the latest selection and mode.
    DownloadCenterScreen(
        state = uiState.value,
        onNavigateUp = {
            if (activity.consumeDialogBackIfNeeded()) {
                // The order is: dismiss an open dialog first, then leave edit mode, and only then
                // navigate up.
                return@DownloadCenterScreen
            }
            if (uiState.value.isEditMode) {
                viewModel.exitEditMode()
            } else {
                onNavigateUp()
            }
        },
        onSelectTab = viewModel::selectTab,
        onSelectHistoryFilter = viewModel::selectHistoryFilter,
        onTaskClick = { task ->
            if (uiState.value.isEditMode) {
                // In edit mode a tap only toggles selection. Outside edit mode it opens the task's
                // action menu.
                viewModel.toggleTaskSelection(task)
            } else {
                showTaskActionMenu(
                    resources = resources,
                    onUiEvent = onUiEvent,
                    context = context,
                    activity = activity,
                    viewModel = viewModel,
                    task = task,
                )
            }
        },
        onTaskLongClick = { task ->
            if (uiState.value.isEditMode) {
                viewModel.toggleTaskSelection(task)
            } else if (uiState.value.selectedTab == DownloadCenterTab.History) {
                // A long press starts selection mode only on the History tab. On other tabs it
                // shows the same action menu as a tap.
                viewModel.startSelection(task)
            } else {
                showTaskActionMenu(
                    resources = resources,
                    onUiEvent = onUiEvent,
                    context = context,
                    activity = activity,
                    viewModel = viewModel,
                    task = task,
                )
            }
        },
        onEditClick = viewModel::toggleEditMode,
        onDoneClick = viewModel::exitEditMode,
        onSelectAllClick = viewModel::toggleSelectAll,
        onPlaySelectedClick = {
            val task = uiState.value.selectedTasks.firstOrNull()
            if (task != null) {
                // Only the first selected task is opened. If its file is missing,
                // existingLocalPath shows a toast and the lambda returns while still in edit mode.
                val localPath = task.existingLocalPath(resources) ?: return@DownloadCenterScreen
                onUiEvent(
                    UiEvent.OpenFile(
                        absolutePath = localPath,
                        mimeType = localPath.guessMimeType(),
                    ),
                )
                // Edit mode is exited only after the OpenFile event has been sent.
                viewModel.exitEditMode()
            }
        },
        onShareSelectedClick = {
            val localPaths = uiState.value.selectedTasks.existingLocalPaths(resources)
            if (localPaths.isEmpty()) {
                // This toast appears only when no selected file remains. Each missing file has
                // already shown its own unavailable toast inside existingLocalPaths.
                ServiceLocator.toaster.show(
                    resources.getString(R.string.cloudsd_need_select_file),
                )
            } else {
                LocalMediaUiActions.shareMedia(
                    context = context,
                    activity = activity,
                    absolutePaths = localPaths,
                )
                // Leaving edit mode clears the selection flow only after the share has been handed
                // off.
                viewModel.exitEditMode()
            }
        },
        onSaveSelectedClick = {
            saveSelectedToSystemAlbum(resources, activity, uiState, viewModel, context)
        },
        onRetrySelectedClick = viewModel::retrySelectedTasks,
        onDeleteSelectedClick = {
            showDeleteSelectedConfirmDialog(resources, viewModel, uiState)
        },
    )
}

/**
 * Builds the menu from the task's state. A Succeeded task with a non-blank localPath gets Play,
 * Share and Save, followed by whichever of Retry, Cancel and Delete the status predicates allow.
 */
private fun showTaskActionMenu(
    resources: Resources,
    onUiEvent: (UiEvent) -> Unit,
    context: android.content.Context,
    activity: com.pelvivio.look_cam.MainActivity,
    viewModel: DownloadCenterViewModel,
    task: DownloadTaskUi,
) {
    val actions = buildList {
        // This check only decides whether the file items appear. Each onClick checks again with
        // existingLocalPath, so a file removed after the menu opened shows a toast instead of
        // being opened.
        if (task.status == DownloadTaskStatus.Succeeded && !task.localPath.isNullOrBlank()) {
            add(
                DialogActionItem(
                    label = resources.getString(R.string.playback_action_play),
                    onClick = {
                        val localPath = task.existingLocalPath(resources) ?: return@DialogActionItem
                        onUiEvent(
                            UiEvent.OpenFile(
                                absolutePath = localPath,
                                mimeType = localPath.guessMimeType(),
                            ),
                        )
                    },
                ),
            )
            add(
                DialogActionItem(
                    label = resources.getString(R.string.media_share),
                    onClick = {
                        val localPath = task.existingLocalPath(resources) ?: return@DialogActionItem
                        LocalMediaUiActions.shareMedia(
                            context = context,
                            activity = activity,
                            absolutePath = localPath,
                        )
                    },
                ),
            )
            add(
                DialogActionItem(
                    label = resources.getString(R.string.global_save),
                    onClick = {
                        val localPath = task.existingLocalPath(resources) ?: return@DialogActionItem
                        LocalMediaUiActions.saveToSystemAlbum(
                            context = context,
                            activity = activity,
                            lifecycleScope = activity.lifecycleScope,
                            absolutePath = localPath,
                        )
                    },
                ),
            )
        }
        // Retry is checked on the task itself, while Cancel and Delete are checked on its status.
        if (task.supportsRetryAction()) {
            add(
                DialogActionItem(
                    label = resources.getString(R.string.global_retry),
                    onClick = { viewModel.retryTask(task.taskId) },
                ),
            )
        }
        if (task.status.supportsCancel()) {
            add(
                DialogActionItem(
                    label = resources.getString(R.string.cloudsd_download_cancel_action),
                    onClick = { viewModel.cancelTask(task.taskId) },
                ),
            )
        }
        if (task.status.supportsDelete()) {
            add(
                DialogActionItem(
                    label = resources.getString(R.string.global_delete),
                    onClick = {
                        showDeleteTaskConfirmDialog(resources, viewModel, task)
                    },
                ),
            )
        }
    }
    // When no item applies, a generic failure toast is shown instead of an empty menu.
    if (actions.isEmpty()) {
        ServiceLocator.toaster.show(resources.getString(R.string.global_operation_failed))
        return
    }
    ServiceLocator.dialogService.showActionMenu(
        ActionMenuDialogRequest(
            title = resources.getString(R.string.download_center_action_menu_title),
            items = actions,
            cancelText = resources.getString(R.string.global_cancel),
        ),
    )
}

/**
 * The task is deleted only from the positive button. The taskId is captured when the dialog is
 * built.
 */
private fun showDeleteTaskConfirmDialog(
    resources: Resources,
    viewModel: DownloadCenterViewModel,
    task: DownloadTaskUi,
) {
    ServiceLocator.dialogService.showConfirm(
        ConfirmDialogRequest(
            title = resources.getString(R.string.media_delete_confirm_title),
            message = resources.getString(R.string.download_center_delete_confirm_message),
            positiveText = resources.getString(R.string.global_delete),
            negativeText = resources.getString(R.string.global_cancel),
            onPositive = { viewModel.deleteTask(task.taskId) },
        ),
    )
}

private fun showDeleteSelectedConfirmDialog(
    resources: Resources,
    viewModel: DownloadCenterViewModel,
    uiState: State<DownloadCenterUiState>,
) {
    // Guards against an empty selection, so the confirm dialog never opens with nothing to delete.
    if (uiState.value.selectedCount <= 0) {
        ServiceLocator.toaster.show(resources.getString(R.string.cloudsd_need_select_file))
        return
    }
    ServiceLocator.dialogService.showConfirm(
        ConfirmDialogRequest(
            title = resources.getString(R.string.media_delete_confirm_title),
            message = resources.getString(R.string.media_delete_confirm_message),
            positiveText = resources.getString(R.string.media_delete),
            negativeText = resources.getString(R.string.global_cancel),
            onPositive = viewModel::deleteSelectedTasks,
        ),
    )
}

/**
 * Existing file paths are resolved before any permission prompt, so an all-missing selection stops
 * early with a toast.
 */
private fun saveSelectedToSystemAlbum(
    resources: Resources,
    activity: com.pelvivio.look_cam.MainActivity,
    uiState: State<DownloadCenterUiState>,
    viewModel: DownloadCenterViewModel,
    context: android.content.Context,
) {
    val pathList = uiState.value.selectedTasks.existingLocalPaths(resources)
    if (pathList.isEmpty()) {
        ServiceLocator.toaster.show(resources.getString(R.string.cloudsd_need_select_file))
        return
    }

    // Up to Android 9 writing to shared storage needs the legacy storage permission.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
        // pathList is captured before the request, so the callback saves the paths that existed
        // when Save was tapped. Saving happens only on Granted.
        ServiceLocator.permissionRequester.request(
            activity = activity,
            permissions = listOf(AppPermission.WriteExternalStorage),
        ) { result ->
            when (result) {
                PermissionResult.Granted -> performSave(activity, resources, viewModel, pathList, context)
                is PermissionResult.Denied -> {
                    ServiceLocator.toaster.show(resources.getString(R.string.toast_permission_denied))
                }
            }
        }
        // Returning here keeps the save from running a second time, or from running before
        // permission is granted.
        return
    }

    performSave(activity, resources, viewModel, pathList, context)
}

/**
 * Runs in the activity's lifecycleScope. The file work happens on Dispatchers.IO, and the toast
 * and exitEditMode run back on the launching context.
 */
private fun performSave(
    activity: com.pelvivio.look_cam.MainActivity,
    resources: Resources,
    viewModel: DownloadCenterViewModel,
    paths: List<String>,
    context: android.content.Context,
) {
    activity.lifecycleScope.launch {
        val (success, fail) = withContext(Dispatchers.IO) {
            var successInner = 0
            var failInner = 0
            paths.forEach { path ->
                val file = File(path)
                // A file that disappeared after the paths were resolved counts as one failure, and
                // the rest of the batch continues.
                if (!file.exists() || !file.isFile) {
                    failInner += 1
                    return@forEach
                }
                // Each saver result adds exactly one to either the success count or the fail
                // count, so the two always add up to paths.size.
                when (
                    SystemAlbumSaver.saveToDcimCamera(
                        context = context.applicationContext,
                        file = file,
                        mimeType = path.guessMimeType(),
                        isVideo = LocalMediaTypes.isVideo(path),
                    )
                ) {
                    is SystemAlbumSaver.SaveToAlbumResult.Success -> successInner += 1
                    is SystemAlbumSaver.SaveToAlbumResult.Failure -> failInner += 1
                }
            }
            successInner to failInner
        }
        // For example, 3 and 0 gives the success text with 3, and 2 and 1 gives the partial text
        // with 2 and 1. Any result with zero successes gives the failure text, whatever the fail
        // count.
        val message = when {
            success > 0 && fail == 0 -> {
                resources.getString(R.string.download_center_batch_save_success, success)
            }
            success > 0 -> {
                resources.getString(
                    R.string.download_center_batch_save_partial,
                    success,
                    fail,
                )
            }
            else -> resources.getString(R.string.photos_save_to_album_failed)
        }
        ServiceLocator.toaster.show(message)
        // When nothing was saved, edit mode and the selection are kept.
        if (success > 0) {
            viewModel.exitEditMode()
        }
    }
}

private fun String.guessMimeType(): String {
    val file = File(trim())
    val extension = file.extension.lowercase(Locale.ROOT).trim()
    val mimeType = if (extension.isBlank()) {
        null
    } else {
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    }
    return mimeType?.takeIf { it.isNotBlank() }
        ?: when {
            LocalMediaTypes.isVideo(file.absolutePath) -> "video/*"
            LocalMediaTypes.isAudio(file.absolutePath) -> "audio/*"
            else -> "image/*"
        }
}

/**
 * Trims the stored path and accepts it only if it names an existing regular file; directories and
 * blank paths show the unavailable toast and return null. The result is File.absolutePath, which
 * resolves relative paths against the working directory.
 */
private fun DownloadTaskUi.existingLocalPath(resources: Resources): String? {
    val path = localPath?.trim().orEmpty()
    if (path.isBlank()) {
        ServiceLocator.toaster.show(resources.getString(R.string.download_center_file_unavailable))
        return null
    }
    val file = File(path)
    if (!file.exists() || !file.isFile) {
        ServiceLocator.toaster.show(resources.getString(R.string.download_center_file_unavailable))
        return null
    }
    return file.absolutePath
}

private fun List<DownloadTaskUi>.existingLocalPaths(resources: Resources): List<String> {
    // mapNotNull drops missing files, each with its own toast, and distinct merges tasks that
    // share one file. For example, three tasks where two share a path and one is missing give one
    // path and one toast.
    return mapNotNull { task -> task.existingLocalPath(resources) }.distinct()
}

/**
 * The when has no else branch, so adding a new tab value requires a matching owner here before the
 * code compiles.
 */
private fun LookCamTopLevelTab.toUiEventOwner(): UiEvent.TopLevelTabOwner {
    return when (this) {
        LookCamTopLevelTab.Device -> UiEvent.TopLevelTabOwner.DEVICE
        LookCamTopLevelTab.Photos -> UiEvent.TopLevelTabOwner.PHOTOS
        LookCamTopLevelTab.Videos -> UiEvent.TopLevelTabOwner.VIDEOS
        LookCamTopLevelTab.Message -> UiEvent.TopLevelTabOwner.MESSAGE
        LookCamTopLevelTab.More -> UiEvent.TopLevelTabOwner.MORE
    }
}

package com.pelvivio.look_cam.ui.videos

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import com.pelvivio.dialog.api.actionSheet
import com.pelvivio.dialog.api.alert
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.result.ActionSheetResult
import com.pelvivio.dialog.api.result.AlertResult
import com.pelvivio.dialog.api.spec.ActionSheetSpec
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.di.ServiceLocator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun requestDownload(
    resources: Resources,
    model: SdVideoViewModel,
    scope: kotlinx.coroutines.CoroutineScope,
    pendingDownload: MutableState<VideoItemUi?>,
    ui: VideoItemUi
) {
    // Items whose status allows no download stop here with a toast and never reach the view model.
    if (!canRequestVideoDownload(ui.status)) {
        ServiceLocator.toaster.show(resources.getString(R.string.cloudsd_already_downloaded))
        return
    }

    val currentState = model.uiState.value
    val needConfirm = shouldConfirmDownloadReplacement(
        currentState.isDownloading,
        currentState.downloadingPath,
        ui.path
    )

    if (!needConfirm) {
        model.downloadVideo(ui)
        return
    }

    scope.launch {
        val result = ServiceLocator.dialogs.alert(
            AlertSpec {
                title = resources.getString(R.string.cloudsd_replace_download_title).asUiText()
                message = resources.getString(R.string.cloudsd_replace_download_message).asUiText()
                confirm("replace", resources.getString(R.string.global_continue))
                cancel("cancel", resources.getString(R.string.global_cancel))
            }
        )
        // On confirm the new item is only stored in `pendingDownload` before the running download
        // is cancelled; it is not downloaded here. Cancel or dismiss leaves both untouched.
        if (result == AlertResult.Confirmed) {
            pendingDownload.value = ui
            model.cancelDownload()
        }
    }
}

private fun showDeleteConfirmDialog(
    scope: kotlinx.coroutines.CoroutineScope,
    model: SdVideoViewModel,
    resources: Resources,
    ui: VideoItemUi
) {
    scope.launch {
        val result = ServiceLocator.dialogs.alert(
            AlertSpec {
                title = resources.getString(R.string.media_delete_confirm_title).asUiText()
                message = resources.getString(R.string.media_delete_confirm_message).asUiText()
                confirm("delete", resources.getString(R.string.media_delete))
                cancel("cancel", resources.getString(R.string.global_cancel))
            }
        )
        if (result == AlertResult.Confirmed) {
            model.deleteVideo(ui)
        }
    }
}

private fun showVideoActionDialog(
    model: SdVideoViewModel,
    scope: kotlinx.coroutines.CoroutineScope,
    resources: Resources,
    pendingDownload: MutableState<VideoItemUi?>,
    ui: VideoItemUi
) {
    val state = model.uiState.value
    // Holds play, at most one of cancel or download, then delete. This order is both the sheet
    // order and the index used to look up the action.
    val actions = ArrayList<Pair<Int, () -> Unit>>(4).apply {
        add(R.string.cloudsd_play to { model.playVideo(ui) })
        when {
            // The item being downloaded gets a cancel entry instead of a download entry. If
            // neither branch matches, no download entry is offered.
            state.isDownloading && state.downloadingPath == ui.path -> {
                add(R.string.cloudsd_download_cancel_action to { model.cancelDownload() })
            }

            canRequestVideoDownload(ui.status) -> {
                add(
                    R.string.cloudsd_download to {
                        requestDownload(resources, model, scope, pendingDownload, ui)
                    }
                )
            }
        }
        add(
            R.string.media_delete to {
                showDeleteConfirmDialog(scope, model, resources, ui)
            }
        )
    }

    scope.launch {
        val result = ServiceLocator.dialogs.actionSheet(
            ActionSheetSpec {
                title = ui.name.asUiText()
                cancelLabel = resources.getString(R.string.global_cancel).asUiText()
                actions.forEachIndexed { index, action ->
                    item("action_$index", resources.getString(action.first))
                }
            }
        )
        if (result is ActionSheetResult.ItemSelected) {
            // The selected index maps back to `actions` because the sheet items were added in the
            // same order. The list was built from the state when the sheet opened, not when the
            // item is picked.
            actions[result.index].second.invoke()
        }
    }
}

private fun handleItemClick(
    model: SdVideoViewModel,
    scope: kotlinx.coroutines.CoroutineScope,
    resources: Resources,
    pendingDownload: MutableState<VideoItemUi?>,
    ui: VideoItemUi
) {
    val state = model.uiState.value
    if (state.isEditMode) {
        model.toggleVideoSelection(ui)
    } else {
        showVideoActionDialog(model, scope, resources, pendingDownload, ui)
    }
}

private fun playSelectedVideo(model: SdVideoViewModel, resources: Resources) {
    val state = model.uiState.value
    // Only the first selected video is played; other selections are ignored.
    val selectedItem = state.videos.firstOrNull { it.selected }
    if (selectedItem == null) {
        ServiceLocator.toaster.show(resources.getString(R.string.cloudsd_need_select_file))
        return
    }
    model.playVideo(selectedItem)
    model.exitEditMode()
}

private fun downloadSelectedVideo(
    model: SdVideoViewModel,
    resources: Resources,
    scope: kotlinx.coroutines.CoroutineScope,
    pendingDownload: MutableState<VideoItemUi?>
) {
    val state = model.uiState.value
    val selectedItems = state.videos.filter { it.selected }
    if (selectedItems.isEmpty()) {
        ServiceLocator.toaster.show(resources.getString(R.string.cloudsd_need_select_file))
        return
    }
    // A single selection goes through `requestDownload`, so it gets the already-downloaded toast
    // and the replace confirmation. Several selections are queued without either check. Edit mode
    // is exited at once, even while the confirm dialog is still open.
    if (selectedItems.size == 1) {
        requestDownload(resources, model, scope, pendingDownload, selectedItems.first())
        model.exitEditMode()
    } else {
        model.enqueueSelectedVideosForDownload()
        model.exitEditMode()
    }
}

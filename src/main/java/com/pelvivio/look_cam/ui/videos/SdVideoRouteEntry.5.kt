package com.pelvivio.look_cam.ui.videos

import android.content.res.Resources
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.repository.cloud.CloudObsRegion
import com.pelvivio.look_cam.repository.cloud.CloudObsRegions
import com.pelvivio.look_cam.ui.cloud.storage.CloudStorageUiState
import com.pelvivio.look_cam.ui.cloud.storage.CloudStorageViewModel
import com.pelvivio.look_cam.ui.dialog.ConfirmDialogRequest
import com.pelvivio.look_cam.ui.dialog.SingleChoiceDialogRequest

/**
 * Lets the user pick a cloud storage region, then asks for confirmation before anything is saved.
 */
private fun showCloudRegionDialog(
    resources: Resources,
    state: CloudStorageUiState,
    model: CloudStorageViewModel,
) {
    val options = CloudObsRegions.all
    // Preselect the current region, or the default one when it is not in the list.
    val saved = options.indexOfFirst { it.key == state.cloudObsRegion.key }
        .takeIf { it >= 0 } ?: options.indexOf(CloudObsRegions.default)
    ServiceLocator.dialogService.showSingleChoice(
        SingleChoiceDialogRequest(
            title = resources.getString(R.string.cloud_region_dialog_title),
            options = options.map { resources.getString(it.labelResId) },
            selectedIndex = saved,
            onSelected = { index ->
                options.getOrNull(index)?.let {
                    // An index outside the options list is ignored, and a valid choice is not
                    // saved here; it first goes through a confirmation dialog.
                    confirmSaveCloudRegion(resources, model, it)
                }
            },
        ),
    )
}

private fun confirmSaveCloudRegion(
    resources: Resources,
    model: CloudStorageViewModel,
    region: CloudObsRegion,
) {
    // Saving happens only through onConfirm, and it stores the region's key, not the region object
    // itself.
    ServiceLocator.dialogService.showConfirm(
        ConfirmDialogRequest(
            title = resources.getString(R.string.cloud_region_confirm_title),
            message = resources.getString(R.string.cloud_region_confirm_message, resources.getString(region.labelResId)),
            positiveText = resources.getString(R.string.global_save),
            negativeText = resources.getString(R.string.global_cancel),
            onConfirm = { model.saveCloudObsRegion(region.key) },
        ),
    )
}

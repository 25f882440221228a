/*
 * Writes a QR share image for one device into the cache directory, then passes its path to the
 * media share action. If the export returns null, it shows the generic failure toast instead.
 */
package com.pelvivio.look_cam.ui.device

import android.content.Context
import android.content.res.Resources
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.ui.media.preview.LocalMediaUiActions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun shareDeviceQrImage(
    resources: Resources,
    context: Context,
    activity: MainActivity,
    deviceName: String,
    item: DeviceRowUi,
    deviceIdLabel: String,
) {
    // The export runs on Dispatchers.IO, and the function then resumes on the caller's dispatcher
    // to share or toast.
    val exportedFile = withContext(Dispatchers.IO) {
        DeviceQrShareImageExporter.export(
            context.cacheDir,
            deviceName,
            item.deviceId,
            deviceIdLabel,
        )
    }
    if (exportedFile == null) {
        ServiceLocator.toaster.show(resources.getString(R.string.global_operation_failed))
        return
    }
    LocalMediaUiActions.shareMedia(context, activity, exportedFile.absolutePath)
}

/*
 * Converts each AppPermission to the XXPermissions library permission object used when requesting.
 * The when is exhaustive over the enum, so adding an AppPermission entry fails compilation until
 * it gets a mapping here. XxPermissionRequester calls this both to build the request and to key
 * its name lookup.
 */
package com.pelvivio.look_cam.base.permission

import com.hjq.permissions.permission.PermissionLists
import com.hjq.permissions.permission.base.IPermission

internal fun AppPermission.toXxPermission(): IPermission {
    return when (this) {
        AppPermission.Camera -> PermissionLists.getCameraPermission()
        AppPermission.RecordAudio -> PermissionLists.getRecordAudioPermission()
        AppPermission.ReadExternalStorage -> PermissionLists.getReadExternalStoragePermission()
        AppPermission.WriteExternalStorage -> PermissionLists.getWriteExternalStoragePermission()
        AppPermission.PostNotifications -> PermissionLists.getPostNotificationsPermission()
        AppPermission.AccessFineLocation -> PermissionLists.getAccessFineLocationPermission()
        AppPermission.AccessCoarseLocation -> PermissionLists.getAccessCoarseLocationPermission()
    }
}

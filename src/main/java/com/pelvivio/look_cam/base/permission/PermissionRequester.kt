/*
 * Asks the user for a list of app permissions and reports one PermissionResult through the
 * callback, from either an Activity or a Fragment.
 */
package com.pelvivio.look_cam.base.permission

import android.app.Activity
import androidx.fragment.app.Fragment

interface PermissionRequester {
    fun request(
        activity: Activity,
        permissions: List<AppPermission>,
        callback: (result: PermissionResult) -> Unit,
    )

    fun request(
        fragment: Fragment,
        permissions: List<AppPermission>,
        callback: (result: PermissionResult) -> Unit,
    )
}

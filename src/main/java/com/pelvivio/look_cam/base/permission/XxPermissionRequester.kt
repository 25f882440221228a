/*
 * Requests app permissions through the XXPermissions library and turns its answer back into a
 * PermissionResult. Each AppPermission is converted to a library permission, and a name-keyed map
 * lets denied library permissions be traced back to the AppPermission values. The result depends
 * only on whether the denied list is empty. The Fragment overload only forwards to the Activity
 * path.
 */
package com.pelvivio.look_cam.base.permission

import android.app.Activity
import androidx.fragment.app.Fragment
import com.hjq.permissions.XXPermissions

class XxPermissionRequester : PermissionRequester {
    override fun request(
        activity: Activity,
        permissions: List<AppPermission>,
        callback: (result: PermissionResult) -> Unit,
    ) {
        val xxPermissions = permissions.map { it.toXxPermission() }
        // Keyed by library permission name; duplicate entries in the input collapse to one key.
        val appPermissionsByName = permissions.associateBy { permission ->
            permission.toXxPermission().permissionName
        }

        XXPermissions.with(activity)
            .permissions(xxPermissions)
            .request { _, deniedList ->
                if (deniedList.isEmpty()) {
                    callback(PermissionResult.Granted)
                } else {
                    // Denied names not found in the map are dropped, so this list keeps only the
                    // requested AppPermission values.
                    val deniedPermissions = deniedList.mapNotNull { deniedPermission ->
                        appPermissionsByName[deniedPermission.permissionName]
                    }
                    // The never-ask-again flag is computed once for the whole denied list, as the
                    // library judges it.
                    val neverAskAgain = XXPermissions.isDoNotAskAgainPermissions(activity, deniedList)
                    callback(
                        PermissionResult.Denied(
                            deniedPermissions = deniedPermissions,
                            neverAskAgain = neverAskAgain,
                        ),
                    )
                }
            }
    }

    override fun request(
        fragment: Fragment,
        permissions: List<AppPermission>,
        callback: (result: PermissionResult) -> Unit,
    ) {
        // requireActivity throws IllegalStateException if the fragment is not attached to an
        // activity.
        request(
            activity = fragment.requireActivity(),
            permissions = permissions,
            callback = callback,
        )
    }
}

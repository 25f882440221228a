/*
 * Outcome of one request: everything granted, or the denied subset.
 */
package com.pelvivio.look_cam.base.permission

sealed class PermissionResult {
    data object Granted : PermissionResult()
    data class Denied(
        val deniedPermissions: List<AppPermission>,
        val neverAskAgain: Boolean,
    ) : PermissionResult()
}

/*
 * Supplies the library-backed permission requester to callers.
 */
package com.pelvivio.look_cam.base.permission

object PermissionRequesterFactory {
    fun create(): PermissionRequester = XxPermissionRequester()
}

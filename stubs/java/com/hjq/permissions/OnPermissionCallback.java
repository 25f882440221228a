/*
 * Stand-in for XXPermissions (com.hjq.permissions), which no registry the build reaches serves.
 * Receives the granted and the denied permissions of one request.
 */
package com.hjq.permissions;

import com.hjq.permissions.permission.base.IPermission;

import java.util.List;

public interface OnPermissionCallback {
    void onResult(List<IPermission> grantedList, List<IPermission> deniedList);
}

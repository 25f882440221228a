/*
 * Stand-in for XXPermissions (com.hjq.permissions), which no registry the build reaches serves.
 * One Android runtime permission, named as the platform names it.
 */
package com.hjq.permissions.permission.base;

public interface IPermission {
    String getPermissionName();

    /** True where this Android version grants the permission without asking (too new or no longer used). */
    boolean isGrantedWithoutAsking();
}

/*
 * Stand-in for XXPermissions (com.hjq.permissions), which no registry the build reaches serves.
 * The permissions the app asks for.
 */
package com.hjq.permissions.permission;

import android.Manifest;
import android.os.Build;

import com.hjq.permissions.permission.base.IPermission;

public final class PermissionLists {
    private PermissionLists() {
    }

    public static IPermission getCameraPermission() {
        return permission(Manifest.permission.CAMERA, 0, Integer.MAX_VALUE);
    }

    public static IPermission getRecordAudioPermission() {
        return permission(Manifest.permission.RECORD_AUDIO, 0, Integer.MAX_VALUE);
    }

    public static IPermission getReadExternalStoragePermission() {
        // Android 13 replaced it with the media permissions; apps no longer get it there.
        return permission(Manifest.permission.READ_EXTERNAL_STORAGE, 0, Build.VERSION_CODES.S_V2);
    }

    public static IPermission getWriteExternalStoragePermission() {
        // Android 11's scoped storage no longer grants it; apps write their own media without it.
        return permission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0, Build.VERSION_CODES.Q);
    }

    public static IPermission getPostNotificationsPermission() {
        return permission(Manifest.permission.POST_NOTIFICATIONS, Build.VERSION_CODES.TIRAMISU, Integer.MAX_VALUE);
    }

    public static IPermission getAccessFineLocationPermission() {
        return permission(Manifest.permission.ACCESS_FINE_LOCATION, 0, Integer.MAX_VALUE);
    }

    public static IPermission getAccessCoarseLocationPermission() {
        return permission(Manifest.permission.ACCESS_COARSE_LOCATION, 0, Integer.MAX_VALUE);
    }

    private static IPermission permission(String name, int fromSdk, int toSdk) {
        return new IPermission() {
            @Override
            public String getPermissionName() {
                return name;
            }

            @Override
            public boolean isGrantedWithoutAsking() {
                return Build.VERSION.SDK_INT < fromSdk || Build.VERSION.SDK_INT > toSdk;
            }
        };
    }
}

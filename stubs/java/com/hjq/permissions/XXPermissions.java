/*
 * Stand-in for XXPermissions (com.hjq.permissions), which no registry the build reaches serves.
 * Asks Android for the permissions not yet held (through the activity's result registry) and reports
 * which ones were granted and which denied.
 */
package com.hjq.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.hjq.permissions.permission.base.IPermission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Asks Android only for the permissions not yet held, through a one-off launcher in the activity's
 * result registry, then sorts every listed permission into granted or denied by its state at that
 * moment.
 */
public final class XXPermissions {
    private static final AtomicInteger REQUEST_KEYS = new AtomicInteger();

    private final Activity activity;
    private final List<IPermission> permissions = new ArrayList<>();

    private XXPermissions(Activity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permissions(List<IPermission> list) {
        permissions.addAll(list);
        return this;
    }

    public void request(OnPermissionCallback callback) {
        List<String> toAsk = new ArrayList<>();
        for (IPermission permission : permissions) {
            if (!isGranted(permission) && !toAsk.contains(permission.getPermissionName())) {
                toAsk.add(permission.getPermissionName());
            }
        }
        // Unlike the library, which can ask from any activity, an activity that is not a
        // ComponentActivity gets the current state reported with no prompt.
        if (toAsk.isEmpty() || !(activity instanceof ComponentActivity)) {
            report(callback);
            return;
        }
        ActivityResultLauncher<?>[] holder = new ActivityResultLauncher<?>[1];
        ActivityResultLauncher<String[]> launcher = ((ComponentActivity) activity).getActivityResultRegistry().register(
                "xxpermissions#" + REQUEST_KEYS.incrementAndGet(),
                new ActivityResultContracts.RequestMultiplePermissions(),
                (Map<String, Boolean> result) -> {
                    holder[0].unregister();
                    report(callback);
                });
        holder[0] = launcher;
        launcher.launch(toAsk.toArray(new String[0]));
    }

    /** True when some permission is denied and Android will no longer show its prompt. */
    public static boolean isDoNotAskAgainPermissions(Activity activity, List<IPermission> permissions) {
        for (IPermission permission : permissions) {
            if (!isGranted(activity, permission)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.getPermissionName())) {
                return true;
            }
        }
        return false;
    }

    private void report(OnPermissionCallback callback) {
        List<IPermission> granted = new ArrayList<>();
        List<IPermission> denied = new ArrayList<>();
        for (IPermission permission : permissions) {
            (isGranted(permission) ? granted : denied).add(permission);
        }
        callback.onResult(granted, denied);
    }

    private boolean isGranted(IPermission permission) {
        return isGranted(activity, permission);
    }

    private static boolean isGranted(Activity activity, IPermission permission) {
        return permission.isGrantedWithoutAsking()
                || ContextCompat.checkSelfPermission(activity, permission.getPermissionName())
                == PackageManager.PERMISSION_GRANTED;
    }
}

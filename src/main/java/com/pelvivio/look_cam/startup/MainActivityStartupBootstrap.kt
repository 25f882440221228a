/*
 * Runs two startup steps for an activity in order: it loads devices on the IO dispatcher and hands
 * them to the store, then asks for the notification permission if needed. A load error or
 * exception is only logged. The permission step runs only on Android 13 and later, and only when a
 * push coordinator exists, push is enabled, the permission is missing and no earlier request is
 * recorded. A denial with neverAskAgain set leads to a dialog that can open the app's notification
 * settings.
 */
package com.pelvivio.look_cam.startup

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.permission.AppPermission
import com.pelvivio.look_cam.base.permission.PermissionResult
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.ui.dialog.MessageDialogRequest

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivityStartupBootstrap(
    private val activity: ComponentActivity,
    private val startupBootstrapStore: StartupBootstrapStore
) {
    /**
     * Suspends until the preload finishes, so the permission prompt never starts before the device
     * list is saved or its failure logged.
     */
    suspend fun run() {
        preloadLocalDevices()
        requestPostNotificationsPermissionIfNeeded()
    }

    private suspend fun preloadLocalDevices() {
        // A thrown exception other than cancellation, or an error result, is only logged and leaves the store untouched, so
        // startup continues and the permission check still runs.
        runCatching {
            // Only the repository call moves to the IO dispatcher; saving, logging and the
            // permission step stay on the caller's dispatcher.
            withContext(Dispatchers.IO) { ServiceLocator.deviceRepository.loadDevices() }
        }.onSuccess { result ->
            when (result) {
                is AppResult.Success -> {
                    val devices = result.data
                    // Saved even when the list is empty; only a successful load writes to the
                    // store.
                    startupBootstrapStore.savePreloadedDevices(devices)
                    ServiceLocator.logger.d(TAG, "startup.preloadDevices.success size=${devices.size}")
                }
                is AppResult.Error -> {
                    ServiceLocator.logger.w(TAG, "startup.preloadDevices.error message=${result.message.asString(activity)}")
                }
            }
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            ServiceLocator.logger.w(TAG, "startup.preloadDevices.failed", throwable)
        }
    }

    private fun requestPostNotificationsPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (Tiramisu), so older
        // versions return here with no request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val coordinator = ServiceLocator.pushCoordinatorOrNull
        if (coordinator == null) {
            ServiceLocator.logger.w(TAG, "postNotificationsPermission.skip reason=pushCoordinatorUnavailable")
            return
        }
        // The request runs only when all three checks pass; the requested flag is read last, and
        // only when push is enabled and the permission is missing.
        if (
            coordinator.isPushEnabledForCurrentEnv() &&
            !hasPostNotificationsPermission() &&
            !coordinator.hasRequestedPostNotificationsPermission()
        ) {
            // Marked before the prompt is shown, so the flag is set whatever the user answers, or
            // if no answer comes.
            coordinator.markPostNotificationsPermissionRequested()
            requestPermission()
        }
    }

    private fun requestPermission() {
        ServiceLocator.permissionRequester.request(
            activity = activity,
            permissions = listOf(AppPermission.PostNotifications)
        ) { result ->
            when (result) {
                PermissionResult.Granted -> ServiceLocator.logger.i(TAG, "postNotificationsPermission.granted")
                is PermissionResult.Denied -> {
                    ServiceLocator.logger.w(TAG, "postNotificationsPermission.denied neverAskAgain=${result.neverAskAgain}")
                    // A plain denial is only logged; with neverAskAgain true, a dialog offers the
                    // settings screen instead.
                    if (result.neverAskAgain) showNotificationSettingsDialog()
                }
            }
        }
    }

    private fun showNotificationSettingsDialog() {
        ServiceLocator.dialogService.showMessage(
            MessageDialogRequest(
                title = activity.getString(R.string.global_tip),
                message = activity.getString(R.string.notification_permission_settings_message),
                positiveText = activity.getString(R.string.notification_permission_settings_action),
                negativeText = activity.getString(R.string.global_cancel),
                onPositive = ::openAppNotificationSettings
            )
        )
    }

    private fun openAppNotificationSettings() {
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
            putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
        }
        // Falls back to the generic app details screen if the notification settings screen can't be opened
        val fallback = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", activity.packageName, null)
        }
        // If the fallback also throws, the error is only logged and never rethrown to the dialog's
        // positive action.
        runCatching { activity.startActivity(intent) }
            .recoverCatching { activity.startActivity(fallback) }
            .onFailure { throwable ->
                ServiceLocator.logger.w(TAG, "postNotificationsPermission.openSettings.failed", throwable)
            }
    }

    /**
     * Checked on every run, so a permission granted later in system settings stops the request.
     */
    private fun hasPostNotificationsPermission(): Boolean {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }

    companion object {
        private const val TAG = "MainActivity"
    }
}

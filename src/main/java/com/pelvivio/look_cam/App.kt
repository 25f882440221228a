/*
 * Sets up process-wide services in a fixed order, then forwards app lifecycle and system signals
 * to ServiceLocator. onCreate installs the crash handler, initializes MMKV and then
 * ServiceLocator, and only after that builds the activity cleanup manager, because its logger and
 * callbacks come from ServiceLocator. Configuration changes, memory trims and time zone broadcasts
 * are each passed on to one collaborator. onTerminate undoes both registrations and releases the
 * same retained resources as the all-activities-closed path.
 */
package com.pelvivio.look_cam

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build

import coil.ImageLoader
import coil.ImageLoaderFactory

import com.pelvivio.look_cam.datasource.prefs.MMKVManager
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.stability.CrashHandler
import com.pelvivio.look_cam.ui.media.image.LookCamImageLoaderFactory
import com.pelvivio.look_cam.ui.media.thumbnail.LocalMediaThumbnailCache

/**
 * 应用级初始化：
 * - 安装异常处理。
 * - 初始化 MMKV 与 ServiceLocator。
 * - 注册 Application 级别 Activity 生命周期回调，在前后台切换和全部 Activity 关闭时通知 ServiceLocator。
 * - 监听系统时区变化。
 *
 * 线程/生命周期：
 * - `onCreate()` 与 Activity 生命周期回调都在主线程执行。
 */
class App : Application(), ImageLoaderFactory {
    /**
     * Kept so that onTerminate can unregister the exact instance that was registered. It stays
     * null until onCreate runs.
     */
    private var activityCloseCleanupManager: AppActivityCloseCleanupManager? = null

    /** 系统时区变化广播接收器。 */
    private var timeZoneChangeReceiver: BroadcastReceiver? = null

    override fun onCreate() {
        super.onCreate()
        // Installed first so the handler is already in place while the later initialization steps
        // run.
        CrashHandler.install(this)
        MMKVManager.initialize(this)
        // Must run before the next statement, which reads ServiceLocator.logger and wires its
        // callbacks to ServiceLocator.
        ServiceLocator.init(this)
        // When every activity has closed, this releases cloud encrypted playback controllers, then
        // live preview controllers, then warm sessions. onTerminate releases the same three with
        // the reason "app.terminate".
        activityCloseCleanupManager = AppActivityCloseCleanupManager(
            logger = ServiceLocator.logger,
            onAppForeground = {
                ServiceLocator.onAppMovedToForeground()
            },
            onAppBackground = {
                ServiceLocator.onAppMovedToBackground()
            },
            onAllActivitiesClosed = {
                ServiceLocator.releaseRetainedCloudEncryptedPlaybackControllers(reason = "allActivitiesClosed")
                ServiceLocator.releaseRetainedLivePreviewControllers(reason = "allActivitiesClosed")
                ServiceLocator.releaseWarmSessions(reason = "allActivitiesClosed")
            },
        ).also { manager ->
            registerActivityLifecycleCallbacks(manager)
        }
        registerTimeZoneChangeReceiver()
    }

    /**
     * Coil obtains the app-wide loader through ImageLoaderFactory, and creating it is delegated to
     * LookCamImageLoaderFactory.
     */
    override fun newImageLoader(): ImageLoader = LookCamImageLoaderFactory.create(this)

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Refreshes the dialog theme resources so they follow the new configuration.
        ServiceLocator.refreshDialogXThemeResources()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // The trim level is passed through unchanged, so the thumbnail cache decides how much to
        // drop.
        LocalMediaThumbnailCache.trimMemory(level)
    }

    override fun onTerminate() {
        // Unregisters only if registration happened, then clears the field so a second call does
        // nothing.
        timeZoneChangeReceiver?.let(::unregisterReceiver)
        timeZoneChangeReceiver = null
        // onTerminate 只在模拟环境中调用；真机进程结束时不会执行这里。
        activityCloseCleanupManager?.let(::unregisterActivityLifecycleCallbacks)
        ServiceLocator.releaseRetainedCloudEncryptedPlaybackControllers(reason = "app.terminate")
        ServiceLocator.releaseRetainedLivePreviewControllers(reason = "app.terminate")
        ServiceLocator.releaseWarmSessions(reason = "app.terminate")
        super.onTerminate()
    }

    private fun registerTimeZoneChangeReceiver() {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // The filter already restricts the action, so this only guards against a null
                // intent or any other action.
                if (intent?.action != Intent.ACTION_TIMEZONE_CHANGED) return
                ServiceLocator.onSystemTimeZoneChanged()
            }
        }
        val filter = IntentFilter(Intent.ACTION_TIMEZONE_CHANGED)
        // From API 33, receivers registered at runtime must state whether they are exported.
        // NOT_EXPORTED still receives this system broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
        timeZoneChangeReceiver = receiver
    }
}

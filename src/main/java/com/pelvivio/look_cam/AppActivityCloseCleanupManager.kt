/*
 * Turns activity lifecycle callbacks into app-level foreground, background and fully-closed events
 * by keeping two counters. aliveActivityCount spans created to destroyed, and startedActivityCount
 * spans started to stopped. Foreground fires when the started count goes from 0 to 1, and
 * background fires when it returns to 0 outside a configuration change. When the alive count
 * reaches 0 outside a configuration change, cleanup is posted on the main handler after 300 ms.
 * Example: the last activity is destroyed at t, and if a new activity is created at t+100 the task
 * is cancelled; otherwise it runs at t+300.
 */
package com.pelvivio.look_cam

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.pelvivio.look_cam.common.log.Logger

/**
 * 使用 Application 级 Activity 生命周期回调统一收口：
 *
 * 1. 有 Activity 重新 created 时，取消之前排队的清理动作。
 * 2. 所有 Activity 都已 destroyed 后再补一次短延迟确认，
 *    延迟结束时若仍没有存活的 Activity 才执行清理。
 * 3. 若所有 Activity 已销毁且不是因为配置变更而重建，则通过 [onAllActivitiesClosed] 触发资源清理。
 * 4. started count 从 0 -> 1 时通知 [onAppForeground]；最后一个可见 Activity stopped
 *    时通知 [onAppBackground]。
 */
class AppActivityCloseCleanupManager(
    private val logger: Logger,
    private val onAppForeground: () -> Unit,
    private val onAppBackground: () -> Unit,
    private val onAllActivitiesClosed: () -> Unit,
) : Application.ActivityLifecycleCallbacks {
    /**
     * Uses the main looper so cleanupRunnable runs on the same thread as the lifecycle callbacks,
     * and the counters are never touched concurrently.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var aliveActivityCount = 0 // 表示在onCreate到onDestroy的活动数量。
    private var startedActivityCount = 0 // 表示在onStart到onStop的活动数量。
    /**
     * Reflects whether cleanupRunnable is currently queued. It stops double posting and lets a
     * cancel skip removeCallbacks when nothing is pending.
     */
    private var cleanupPosted = false

    // 延迟确认后执行的清理任务。
    private val cleanupRunnable = Runnable {
        // Cleared before the check so that a later destroy can schedule a fresh cleanup.
        cleanupPosted = false
        // 如果此时还活动数量为0，则进行清除资源。
        if (aliveActivityCount == 0) {
            logger.i(TAG, "cleanup.execute reason=allActivitiesClosed")
            onAllActivitiesClosed()
            return@Runnable
        }
        // This is a fallback recheck, since onActivityCreated normally removes the queued task
        // before it can run.
        logger.d(TAG, "cleanup.skip reason=activitiesRevived count=$aliveActivityCount")
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Incremented before the cancel so that the logged alive count already includes the new
        // activity.
        aliveActivityCount += 1
        cancelPendingCleanup(reason = "activityCreated", activity = activity)
    }

    override fun onActivityStarted(activity: Activity) {
        // Captured before the increment. A count going from 0 to 1 notifies foreground; going from
        // 1 to 2 does not.
        val shouldNotifyForeground = startedActivityCount == 0
        startedActivityCount += 1
        logger.d(TAG, "activity.started activity=${activity.javaClass.simpleName} started=$startedActivityCount")
        if (shouldNotifyForeground) {
            logger.i(TAG, "app.foreground activity=${activity.javaClass.simpleName}")
            onAppForeground()
        }
    }

    // 每当一个Activity停止时，startedCount就减一
    override fun onActivityStopped(activity: Activity) {
        // Clamped at zero so a stop with no matching start cannot drive the count negative.
        startedActivityCount = (startedActivityCount - 1).coerceAtLeast(0)
        // During a configuration change the activity stops and is recreated, so background is not
        // reported for that stop.
        val changingConfigurations = activity.isChangingConfigurations
        logger.i(
            TAG,
            "activity.stopped activity=${activity.javaClass.simpleName} started=$startedActivityCount changingConfig=$changingConfigurations",
        )

        // 0：没有 Activity 可见
        if (startedActivityCount == 0 && !changingConfigurations) {
            logger.i(TAG, "app.background activity=${activity.javaClass.simpleName}")
            onAppBackground()
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Clamped in the same way as the started count, and a configuration change here is
        // likewise excluded from scheduling cleanup.
        aliveActivityCount = (aliveActivityCount - 1).coerceAtLeast(0)
        val changingConfigurations = activity.isChangingConfigurations
        logger.i(
            TAG,
            "activity.destroyed activity=${activity.javaClass.simpleName} alive=$aliveActivityCount changingConfig=$changingConfigurations",
        )

        // 当活动的数量减为0时，进行任务清除，如果还没有进行清除，进行调用。
        // alive值等于0意味着所有Activity都已经销毁，现在没有Activity再运行了。
        if (aliveActivityCount == 0 && !changingConfigurations) {
            scheduleCleanup()
        }
    }

    /**
     * 取消清除任务。
     * 原因：当有Activity再打开时，就需要把之前提交的任务取消了.
     *
     * @param reason String
     * @param activity Activity
     */
    private fun cancelPendingCleanup(reason: String, activity: Activity) {
        // Returns early when nothing is queued, so this costs nothing on most activity creations.
        if (!cleanupPosted) return
        // 取消排队中的清理任务。
        mainHandler.removeCallbacks(cleanupRunnable)
        cleanupPosted = false
        logger.d(
            TAG,
            "cleanup.cancel reason=$reason activity=${activity.javaClass.simpleName} alive=$aliveActivityCount",
        )
    }

    private fun scheduleCleanup() {
        // Idempotent: a second destroy before the delay ends keeps the original schedule rather
        // than restarting it.
        if (cleanupPosted) return
        cleanupPosted = true
        logger.i(TAG, "cleanup.schedule reason=allActivitiesClosed delayMs=$CLEANUP_CONFIRM_DELAY_MS")
        // 防抖动处理
        mainHandler.postDelayed(cleanupRunnable, CLEANUP_CONFIRM_DELAY_MS)
    }

    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityResumed(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    private companion object {
        // 延迟后再检查计数，避免把短暂的 Activity 空窗误判为应用完全退出。
        private const val CLEANUP_CONFIRM_DELAY_MS = 300L
        private const val TAG = "AppActivityCleanup"
    }
}

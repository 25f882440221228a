/*
 * Turns each download-center state into one notification under a fixed id. While any task is
 * active it shows an ongoing progress bar for the current batch. Once none remain, it replaces
 * that with a dismissable count of succeeded, failed and canceled tasks. The batch is the set of
 * task ids seen active since the last summary or clear. That set is the only state kept between
 * calls, so states must arrive in order. A state with no active tasks and no open batch posts
 * nothing.
 */
package com.pelvivio.look_cam.ui.download

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.log.Logger

/**
 * Shows one notification for the download center: progress while tasks are active, then a summary
 * of the finished batch.
 */
class AndroidDownloadNotificationController(
    private val app: Application,
    private val logger: Logger,
) : DownloadNotificationController {
    private val manager = NotificationManagerCompat.from(app)
    /**
     * Only grows while tasks are active, so a task that has moved to history still counts toward
     * the total until the summary is posted or clear runs.
     */
    private var batchTaskIds: Set<String> = emptySet()

    override fun onDownloadStateChanged(state: DownloadCenterUiState) {
        if (!manager.areNotificationsEnabled()) return
        ensureChannel()
        val builder = NotificationCompat.Builder(app, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_small)
            .setContentTitle(app.getString(R.string.download_center_title))
        if (state.activeTasks.isNotEmpty()) {
            batchTaskIds = batchTaskIds + state.activeTasks.map { it.taskId }
            // Worked example: batch {a, b, c}, with a in history and b, c active. Then done is 1,
            // the text shows 2 of 3 (the task in progress) and the bar sits at 1 of 3.
            val done = state.historyTasks.count { it.taskId in batchTaskIds }
            builder.setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentText(app.getString(R.string.download_center_summary_progress_fraction, done + 1, batchTaskIds.size))
                .setProgress(batchTaskIds.size, done, false)
        } else if (batchTaskIds.isNotEmpty()) {
            val batch = state.historyTasks.filter { it.taskId in batchTaskIds }
            // Emptied before posting, so the next state without active tasks reaches the final
            // branch and posts nothing instead of repeating the summary.
            batchTaskIds = emptySet()
            builder.setAutoCancel(true).setContentText(
                app.getString(
                    R.string.download_center_notification_finished_summary_format,
                    batch.count { it.status == DownloadTaskStatus.Succeeded },
                    batch.count { it.status == DownloadTaskStatus.Failed },
                    batch.count { it.status == DownloadTaskStatus.Canceled },
                )
            )
        } else {
            return
        }
        // A refused post is logged and dropped; the batch set has already been updated by this
        // point.
        try {
            manager.notify(NOTIFICATION_ID, builder.build())
        } catch (e: SecurityException) {
            logger.w(TAG, "notify.denied", e)
        }
    }

    override fun clear() {
        batchTaskIds = emptySet()
        manager.cancel(NOTIFICATION_ID)
    }

    private fun ensureChannel() {
        // Channels exist only from Android 8 on; re-creating a channel with the same id does not
        // duplicate it, so this can run on every update.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(CHANNEL_ID, app.getString(R.string.download_center_title), NotificationManager.IMPORTANCE_LOW)
        manager.createNotificationChannel(channel)
    }

    private companion object {
        const val TAG = "DownloadNotification"
        const val CHANNEL_ID = "download_center"
        const val NOTIFICATION_ID = 0x444c
    }
}

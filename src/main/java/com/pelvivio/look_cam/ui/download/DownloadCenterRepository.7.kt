package com.pelvivio.look_cam.ui.download

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.network.NetworkErrorMapper
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.cloud.CloudRepository
import com.pelvivio.look_cam.repository.devfile.DeviceFileRepository
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DownloadCenterRepository(
    private val cloudRepository: CloudRepository,
    private val deviceFileRepository: DeviceFileRepository,
    externalScope: CoroutineScope,
    private val logger: Logger
) {
    private val scope: CoroutineScope

    private val tasksMutex = Mutex()

    /**
     * All four maps are keyed by task ID, guarded by tasksMutex, and keep insertion order.
     */
    private val tasks = linkedMapOf<String, DownloadTask>()
    private val jobs = linkedMapOf<String, Job>()
    private val cancelFlags = linkedMapOf<String, AtomicBoolean>()
    private val cancelRequestedTaskIds = linkedSetOf<String>()

    /**
     * Cleared in runSdTask only by the task whose ID it holds.
     */
    private var runningSdTaskId: String? = null

    private suspend fun runCloudTaskOnce(taskId: String, request: CloudDownloadRequest, cancelFlag: AtomicBoolean): AppResult<String> {
        return cloudRepository.downloadCloudVideo(
            deviceId = request.deviceId,
            fileIdRaw = request.fileId,
            displayName = request.displayName,
            lastModifiedMs = request.lastModifiedMs,
            isCanceled = { cancelFlag.get() },
            onProgress = { done, total ->
                scope.launch {
                    reportCloudProgress(taskId, done, total)
                }
                Unit
            }
        )
    }

    private suspend fun runSdTask(taskId: String) {
        val (request, cancelFlag) = tasksMutex.withLock {
            // Returning here leaves runSdTask entirely, before any flag is registered or the
            // queues are pumped.
            val task = tasks[taskId] ?: return
            val sdRequest = task.sdRequest ?: return
            // A cancel requested before the task started is carried into the flag, so the download
            // stops at its first check.
            val flag = AtomicBoolean(cancelRequestedTaskIds.contains(taskId))
            cancelFlags[taskId] = flag
            sdRequest to flag
        }

        // A cancellation is rethrown only after the task's bookkeeping has been cleaned up.
        var caughtCancellation: CancellationException? = null
        try {
            when (val result = deviceFileRepository.downloadTfVideo(
                deviceId = request.deviceId,
                accessPassword = request.password,
                remotePath = request.remotePath,
                displayName = request.fileName,
                expectedSize = request.totalBytes,
                lastModifiedMs = request.lastModifiedMs,
                isCanceled = { cancelFlag.get() },
                onProgress = { done, total ->
                    reportSdProgress(taskId = taskId, current = done, total = total)
                }
            )) {
                is AppResult.Success -> {
                    onSdTaskSucceeded(taskId, result.data)
                }
                is AppResult.Error -> {
                    // A cancel shows up as an error whose message equals the canceled string; any
                    // other error marks the task failed.
                    val isCanceled = result.message == UiText.Resource(R.string.cloudsd_download_canceled)
                    if (isCanceled) {
                        onTaskCanceled(taskId)
                    } else {
                        onTaskFailed(taskId, result.message)
                    }
                }
            }
        } catch (e: CancellationException) {
            caughtCancellation = e
        } catch (e: Throwable) {
            logger.w("DownloadCenterRepo", "run.sd.failed task=$taskId", e)
            onTaskFailed(taskId, NetworkErrorMapper.messageFor(e))
        } finally {
            // Drop the task's bookkeeping, then let the queues start the next download.
            tasksMutex.withLock {
                cancelFlags.remove(taskId)
                cancelRequestedTaskIds.remove(taskId)
                jobs.remove(taskId)
                // Another task may already own the slot, so only clear it when it is still ours.
                if (runningSdTaskId == taskId) {
                    runningSdTaskId = null
                }
            }
            // Called after the lock is released, and on every outcome, so queued work keeps
            // moving.
            pumpQueues()
        }
        if (caughtCancellation != null) {
            throw caughtCancellation
        }
    }

}

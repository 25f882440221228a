package com.pelvivio.look_cam.ui.download

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.network.NetworkErrorMapper
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DownloadCenterRepository(
    private val logger: Logger,
    private val nowProvider: () -> Long
) {

    /**
     * Guards every collection below; this function reads and writes them only inside withLock.
     */
    private val tasksMutex = Mutex()
    // Runtime-only handles, not persisted.
    private val jobs = linkedMapOf<String, Job>()
    private val cancelFlags = linkedMapOf<String, AtomicBoolean>()
    private val cancelRequestedTaskIds = linkedSetOf<String>()

    private val queuedCloudTaskIds = ArrayDeque<String>()
    private val runningCloudTaskIds = linkedSetOf<String>()

    private val tasks = linkedMapOf<String, DownloadTask>()

    /**
     * Runs one cloud download attempt for [taskId], handles its outcome, then clears the task's
     * run state and pumps the queues.
     */
    private suspend fun runCloudTask(taskId: String) {
        val request = tasksMutex.withLock {
            // A missing task or one without a cloud request returns before the try, so no run
            // state is registered, cleaned up or pumped.
            val task = tasks[taskId] ?: return
            val req = task.cloudRequest ?: return
            // Register a cancel flag; it starts set if a cancel was requested while the task was queued.
            val flag = AtomicBoolean(taskId in cancelRequestedTaskIds)
            cancelFlags[taskId] = flag
            req to flag
        }
        // The same flag object goes to the attempt, so a cancel that sets it later is seen while
        // the attempt runs.
        val (cloudRequest, cancelFlag) = request
        try {
            val result = runCloudTaskOnce(taskId, cloudRequest, cancelFlag)
            when (result) {
                is AppResult.Success -> onCloudTaskSucceeded(taskId, result.data)
                is AppResult.Error -> when {
                    // A preempted task is not treated as a failure; checked first so it never
                    // consumes an auto-retry.
                    result.code == -32001 -> onCloudTaskPreempted(taskId)
                    result.message == UiText.Resource(R.string.cloudsd_download_canceled) ->
                        onTaskCanceled(taskId)
                    shouldAutoRetryCloud(result, cloudRequest, taskId) -> {
                        // Auto-retry: requeue at the head of the queue.
                        tasksMutex.withLock {
                            // The guard keeps the id from being queued twice; addFirst puts the
                            // retry ahead of tasks already waiting.
                            if (taskId !in queuedCloudTaskIds) queuedCloudTaskIds.addFirst(taskId)
                            tasks[taskId]?.let { task ->
                                tasks[taskId] = task.copy(
                                    status = DownloadTaskStatus.Queued,
                                    autoRetryAttempt = task.autoRetryAttempt + 1,
                                    errorMessage = result.message,
                                    updatedAt = nowProvider()
                                )
                            }
                            publishStateLocked()
                            persistHistoryLocked()
                        }
                    }
                    else -> onTaskFailed(taskId, result.message)
                }
            }
        } catch (t: Throwable) {
            // Coroutine cancellation is rethrown so it propagates instead of being recorded as a
            // task failure; the finally block still clears the run state.
            if (t is CancellationException) throw t
            logger.w("DownloadCenterRepo", "run.cloud.failed task=$taskId", t)
            onTaskFailed(taskId, NetworkErrorMapper.messageFor(t))
        } finally {
            // Cleanup runs after every outcome, including cancellation, so a task id never stays
            // marked running. pumpQueues is called only after the lock is released.
            tasksMutex.withLock {
                cancelFlags.remove(taskId)
                cancelRequestedTaskIds.remove(taskId)
                jobs.remove(taskId)
                runningCloudTaskIds.remove(taskId)
            }
            pumpQueues()
        }
    }

}

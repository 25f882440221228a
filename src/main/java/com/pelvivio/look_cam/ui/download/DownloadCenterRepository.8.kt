package com.pelvivio.look_cam.ui.download

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows part 8 of 9 of the class DownloadCenterRepository. It holds the
// locked task-state updates for cloud and SD download success, failure, cancel and
// preemption, the auto-retry check for cloud downloads, and the publishing of state.
// Used here, declared in other parts:
//   private fun buildUiStateLocked(): DownloadCenterUiState
//   private fun buildCompletionTipLocked(next: DownloadCenterUiState): DownloadCompletionTipEvent?
//   private fun persistHistoryLocked()
//   private fun markDownloadMutationDirtyLocked(task: DownloadTask)
internal class DownloadCenterRepository(
    private val scope: CoroutineScope,
    private val notificationController: DownloadNotificationController,
    private val nowProvider: () -> Long,
    private val logger: Logger
) {
    private companion object {
        private const val LOG_TAG = "DownloadCenterRepo"
    }

    private val tasksMutex = Mutex()
    /**
     * Ids stay here until the cancel is acted on. Preemption checks this set before requeueing.
     */
    private val cancelRequestedTaskIds = LinkedHashSet<String>()
    private val queuedCloudTaskIds = ArrayDeque<String>()
    private val _uiState = MutableStateFlow(DownloadCenterUiState())
    private val _completionTips = MutableSharedFlow<DownloadCompletionTipEvent>(
        replay = 0,
        extraBufferCapacity = 64
    )
    /**
     * Insertion order is kept, so tasks are iterated in the order they were added.
     */
    private val tasks = LinkedHashMap<String, DownloadTask>()

    private fun runSdTaskLambda(repository: DownloadCenterRepository, taskId: String, downloadedBytes: Long, totalBytes: Long) {
        // This returns at once and does not wait for the launched work.
        repository.scope.launch {
            runSdTaskResult(repository, taskId, downloadedBytes, totalBytes)
        }
    }

    private suspend fun onCloudTaskSucceeded(taskId: String, localPath: String) {
        tasksMutex.withLock {
            val currentTask = tasks[taskId] ?: return
            logger.i(LOG_TAG, "finish.cloud.success task=$taskId path=$localPath")
            markDownloadMutationDirtyLocked(currentTask)
            tasks[taskId]?.let { latestTask ->
                tasks[taskId] = latestTask.copy(
                    status = DownloadTaskStatus.Succeeded,
                    downloadedBytes = latestTask.totalBytes.coerceAtLeast(latestTask.downloadedBytes),
                    localPath = localPath,
                    errorMessage = null,
                    updatedAtMillis = nowProvider()
                )
            }
            publishStateLocked()
            persistHistoryLocked()
        }
    }

    private suspend fun onSdTaskSucceeded(taskId: String, localPath: String) {
        tasksMutex.withLock {
            val currentTask = tasks[taskId] ?: return
            // A success that arrives after a cancel is dropped, so the task stays Canceled.
            if (currentTask.status == DownloadTaskStatus.Canceled) {
                logger.i(
                    LOG_TAG,
                    "finish.sd.success.ignored reason=canceled task=$taskId path=$localPath"
                )
                return
            }
            logger.i(LOG_TAG, "finish.sd.success task=$taskId path=$localPath")
            markDownloadMutationDirtyLocked(currentTask)
            tasks[taskId]?.let { latestTask ->
                tasks[taskId] = latestTask.copy(
                    status = DownloadTaskStatus.Succeeded,
                    downloadedBytes = latestTask.totalBytes.coerceAtLeast(latestTask.downloadedBytes),
                    localPath = localPath,
                    errorMessage = null,
                    updatedAtMillis = nowProvider()
                )
            }
            publishStateLocked()
            persistHistoryLocked()
        }
    }

    private suspend fun onTaskFailed(taskId: String, message: UiText) {
        tasksMutex.withLock {
            val currentTask = tasks[taskId] ?: return
            // A late failure never overwrites a Canceled task.
            if (currentTask.status == DownloadTaskStatus.Canceled) {
                logger.w(LOG_TAG, "finish.failed.ignored reason=canceled task=$taskId message=$message")
                return
            }
            logger.w(LOG_TAG, "finish.failed task=$taskId message=$message")
            tasks[taskId]?.let { latestTask ->
                tasks[taskId] = latestTask.copy(
                    status = DownloadTaskStatus.Failed,
                    errorMessage = message,
                    updatedAtMillis = nowProvider()
                )
            }
            publishStateLocked()
            persistHistoryLocked()
        }
    }

    private suspend fun onTaskCanceled(taskId: String) {
        tasksMutex.withLock {
            // State is published and persisted even when the task id is unknown.
            logger.i(LOG_TAG, "finish.canceled task=$taskId")
            tasks[taskId]?.let { latestTask ->
                tasks[taskId] = latestTask.copy(
                    status = DownloadTaskStatus.Canceled,
                    errorMessage = null,
                    updatedAtMillis = nowProvider()
                )
            }
            publishStateLocked()
            persistHistoryLocked()
        }
    }

    private suspend fun onCloudTaskPreempted(taskId: String) {
        tasksMutex.withLock {
            val currentTask = tasks[taskId] ?: return
            // A pending cancel request wins over requeueing, so a preempted task the user asked to
            // cancel ends as Canceled.
            if (currentTask.status == DownloadTaskStatus.Canceled || taskId in cancelRequestedTaskIds) {
                logger.i(LOG_TAG, "finish.cloud.preempted.canceled task=$taskId")
                tasks[taskId]?.let { canceledTask ->
                    tasks[taskId] = canceledTask.copy(
                        status = DownloadTaskStatus.Canceled,
                        errorMessage = null,
                        updatedAtMillis = nowProvider()
                    )
                }
            } else {
                logger.i(LOG_TAG, "finish.cloud.preempted.requeue task=$taskId")
                // The task goes to the front of the queue so it runs next, and the membership
                // check keeps a single entry per id.
                if (taskId !in queuedCloudTaskIds) {
                    queuedCloudTaskIds.addFirst(taskId)
                }
                tasks[taskId]?.let { queuedTask ->
                    tasks[taskId] = queuedTask.copy(
                        status = DownloadTaskStatus.Queued,
                        downloadedBytes = 0L,
                        errorMessage = null,
                        updatedAtMillis = nowProvider()
                    )
                }
            }
            publishStateLocked()
            persistHistoryLocked()
        }
    }

    private suspend fun shouldAutoRetryCloud(
        error: AppResult.Error,
        request: CloudDownloadRequest,
        taskId: String
    ): Boolean {
        // A negative autoRetryCount counts as 0, which disables retrying. For example, with 2
        // allowed, attempts 0 and 1 retry and attempt 2 stops.
        val maxAutoRetryCount = request.autoRetryCount.coerceAtLeast(0)
        if (maxAutoRetryCount <= 0) {
            return false
        }
        // The lock is held only to read the attempt count. A task that is missing counts as 0
        // attempts.
        val currentRetryCount = tasksMutex.withLock { tasks[taskId]?.autoRetryAttempt ?: 0 }
        if (currentRetryCount >= maxAutoRetryCount) {
            return false
        }
        // Only resource-based messages with one of the listed network or timeout ids retry. Any
        // other error never retries.
        val message = (error.message as? UiText.Resource)?.resId ?: return false
        return when (message) {
            com.pelvivio.look_cam.common.R.string.common_error_request_timeout,
            com.pelvivio.look_cam.common.R.string.common_error_connect_failed,
            com.pelvivio.look_cam.common.R.string.common_error_network,
            com.pelvivio.look_cam.R.string.cloudsd_download_timeout -> true
            else -> false
        }
    }

    /**
     * Callers must already hold tasksMutex. Kotlin's Mutex is not reentrant, so this must not lock
     * it again.
     */
    private fun publishStateLocked() {
        // The tip is built before _uiState.value is replaced, so it is computed while _uiState
        // still holds the previous state.
        val nextState = buildUiStateLocked()
        val tip = buildCompletionTipLocked(nextState)
        _uiState.value = nextState
        if (tip != null) {
            // tryEmit never suspends while the mutex is held. With no replay, a tip is lost if
            // nobody is collecting or all 64 buffer slots are full.
            _completionTips.tryEmit(tip)
        }
        // A throwing notification controller is only logged, so the state update and the persist
        // that follows still happen.
        runCatching {
            notificationController.onDownloadStateChanged(nextState)
        }.onFailure { error ->
            logger.w(LOG_TAG, "notification.publish.failed message=${error.message}", error)
        }
    }
}

package com.pelvivio.look_cam.ui.download

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DownloadCenterRepository internal constructor(
    ioDispatcher: CoroutineDispatcher,
    private val store: DownloadCenterStore,
    private val logger: Logger,
    private val nowProvider: () -> Long,
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)
    private val tasksMutex = Mutex()
    private val tasks = LinkedHashMap<String, DownloadTask>()

    /**
     * Per-source FIFO queues of task ids waiting to run.
     */
    private val queuedCloudTaskIds = ArrayDeque<String>()
    private val queuedSdTaskIds = ArrayDeque<String>()
  
    fun deleteTask(taskId: String) {
        scope.launch {
            val target = tasksMutex.withLock {
                val task = tasks[taskId] ?: return@launch
                if (!supportsDelete(task.status)) {
                    return@launch
                }
                task
            }
            // The file is deleted outside the lock so slow I/O doesn't block other task updates.
            // If deletion fails, the task stays in the map.
            when (val deleted = deleteLocalFileForTask(target)) {
                is AppResult.Error -> {
                    logger.w(
                        "DownloadCenterRepo",
                        "delete.history.file.failed task=$taskId message=${deleted.message}",
                    )
                    return@launch
                }
                is AppResult.Success -> Unit
            }
            // The lock was released during the file deletion, so the task is looked up and checked
            // again before removal in case it changed or went away meanwhile.
            tasksMutex.withLock {
                val current = tasks[taskId] ?: return@withLock
                if (!supportsDelete(current.status)) {
                    return@withLock
                }
                tasks.remove(taskId)
                markDownloadMutationDirtyLocked(current)
                publishStateLocked()
                persistHistoryLocked()
            }
        }
    }

    fun retryTask(taskId: String) {
        scope.launch {
            tasksMutex.withLock {
                val task = tasks[taskId] ?: return@withLock
                if (!supportsRetryAction(task)) {
                    return@withLock
                }
                val now = nowProvider()
                // Progress starts over from zero bytes and files. The known totalBytes is kept.
                tasks[taskId] = task.copy(
                    localFileUri = null,
                    status = DownloadTaskStatus.Queued,
                    downloadedBytes = 0L,
                    totalBytes = task.totalBytes,
                    message = null,
                    completedFiles = 0,
                    updatedAtMs = now,
                    totalFiles = 1,
                    attempt = 1,
                )
                when (task.sourceType) {
                    DownloadSourceType.Cloud -> queuedCloudTaskIds += taskId
                    DownloadSourceType.Sd -> queuedSdTaskIds += taskId
                }
                publishStateLocked()
            }
            // Queues are pumped after the lock is released.
            pumpQueues()
        }
    }

    suspend fun buildActiveSummary(
        sourceType: DownloadSourceType,
        deviceId: String,
    ): DownloadSummaryUi? {
        // Surrounding whitespace is ignored, and a blank id yields no summary.
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) {
            return null
        }
        return tasksMutex.withLock {
            val activeTasks = tasks.values
                .asSequence()
                .filter { task ->
                    task.sourceType == sourceType &&
                        task.deviceId == normalizedDeviceId &&
                        isActive(task)
                }
                .sortedBy { task -> task.createdAtMs }
                .map { task -> task.toUi() }
                .toList()
            if (activeTasks.isEmpty()) {
                return@withLock null
            }

            val runningTasks = activeTasks.filter { task -> task.status == DownloadTaskStatus.Running }
            val queuedTasks = activeTasks.filter { task -> task.status == DownloadTaskStatus.Queued }
            // A running task wins over a queued one. Since the list is sorted by createdAtMs, the
            // oldest one is picked.
            val currentTask = runningTasks.firstOrNull()
                ?: queuedTasks.firstOrNull()
            val representativeTask = activeTasks.firstOrNull { task ->
                task.taskId == (runningTasks.firstOrNull() ?: queuedTasks.firstOrNull())?.taskId
            }
            // Counts history tasks sharing the current task's non-blank batchId on the same source
            // and device. With no batch this is 0.
            val batchSummary = representativeTask
                ?.takeIf { task -> !task.batchId.isNullOrBlank() }
                ?.let { task ->
                    tasks.values.count { candidate ->
                        candidate.sourceType == sourceType &&
                            candidate.deviceId == normalizedDeviceId &&
                            candidate.batchId == task.batchId &&
                            isHistory(candidate)
                    }
                }
                ?: 0

            DownloadSummaryUi(
                sourceType = sourceType,
                deviceId = normalizedDeviceId,
                activeCount = activeTasks.size,
                queuedCount = queuedTasks.size,
                runningCount = runningTasks.size,
                currentTask = currentTask,
                currentBatchOverflowCount = batchSummary,
            )
        }
    }

    private fun restoreHistory() {
        val records = store.loadHistory()
        if (records.isEmpty()) {
            return
        }
        // Tasks that were still active when history was saved are restored as interrupted failures.
        val restored = records
            .mapNotNull { record ->
                record.toTask()?.let { task ->
                    if (isActive(task)) {
                        task.copy(
                            status = DownloadTaskStatus.Failed,
                            message = UiText.Resource(R.string.download_center_interrupted),
                            updatedAtMs = nowProvider(),
                        )
                    } else {
                        task
                    }
                }
            }
            .sortedByDescending { task -> task.updatedAtMs }
        restored.forEach { task ->
            tasks[task.taskId] = task
        }
        publishStateLocked()
        // Writes back the rewritten Failed status, so an interrupted task is restored as a failure
        // only once.
        persistHistory()
    }

}

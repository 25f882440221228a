package com.pelvivio.look_cam.ui.download

import com.pelvivio.look_cam.common.log.Logger
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Task state lives in the maps and queues below. The enqueue and cancel paths change them only
 * while holding tasksMutex. Cancel calls return at once and do their work in a coroutine on scope.
 */
class DownloadCenterRepository(
    private val scope: CoroutineScope,
    private val nowProvider: () -> Long,
    private val logger: Logger,
) {

    private val tasksMutex = Mutex()

    private val tasks = LinkedHashMap<String, DownloadTask>()
    private val cancelFlags = LinkedHashMap<String, AtomicBoolean>()
    private val cancelRequestedTaskIds = LinkedHashSet<String>()
    private val queuedCloudTaskIds = ArrayDeque<String>()
    private val queuedSdTaskIds = ArrayDeque<String>()
    private var runningSdTaskId: String? = null

    suspend fun enqueueSdDownloads(requests: List<SdDownloadRequest>): List<String> {
        if (requests.isEmpty()) return emptyList()
        val ids = mutableListOf<String>()
        tasksMutex.withLock {
            val newRequests = mutableListOf<SdDownloadRequest>()

            // Reuse an active task that already downloads the same file from the same device.
            for (request in requests) {
                // A request whose device and path match an active SD task adds that task's id, not
                // its own, and creates nothing new. Only tasks already stored are checked, not
                // other requests in the same call.
                val existing = tasks.values.firstOrNull { task ->
                    task.sourceType == DownloadSourceType.Sd &&
                        task.sdRequest?.deviceId == request.deviceId &&
                        task.sdRequest?.remotePath == request.remotePath &&
                        task.isActive
                }
                if (existing != null) {
                    ids.add(existing.taskId)
                    continue
                }
                newRequests.add(request)
            }

            // Only the new requests form a batch. If 2 of 5 requests are reused, the other 3 share
            // one batchId with indexes 1 to 3 and a total of 3. A single new request gets a null
            // batchId.
            val batchId = if (newRequests.size > 1) UUID.randomUUID().toString() else null
            val batchTotal = newRequests.size.coerceAtLeast(1)
            var batchIndex = 0

            for (request in newRequests) {
                val now = nowProvider()
                batchIndex++
                tasks[request.taskId] = DownloadTask(
                    taskId = request.taskId,
                    sourceType = DownloadSourceType.Sd,
                    deviceId = request.deviceId,
                    deviceDisplayName = request.deviceDisplayName,
                    fileName = request.fileName,
                    status = DownloadTaskStatus.Queued,
                    downloadedBytes = 0L,
                    totalBytes = request.totalBytes.coerceAtLeast(0L),
                    createdAtEpochMs = now,
                    updatedAtEpochMs = now,
                    batchId = batchId,
                    batchIndex = batchIndex,
                    batchTotal = batchTotal,
                    sdRequest = request,
                )
                queuedSdTaskIds.add(request.taskId)
                ids.add(request.taskId)
                logger.i("DownloadCenterRepo", "enqueue.sd task=${request.taskId} device=${request.deviceId} path=${request.remotePath}")
            }
            publishStateLocked()
        }
        // Kotlin's Mutex is not reentrant, so work that may take tasksMutex again runs only after
        // withLock has returned.
        pumpQueues()
        return ids
    }

    fun cancelTask(taskId: String) {
        scope.launch {
            var hasRunningCancel = false
            tasksMutex.withLock {
                queuedCloudTaskIds.remove(taskId)
                queuedSdTaskIds.remove(taskId)
                // Both queues drop the id before the lookup, so an unknown id is still taken out
                // of them.
                val current = tasks[taskId] ?: return@withLock
                when (current.status) {
                    DownloadTaskStatus.Queued -> {
                        tasks[taskId] = current.copy(
                            status = DownloadTaskStatus.Canceled,
                            updatedAtEpochMs = nowProvider(),
                        )
                        publishStateLocked()
                        persistHistoryLocked()
                    }

                    // A running task keeps its Running status here. Only the cancel request and
                    // flag are recorded.
                    DownloadTaskStatus.Running -> {
                        cancelRequestedTaskIds.add(taskId)
                        cancelFlags[taskId]?.set(true)
                        hasRunningCancel = true
                    }

                    else -> Unit
                }
            }
            if (hasRunningCancel) {
                pumpQueues()
            }
        }
    }

    /**
     * 手动取消当前所有进行中（Queued/Running）的下载任务。
     */
    fun cancelAllActiveTasks() {
        cancelActiveTasks()
    }

    fun cancelActiveTasks(sourceType: DownloadSourceType? = null, deviceId: String? = null) {
        scope.launch {
            var hasRunningCancel = false
            tasksMutex.withLock {
                // A null or blank deviceId, after trimming, matches every device.
                val targetDeviceId = deviceId?.trim().orEmpty()

                // The ids are collected first so that tasks can be replaced inside the loop below.
                val targetTaskIds = tasks.values
                    .filter { it.isActive }
                    .filter { sourceType == null || it.sourceType == sourceType }
                    .filter { targetDeviceId.isBlank() || it.deviceId == targetDeviceId }
                    .map { it.taskId }
                if (targetTaskIds.isEmpty()) return@withLock

                val now = nowProvider()
                for (taskId in targetTaskIds) {
                    queuedCloudTaskIds.remove(taskId)
                    queuedSdTaskIds.remove(taskId)

                    val task = tasks[taskId] ?: continue
                    when (task.status) {
                        DownloadTaskStatus.Queued -> {
                            cancelRequestedTaskIds.remove(taskId)
                            tasks[taskId] = task.copy(
                                status = DownloadTaskStatus.Canceled,
                                errorMessage = null,
                                updatedAtEpochMs = now,
                            )
                        }

                        DownloadTaskStatus.Running -> {
                            cancelRequestedTaskIds.add(taskId)
                            cancelFlags[taskId]?.set(true)
                            hasRunningCancel = true
                        }

                        else -> Unit
                    }
                }

                // The state is published and persisted even when only running tasks were flagged.
                publishStateLocked()
                persistHistoryLocked()
            }
            if (hasRunningCancel) {
                pumpQueues()
            }
        }
    }

    /**
     * 应用进入后台时：
     * - 立即取消所有“未开始”的 SD 下载（Queued）
     * - 同时停止当前正在下载的 SD 文件（Running）
     *
     * 说明：
     * - 该逻辑不影响云盘下载。
     */
    fun cancelSdDownloadsForAppBackground() {
        scope.launch {
            var hasRunningSdCancel = false
            tasksMutex.withLock {
                val now = nowProvider()

                // Every SD id leaves the queue, including those skipped below because they are no
                // longer Queued.
                val queuedSd = queuedSdTaskIds.toList()
                queuedSdTaskIds.clear()

                var canceledQueued = 0
                for (taskId in queuedSd) {
                    val task = tasks[taskId] ?: continue
                    if (task.sourceType != DownloadSourceType.Sd) continue
                    if (task.status != DownloadTaskStatus.Queued) continue
                    cancelRequestedTaskIds.remove(taskId)
                    tasks[taskId] = task.copy(
                        status = DownloadTaskStatus.Canceled,
                        errorMessage = null,
                        updatedAtEpochMs = now,
                    )
                    canceledQueued++
                }

                // The running task is marked Canceled at once, and runningSdTaskId is left
                // unchanged.
                val running = runningSdTaskId
                if (running != null) {
                    val task = tasks[running]
                    if (task != null && task.sourceType == DownloadSourceType.Sd && task.status == DownloadTaskStatus.Running) {
                        cancelRequestedTaskIds.add(running)
                        cancelFlags[running]?.set(true)
                        hasRunningSdCancel = true
                        // Mark it canceled right away instead of waiting for the download to stop.
                        tasks[running] = task.copy(
                            status = DownloadTaskStatus.Canceled,
                            errorMessage = null,
                            updatedAtEpochMs = now,
                        )
                    }
                }

                // Nothing is published when nothing changed. Unlike the other cancel paths, this
                // one never calls pumpQueues.
                if (canceledQueued > 0 || hasRunningSdCancel) {
                    logger.i("DownloadCenterRepo", "cancel.sd.background queued=$canceledQueued running=$hasRunningSdCancel")
                    publishStateLocked()
                    persistHistoryLocked()
                }
            }
        }
    }
}

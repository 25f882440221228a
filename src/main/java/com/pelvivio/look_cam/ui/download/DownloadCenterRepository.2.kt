package com.pelvivio.look_cam.ui.download

import com.pelvivio.look_cam.common.log.Logger
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DownloadCenterRepository(
    private val logger: Logger,
    internal val nowProvider: () -> Long
) {
    internal val tasksMutex = Mutex()
    internal val tasks: LinkedHashMap<String, DownloadTask> = linkedMapOf()

    private val queuedCloudTaskIds = ArrayDeque<String>()
    suspend fun findSdTaskId(deviceId: String, remotePath: String): String? {
        tasksMutex.withLock {
            return tasks.values
                .asSequence()
                .filter {
                    // Canceled tasks are skipped here, unlike findSdTask, and the most recently
                    // updated match wins.
                    it.sourceType == DownloadSourceType.Sd &&
                        it.sdRequest?.deviceId == deviceId &&
                        it.sdRequest?.remotePath == remotePath &&
                        it.status != DownloadTaskStatus.Canceled
                }
                .maxByOrNull { it.updatedAt }
                ?.taskId
        }
    }

    suspend fun findSdTask(deviceId: String, remotePath: String): DownloadTaskUi? {
        tasksMutex.withLock {
            val task = tasks.values
                .asSequence()
                .filter {
                    it.sourceType == DownloadSourceType.Sd &&
                        it.sdRequest?.deviceId == deviceId &&
                        it.sdRequest?.remotePath == remotePath
                }
                .maxByOrNull { it.updatedAt }
            return task?.toUi()
        }
    }

    suspend fun sdTaskMap(deviceId: String): Map<String, DownloadTaskUi> {
        tasksMutex.withLock {
            return tasks.values
                .asSequence()
                .filter {
                    // Filters on the task's own deviceId, and the non-null sdRequest makes the
                    // later !! hold. Each group is non-empty, so maxByOrNull never yields null.
                    it.sourceType == DownloadSourceType.Sd &&
                        it.deviceId == deviceId &&
                        it.sdRequest != null
                }
                .groupBy { it.sdRequest!!.remotePath }
                .mapValues { (_, group) ->
                    group.maxByOrNull { it.updatedAt }!!.toUi()
                }
        }
    }
    suspend fun enqueueCloudDownloads(requests: List<CloudDownloadRequest>): List<String> {
        if (requests.isEmpty()) return emptyList()
        val resultTaskIds = mutableListOf<String>()
        tasksMutex.withLock {
            val toCreate = mutableListOf<CloudDownloadRequest>()
            // Maps deviceId and fileId to the task id created earlier in this same batch, so
            // repeated requests in one call share one new task.
            val dedup = mutableMapOf<Pair<String, Int>, String>() // deviceId+fileId -> taskId
            for (req in requests) {
                val key = req.deviceId to req.fileId
                // An active cloud task for the same device and file is reused instead of queuing a
                // second download.
                val existingById = tasks.values.firstOrNull { task ->
                    task.sourceType == DownloadSourceType.Cloud &&
                        task.cloudRequest?.deviceId == req.deviceId &&
                        task.cloudRequest?.fileId == req.fileId &&
                        isActive(task)
                }
                if (existingById != null) {
                    resultTaskIds += existingById.taskId
                    continue
                }
                val existingInBatch = dedup[key]
                if (existingInBatch != null) {
                    resultTaskIds += existingInBatch
                    continue
                }
                toCreate += req
                dedup[key] = req.taskId
            }

            // Only tasks actually created count toward the batch. Three requests with one already
            // active give batchTotal 2 and batchIndex 1 and 2, and a single new task gets no
            // batchId.
            val batchId = if (toCreate.size > 1) UUID.randomUUID().toString() else null
            val total = toCreate.size.coerceAtLeast(1)
            toCreate.forEachIndexed { idx, req ->
                val now = nowProvider()
                val task = DownloadTask(
                    taskId = req.taskId,
                    sourceType = DownloadSourceType.Cloud,
                    deviceId = req.deviceId,
                    deviceDisplayName = req.deviceDisplayName,
                    displayName = req.displayName,
                    status = DownloadTaskStatus.Queued,
                    createdAt = now,
                    updatedAt = now,
                    batchId = batchId,
                    batchIndex = idx + 1,
                    batchTotal = total,
                    cloudRequest = req
                )
                tasks[task.taskId] = task
                queuedCloudTaskIds.add(task.taskId)
                resultTaskIds += task.taskId
                logger.i("DownloadCenterRepo", "enqueue.cloud task=${task.taskId} device=${req.deviceId} fileId=${req.fileId}")
            }
            publishStateLocked()
        }
        // Runs after withLock returns, so the mutex is no longer held here.
        pumpQueues()
        // Ids follow request order and may repeat when requests resolve to the same task.
        return resultTaskIds
    }
    suspend fun enqueueSdDownload(request: SdDownloadRequest): String {
        // Falls back to the request's own taskId when the batch returns no id.
        return enqueueSdDownloads(listOf(request)).firstOrNull() ?: request.taskId
    }
}

/*
 * Keeps one in-memory table of cloud and SD-card download tasks, guarded by tasksMutex, and turns
 * enqueue, cancel, retry and delete calls into changes to that table. pumpQueues moves queued ids
 * into running slots and launches one job per started task. When a job finishes, its outcome
 * handler rewrites the task, and its finally block frees the slot and pumps again. Every change
 * made under the lock ends in publishStateLocked, which rebuilds uiState, may emit a completion
 * tip and updates notifications; changes that affect history are also saved to the store. Finished
 * tasks are also matched against local video files whose names encode the source and the device
 * id.
 */
package com.pelvivio.look_cam.ui.download

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.repository.cloud.CloudRepository
import com.pelvivio.look_cam.repository.cloud.CLOUD_DOWNLOAD_ERROR_PREEMPTED
import com.pelvivio.look_cam.repository.devfile.DeviceFileRepository
import com.pelvivio.look_cam.repository.media.MediaRepository
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidationStore
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.UUID
import kotlinx.coroutines.launch
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.cloud.DownloadedCloudVideo
import com.pelvivio.look_cam.repository.cloud.DownloadedCloudVideoAudioExportStatus
import com.pelvivio.look_cam.repository.media.LocalMediaFile
import com.pelvivio.look_cam.common.network.NetworkErrorMapper
import java.util.concurrent.CancellationException
import com.pelvivio.look_cam.ui.refresh.PageRefreshReason
import java.util.Locale

/**
 * The default scope uses a SupervisorJob on Dispatchers.IO, so one failing download job does not
 * cancel the others. Every createdAt and updatedAt comes from nowProvider, so tests can pin the
 * clock.
 */
class DownloadCenterRepository(
    private val cloudRepository: CloudRepository,
    private val deviceFileRepository: DeviceFileRepository,
    private val mediaRepository: MediaRepository,
    private val cloudRefreshInvalidationStore: RefreshInvalidationStore?,
    private val sdRefreshInvalidationStore: RefreshInvalidationStore?,
    private val localMediaRefreshInvalidationStore: RefreshInvalidationStore?,
    private val store: DownloadCenterStore,
    private val logger: Logger,
    private val notificationController: DownloadNotificationController = NoopDownloadNotificationController,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    internal val nowProvider: () -> Long = { System.currentTimeMillis() },
) {
    // Guards tasks, jobs, cancelFlags, cancelRequestedTaskIds, both queues, the running slots and
    // activeBatchTaskIdsForTip. Every method whose name ends in Locked expects the caller to hold
    // it; restoreHistory is the one exception, because it runs from init. The Mutex is not
    // reentrant, so pumpQueues is always called after a withLock block has ended.
    internal val tasksMutex = Mutex()
    // Filled in pumpQueues when a job is launched and cleared in that job's finally block.
    private val jobs = mutableMapOf<String, Job>()
    // The downloader reads these flags through its isCanceled lambda from its own thread, which is
    // why they are AtomicBoolean rather than plain flags under the mutex.
    private val cancelFlags = mutableMapOf<String, AtomicBoolean>()
    // Records a cancel until the run function registers its flag, which starts already set when
    // the id is in this set. This covers a cancel that arrives after pumpQueues marks the task
    // Running but before the job has started. onCloudTaskPreempted also reads it, to decide
    // between Canceled and requeue.
    private val cancelRequestedTaskIds = mutableSetOf<String>()
    // FIFO order: new and manually retried tasks go to the tail, while auto-retried and preempted
    // cloud tasks go back to the head with addFirst.
    private val queuedCloudTaskIds = ArrayDeque<String>()
    private val queuedSdTaskIds = ArrayDeque<String>()
    // Holds at most MAX_CLOUD_CONCURRENT ids, since pumpQueues only adds while the size is below
    // that cap.
    private val runningCloudTaskIds = linkedSetOf<String>()
    // Only one SD download runs at a time; null means the SD slot is free.
    private var runningSdTaskId: String? = null

    // The speed limit is read from the store once, here. buildUiStateLocked copies every new state
    // from the current value, so this speedLimit carries over into every later publish.
    private val _uiState = MutableStateFlow(DownloadCenterUiState(
        speedLimit = DownloadSpeedLimitUiState(
            enabled = store.getEnabled(),
            limitKbps = store.getLimitKbps()
        )
    ))
    val uiState: StateFlow<DownloadCenterUiState> = _uiState.asStateFlow()

    // The buffer lets tryEmit succeed without a waiting collector until 8 tips are pending. With
    // replay 0, a tip emitted while nobody collects is not kept for later subscribers.
    private val _completionTips = MutableSharedFlow<DownloadCompletionTipEvent>(extraBufferCapacity = 8)
    val completionTips: SharedFlow<DownloadCompletionTipEvent> = _completionTips.asSharedFlow()

    // Holds both active and finished tasks, keyed by taskId; the UI lists and the saved history
    // are both derived from it.
    internal val tasks = mutableMapOf<String, DownloadTask>()
    // Collects the ids of every task seen active since the last tip; buildCompletionTipLocked uses
    // it up once no task is active.
    private var activeBatchTaskIdsForTip: Set<String> = emptySet()

    // Runs in the constructor, so restored history is already in uiState before any caller can
    // read it.
    init {
        restoreHistory()
    }

    // Refreshes the local video list first, then reconciles the task table with it. On error only
    // a warning is logged and the table is left as it was.
    suspend fun syncDownloadedLocalVideos() {
        when (val result = mediaRepository.refreshLocalVideos()) {
            is AppResult.Success -> syncDownloadedLocalVideos(result.data)
            is AppResult.Error -> logger.w(TAG, "sync.localVideos.failed message=${result.message}")
        }
    }

    // Returns the most recently updated cloud task for this device and file that is not Canceled,
    // or null if there is none.
    suspend fun findCloudTaskId(
        deviceId: String,
        fileId: Int,
    ): String? {
        return tasksMutex.withLock {
            tasks.values
                .asSequence()
                .filter { task ->
                    task.sourceType == DownloadSourceType.Cloud &&
                        task.cloudRequest?.deviceId == deviceId &&
                        task.cloudRequest.fileId == fileId &&
                        task.status != DownloadTaskStatus.Canceled
                }
                .maxByOrNull { it.updatedAt }
                ?.taskId
        }
    }

    // Unlike findCloudTaskId, this also considers Canceled tasks, so the newest task is returned
    // whatever its status.
    suspend fun findCloudTask(
        deviceId: String,
        fileId: Int,
    ): DownloadTaskUi? {
        return tasksMutex.withLock {
            tasks.values
                .asSequence()
                .filter { task ->
                    task.sourceType == DownloadSourceType.Cloud &&
                        task.cloudRequest?.deviceId == deviceId &&
                        task.cloudRequest.fileId == fileId
                }
                .maxByOrNull { it.updatedAt }
                ?.let { it.toUi() }
        }
    }

    // Groups by fileId and keeps the newest task per file. The device is matched on the task's
    // deviceId, not on its request. groupBy creates no empty groups, so maxByOrNull always finds a
    // task.
    suspend fun cloudTaskMap(deviceId: String): Map<Int, DownloadTaskUi> {
        return tasksMutex.withLock {
            tasks.values
                .asSequence()
                .filter { it.sourceType == DownloadSourceType.Cloud && it.deviceId == deviceId && it.cloudRequest != null }
                .groupBy { it.cloudRequest!!.fileId }
                .mapValues { (_, group) ->
                    group.maxByOrNull { it.updatedAt }!!.toUi()
                }
        }
    }

    // This is the SD counterpart of findCloudTaskId: the match is on device and remote path,
    // Canceled tasks are skipped, and the newest by updatedAt wins.
    suspend fun findSdTaskId(deviceId: String, remotePath: String): String? {
        tasksMutex.withLock {
            return tasks.values
                .asSequence()
                .filter {
                    it.sourceType == DownloadSourceType.Sd &&
                        it.sdRequest?.deviceId == deviceId &&
                        it.sdRequest?.remotePath == remotePath &&
                        it.status != DownloadTaskStatus.Canceled
                }
                .maxByOrNull { it.updatedAt }
                ?.taskId
        }
    }

    // Includes Canceled tasks, so the caller sees the latest outcome for this path whatever it
    // was.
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

    // Keys the map by remote path; when several tasks share a path, the newest one by updatedAt is
    // used.
    suspend fun sdTaskMap(deviceId: String): Map<String, DownloadTaskUi> {
        tasksMutex.withLock {
            return tasks.values
                .asSequence()
                .filter {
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

    // Returned ids come in two groups: first the ids of reused tasks and in-call duplicates, in
    // request order, then the ids of newly created tasks. For example, requests [A new, B already
    // active as T, A again] give [T, A, A].
    suspend fun enqueueCloudDownloads(requests: List<CloudDownloadRequest>): List<String> {
        if (requests.isEmpty()) return emptyList()
        val resultTaskIds = mutableListOf<String>()
        tasksMutex.withLock {
            val toCreate = mutableListOf<CloudDownloadRequest>()
            // Key is the pair (deviceId, fileId); the value is the taskId of the first request in
            // this call with that key.
            val dedup = mutableMapOf<Pair<String, Int>, String>() // deviceId+fileId -> taskId
            for (req in requests) {
                val key = req.deviceId to req.fileId
                // Only an active task blocks a new one. A finished, failed or canceled task for
                // the same file lets a fresh task be created.
                val existingById = tasks.values.firstOrNull { task ->
                    task.sourceType == DownloadSourceType.Cloud &&
                        task.cloudRequest?.deviceId == req.deviceId &&
                        task.cloudRequest?.fileId == req.fileId &&
                        task.isActive()
                }
                if (existingById != null) {
                    resultTaskIds += existingById.taskId
                    continue
                }
                // A repeat of an earlier request in the same call maps to that earlier request's
                // taskId, and its own taskId is dropped.
                val existingInBatch = dedup[key]
                if (existingInBatch != null) {
                    resultTaskIds += existingInBatch
                    continue
                }
                toCreate += req
                dedup[key] = req.taskId
            }

            // A batch id is given only when two or more new tasks are created; reused tasks are
            // not counted. For example, 3 new tasks get sequences 1, 2 and 3, each with total 3. A
            // single new task gets a null batch id and 1 of 1.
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
                    batchSequence = idx + 1,
                    batchTotal = total,
                    cloudRequest = req
                )
                // The entry is keyed by the request's own taskId, so an existing entry with the
                // same id is replaced.
                tasks[task.taskId] = task
                queuedCloudTaskIds.add(task.taskId)
                resultTaskIds += task.taskId
                logger.i("DownloadCenterRepo", "enqueue.cloud task=${task.taskId} device=${req.deviceId} fileId=${req.fileId}")
            }
            // The state is published while the lock is held. The queues are pumped only after
            // release, because pumpQueues takes the same lock.
            publishStateLocked()
        }
        pumpQueues()
        return resultTaskIds
    }

    // Wraps the batch call for one request and returns either the id of an active task it reused
    // or the new task's id.
    suspend fun enqueueSdDownload(request: SdDownloadRequest): String {
        return enqueueSdDownloads(listOf(request)).firstOrNull() ?: request.taskId
    }

    // Works like the cloud path: an active SD task for the same device and remote path is reused,
    // and only the others become new Queued tasks.
    suspend fun enqueueSdDownloads(requests: List<SdDownloadRequest>): List<String> {
        if (requests.isEmpty()) return emptyList()
        val ids = mutableListOf<String>()
        tasksMutex.withLock {
            val newRequests = mutableListOf<SdDownloadRequest>()

            // Reuse an active task that already downloads the same file from the same device.
            for (request in requests) {
                val existing = tasks.values.firstOrNull { task ->
                    task.sourceType == DownloadSourceType.Sd &&
                        task.sdRequest?.deviceId == request.deviceId &&
                        task.sdRequest?.remotePath == request.remotePath &&
                        task.isActive()
                }
                if (existing != null) {
                    ids.add(existing.taskId)
                    continue
                }
                newRequests.add(request)
            }

            // A batch id exists only for two or more new tasks, and batchIndex numbers the new
            // tasks from 1.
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
                    displayName = request.fileName,
                    status = DownloadTaskStatus.Queued,
                    downloadedBytes = 0L,
                    totalBytes = request.totalBytes.coerceAtLeast(0L),
                    createdAt = now,
                    updatedAt = now,
                    batchId = batchId,
                    batchSequence = batchIndex,
                    batchTotal = batchTotal,
                    sdRequest = request,
                )
                queuedSdTaskIds.add(request.taskId)
                ids.add(request.taskId)
                logger.i("DownloadCenterRepo", "enqueue.sd task=${request.taskId} device=${request.deviceId} path=${request.remotePath}")
            }
            publishStateLocked()
        }
        pumpQueues()
        return ids
    }

    // Returns at once; the work runs on scope. The id is removed from both queues whatever its
    // status. A Queued task becomes Canceled and is saved at once. A Running task is only flagged,
    // and its final status is set later by the run function's outcome handler. Other statuses are
    // left unchanged.
    fun cancelTask(taskId: String) {
        scope.launch {
            var hasRunningCancel = false
            tasksMutex.withLock {
                queuedCloudTaskIds.remove(taskId)
                queuedSdTaskIds.remove(taskId)
                // An unknown id only has its queue entries removed.
                val current = tasks[taskId] ?: return@withLock
                when (current.status) {
                    DownloadTaskStatus.Queued -> {
                        tasks[taskId] = current.copy(
                            status = DownloadTaskStatus.Canceled,
                            updatedAt = nowProvider(),
                        )
                        publishStateLocked()
                        persistHistoryLocked()
                    }

                    // The task stays Running until the downloader sees the flag and returns; the
                    // task itself is not changed here.
                    DownloadTaskStatus.Running -> {
                        cancelRequestedTaskIds.add(taskId)
                        cancelFlags[taskId]?.set(true)
                        hasRunningCancel = true
                    }

                    else -> Unit
                }
            }
            // The cancelled task's slot is freed only in its run function's finally block, which
            // pumps again. This call can only start tasks if slots are already free.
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

    // A null sourceType matches both sources, and a null or blank deviceId matches every device.
    // The deviceId is trimmed before comparison.
    fun cancelActiveTasks(sourceType: DownloadSourceType? = null, deviceId: String? = null) {
        scope.launch {
            var hasRunningCancel = false
            tasksMutex.withLock {
                val targetDeviceId = deviceId?.trim().orEmpty()

                val targetTaskIds = tasks.values
                    .filter { it.isActive() }
                    .filter { sourceType == null || it.sourceType == sourceType }
                    .filter { targetDeviceId.isBlank() || it.deviceId == targetDeviceId }
                    .map { it.taskId }
                // When nothing matches, nothing is published or saved.
                if (targetTaskIds.isEmpty()) return@withLock

                // All tasks canceled in this pass share one timestamp.
                val now = nowProvider()
                for (taskId in targetTaskIds) {
                    queuedCloudTaskIds.remove(taskId)
                    queuedSdTaskIds.remove(taskId)

                    val task = tasks[taskId] ?: continue
                    when (task.status) {
                        DownloadTaskStatus.Queued -> {
                            // A queued task ends here, so any pending cancel request for it is
                            // dropped too.
                            cancelRequestedTaskIds.remove(taskId)
                            tasks[taskId] = task.copy(
                                status = DownloadTaskStatus.Canceled,
                                failureMessage = null,
                                updatedAt = now,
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

                // State is published and saved even when the only matches were Running tasks,
                // whose status has not changed yet.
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
        // Clears the whole SD queue, marks every queued SD task Canceled, and flags the running SD
        // task. Because that task is already Canceled, onSdTaskSucceeded and onTaskFailed later
        // ignore its outcome. The queues are not pumped here, since the SD queue is now empty, and
        // cloud tasks are not touched.
        scope.launch {
            var hasRunningSdCancel = false
            tasksMutex.withLock {
                val now = nowProvider()

                // Takes a snapshot before clearing. An id whose task is missing or no longer
                // Queued is still removed from the queue, just not counted.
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
                        failureMessage = null,
                        updatedAt = now,
                    )
                    canceledQueued++
                }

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
                            failureMessage = null,
                            updatedAt = now,
                        )
                    }
                }

                // Publishes and saves only if at least one task actually changed.
                if (canceledQueued > 0 || hasRunningSdCancel) {
                    logger.i("DownloadCenterRepo", "cancel.sd.background queued=$canceledQueued running=$hasRunningSdCancel")
                    publishStateLocked()
                    persistHistoryLocked()
                }
            }
        }
    }

    // Checks under the lock, deletes the file with the lock released, then checks again, since the
    // status may have changed during the delete. If the file delete fails, the task is kept. A
    // task with no local path loses only its record.
    fun deleteTask(taskId: String) {
        scope.launch {
            val target = tasksMutex.withLock {
                val task = tasks[taskId] ?: return@launch
                if (!task.status.supportsDelete()) {
                    return@launch
                }
                task
            }
            // This suspending delete runs outside the mutex, so other task updates are not held up
            // while storage is touched.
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
            tasksMutex.withLock {
                val current = tasks[taskId] ?: return@withLock
                if (!current.status.supportsDelete()) {
                    return@withLock
                }
                tasks.remove(taskId)
                // Marks the caches dirty so that pages showing cloud, SD or local media reload
                // after the file is removed.
                markDownloadMutationDirtyLocked(current)
                publishStateLocked()
                persistHistoryLocked()
            }
        }
    }

    // Only tasks that pass supportsRetryAction are reset. The task goes back to Queued with its
    // path, progress, error and auto-retry counter cleared; totalBytes is kept.
    fun retryTask(taskId: String) {
        scope.launch {
            tasksMutex.withLock {
                val task = tasks[taskId] ?: return@withLock
                if (!task.supportsRetryAction()) {
                    return@withLock
                }
                val now = nowProvider()
                tasks[taskId] = task.copy(
                    localPath = null,
                    status = DownloadTaskStatus.Queued,
                    downloadedBytes = 0L,
                    totalBytes = task.totalBytes,
                    failureMessage = null,
                    updatedAt = now,
                    autoRetryAttempt = 0,
                )
                when (task.sourceType) {
                    // A manual retry goes to the tail of the queue, unlike an auto-retry, which
                    // goes to the head.
                    DownloadSourceType.Cloud -> queuedCloudTaskIds += taskId
                    DownloadSourceType.Sd -> queuedSdTaskIds += taskId
                }
                publishStateLocked()
            }
            pumpQueues()
        }
    }

    // Returns null for a blank device id or when the device has no active tasks of this source.
    // Active tasks are sorted oldest first, so primaryTask is the oldest Running task, or the
    // oldest Queued task if none is running.
    suspend fun buildActiveSummary(
        sourceType: DownloadSourceType,
        deviceId: String,
    ): DownloadSummaryUi? {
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
                        task.isActive()
                }
                .sortedBy { task -> task.createdAt }
                .map { task -> task.toUi() }
                .toList()
            if (activeTasks.isEmpty()) {
                return@withLock null
            }

            val runningTasks = activeTasks.filter { task -> task.status == DownloadTaskStatus.Running }
            val queuedTasks = activeTasks.filter { task -> task.status == DownloadTaskStatus.Queued }
            val currentTask = runningTasks.firstOrNull()
                ?: queuedTasks.firstOrNull()
            // Finds the same task as currentTask by its id.
            val representativeTask = activeTasks.firstOrNull { task ->
                task.taskId == (runningTasks.firstOrNull() ?: queuedTasks.firstOrNull())?.taskId
            }
            // Counts the tasks in the primary task's batch for which isHistory holds. The count is
            // 0 when the primary task has no batch id.
            val batchSummary = representativeTask
                ?.takeIf { task -> !task.batchId.isNullOrBlank() }
                ?.let { task ->
                    tasks.values.count { candidate ->
                        candidate.sourceType == sourceType &&
                            candidate.deviceId == normalizedDeviceId &&
                            candidate.batchId == task.batchId &&
                            candidate.isHistory()
                    }
                }
                ?: 0

            DownloadSummaryUi(
                sourceType = sourceType,
                deviceId = normalizedDeviceId,
                activeCount = activeTasks.size,
                queuedCount = queuedTasks.size,
                runningCount = runningTasks.size,
                primaryTask = currentTask,
                primaryBatchCompletedCount = batchSummary,
            )
        }
    }

    // Records that toTask cannot turn into a task are dropped. Tasks saved as active come back as
    // Failed with the interrupted message, because their jobs did not survive. Insertion follows
    // newest-first order, and tasks is a LinkedHashMap, so that order is kept.
    private fun restoreHistory() {
        val records = store.loadHistory()
        if (records.isEmpty()) {
            return
        }
        // Tasks that were still active when history was saved are restored as interrupted failures.
        val restored = records
            .mapNotNull { record ->
                record.toTask()?.let { task ->
                    if (task.isActive()) {
                        task.copy(
                            status = DownloadTaskStatus.Failed,
                            failureMessage = UiText.Resource(R.string.download_center_interrupted),
                            updatedAt = nowProvider(),
                        )
                    } else {
                        task
                    }
                }
            }
            .sortedByDescending { task -> task.updatedAt }
        restored.forEach { task ->
            tasks[task.taskId] = task
        }
        // Called without the lock, because the constructor cannot suspend and no other coroutine
        // can reach the object yet.
        publishStateLocked()
        // Saves the rewritten statuses on scope, because taking the mutex needs a coroutine.
        persistHistory()
    }

    // Builds the tasks implied by the local files, deduplicated by trimmed path, then works under
    // the lock in two steps. First it removes every Succeeded task whose local path is not among
    // those files; this includes files whose names are not recognised as downloads. Then it adds
    // or refreshes the imported tasks.
    private suspend fun syncDownloadedLocalVideos(localVideos: List<LocalMediaFile>) {
        val cloudVideoByPath = buildDownloadedCloudVideosByPath(localVideos)
        val importedTasks = localVideos
            .mapNotNull { file ->
                toImportedDownloadedTask(
                    file = file,
                    downloadedCloudVideo = cloudVideoByPath[file.path.normalizePathKey()]
                )
            }
            .distinctBy { task -> task.localPath?.normalizePathKey() ?: task.taskId }
        // Holds every path that still has a recognised file on disk; Succeeded tasks whose path is
        // missing from it are dropped below.
        val importedTaskPathKeys = importedTasks
            .mapNotNull { task -> task.localPath?.normalizePathKey() }
            .toSet()
        tasksMutex.withLock {
            var changed = false
            tasks.values
                .asSequence()
                .filter { task -> task.status == DownloadTaskStatus.Succeeded }
                .filter { task ->
                    val path = task.localPath?.normalizePathKey()
                    path != null && path !in importedTaskPathKeys
                }
                .map { task -> task.taskId }
                .toList()
                .forEach { taskId ->
                    tasks.remove(taskId)
                    changed = true
                }
            // This path map is taken after the removals, before any imported task is added.
            val tasksByPath = tasks.values
                .mapNotNull { task -> task.localPath?.normalizePathKey()?.let { path -> path to task } }
                .toMap()
            importedTasks.forEach { task ->
                val localPath = task.localPath ?: return@forEach
                val localPathKey = localPath.normalizePathKey()
                // Looks in the live table, which earlier iterations may already have changed.
                val tracked = tasks.entries.firstOrNull { (_, current) ->
                    current.localPath?.normalizePathKey() == localPathKey
                }
                when {
                    tracked != null -> {
                        val (trackedTaskId, trackedTask) = tracked
                        // A Succeeded task at this path is replaced when any field differs, since
                        // data class equality compares all of them. Its entry is removed first
                        // when the ids differ. A task at this path that is not Succeeded is left
                        // as it is.
                        if (trackedTask.status == DownloadTaskStatus.Succeeded && trackedTask != task) {
                            if (trackedTaskId != task.taskId) {
                                tasks.remove(trackedTaskId)
                            }
                            tasks[task.taskId] = task
                            changed = true
                        }
                    }
                    tasksByPath.containsKey(localPathKey) -> Unit
                    // A task with this imported id but at a different path is left in place.
                    tasks.containsKey(task.taskId) -> Unit
                    else -> {
                        tasks[task.taskId] = task
                        changed = true
                    }
                }
            }
            // State is published and saved only if a task was removed, added or replaced.
            if (changed) {
                publishStateLocked()
                persistHistoryLocked()
            }
        }
    }

    // Collects the distinct device ids of files recognised as cloud downloads and lists each
    // device's downloaded cloud videos. The result is keyed by trimmed absolute path, and a later
    // entry wins for a repeated path. It is empty when no cloud-named file is present.
    private fun buildDownloadedCloudVideosByPath(
        localVideos: List<LocalMediaFile>
    ): Map<String, DownloadedCloudVideo> {
        return localVideos
            .asSequence()
            .mapNotNull { file ->
                val sourceType = resolveImportedDownloadSource(file.name) ?: return@mapNotNull null
                if (sourceType != DownloadSourceType.Cloud) return@mapNotNull null
                resolveImportedDeviceId(file.name)?.takeIf { it.isNotBlank() }
            }
            .distinct()
            .toList()
            .takeIf { deviceIds -> deviceIds.isNotEmpty() }
            ?.asSequence()
            ?.flatMap { deviceId -> cloudRepository.listDownloadedCloudVideos(deviceId).asSequence() }
            ?.associateBy { item -> item.absolutePath.normalizePathKey() }
            ?: emptyMap()
    }

    // Returns null when the name gives no source or the path is blank. The device id may be an
    // empty string. createdAt and updatedAt both use the file's lastModified when it is positive,
    // and the current time otherwise.
    private fun toImportedDownloadedTask(
        file: LocalMediaFile,
        downloadedCloudVideo: DownloadedCloudVideo?
    ): DownloadTask? {
        val sourceType = resolveImportedDownloadSource(file.name) ?: return null
        val deviceId = resolveImportedDeviceId(file.name).orEmpty()
        val now = nowProvider()
        val updatedAt = file.lastModified?.takeIf { it > 0L } ?: now
        val absolutePath = file.path.trim().takeIf { it.isNotBlank() } ?: return null
        val taskId = buildImportedTaskId(sourceType, absolutePath)
        return DownloadTask(
            taskId = taskId,
            sourceType = sourceType,
            deviceId = deviceId,
            deviceDisplayName = deviceId,
            displayName = resolveImportedDisplayName(
                file.name,
                sourceType,
                deviceId,
                downloadedCloudVideo?.displayName
            ),
            status = DownloadTaskStatus.Succeeded,
            totalBytes = file.sizeBytes.coerceAtLeast(0L),
            downloadedBytes = file.sizeBytes.coerceAtLeast(0L),
            localPath = absolutePath,
            failureMessage = downloadedCloudVideo
                ?.takeIf { item ->
                    item.audioExportStatus == DownloadedCloudVideoAudioExportStatus.FallbackSilent
                }
                ?.audioExportFailureMessage
                ?.takeIf { item -> item.isNotBlank() }
                ?.let(UiText::Dynamic),
            createdAt = updatedAt,
            updatedAt = updatedAt
        )
    }

    // A blank path counts as deleted, so the task can be removed without touching storage.
    private suspend fun deleteLocalFileForTask(task: DownloadTask): AppResult<Unit> {
        val path = task.localPath?.trim().orEmpty()
        if (path.isBlank()) {
            return AppResult.Success(Unit)
        }
        return mediaRepository.deleteLocalMedia(path)
    }

    // Has two locked phases. The first moves queued ids into free slots, marks them Running and
    // publishes. The second launches the jobs. For example, with 1 cloud task running and 4
    // queued, two start and two stay queued. At most one SD task starts per call, and only when
    // the SD slot is empty.
    private suspend fun pumpQueues() {
        val startedCloudTaskIds = mutableListOf<String>()
        var startedSdTaskId: String? = null
        tasksMutex.withLock {
            // The size check counts ids already in runningCloudTaskIds, including those added
            // earlier in this loop.
            while (runningCloudTaskIds.size < MAX_CLOUD_CONCURRENT && queuedCloudTaskIds.isNotEmpty()) {
                val taskId = queuedCloudTaskIds.removeFirstOrNull() ?: break
                startedCloudTaskIds += taskId
                runningCloudTaskIds += taskId
                val task = tasks[taskId] ?: continue
                tasks[taskId] = task.copy(
                    status = DownloadTaskStatus.Running,
                    updatedAt = nowProvider()
                )
            }
            // The SD task is started only when no SD task is running, because SD downloads run one
            // at a time.
            if (runningSdTaskId == null && queuedSdTaskIds.isNotEmpty()) {
                val taskId = queuedSdTaskIds.removeFirstOrNull()
                if (taskId != null) {
                    runningSdTaskId = taskId
                    startedSdTaskId = taskId
                    tasks[taskId]?.let { task ->
                        tasks[taskId] = task.copy(
                            status = DownloadTaskStatus.Running,
                            updatedAt = nowProvider()
                        )
                    }
                }
            }
            // State is published only when at least one task started.
            if (startedCloudTaskIds.isNotEmpty() || startedSdTaskId != null) {
                publishStateLocked()
            }
        }

        // Jobs are launched after the state is published, from the ids collected under the lock, so
        // the published state already shows these tasks as Running.
        tasksMutex.withLock {
            // Each launched job first waits for this mutex, so the jobs entry is recorded before
            // the job's body runs.
            startedCloudTaskIds.forEach { taskId ->
                logger.i("DownloadCenterRepo", "start.cloud task=$taskId")
                jobs[taskId] = scope.launch { runCloudTask(taskId) }
            }
            startedSdTaskId?.let { taskId ->
                logger.i("DownloadCenterRepo", "start.sd task=$taskId")
                jobs[taskId] = scope.launch { runSdTask(taskId) }
            }
        }
    }

    /**
     * Runs one cloud download attempt for [taskId], handles its outcome, then clears the task's
     * run state and pumps the queues.
     */
    private suspend fun runCloudTask(taskId: String) {
        // Returns the request and its cancel flag, so the download itself runs with the lock
        // released.
        val request = tasksMutex.withLock {
            val task = tasks[taskId] ?: return
            val req = task.cloudRequest ?: return
            // Register a cancel flag; it starts set if a cancel was requested while the task was queued.
            val flag = AtomicBoolean(taskId in cancelRequestedTaskIds)
            cancelFlags[taskId] = flag
            req to flag
        }
        val (cloudRequest, cancelFlag) = request
        // The download runs without the mutex, so progress updates and cancel calls can take the
        // lock while it is in flight.
        try {
            val result = runCloudTaskOnce(taskId, cloudRequest, cancelFlag)
            when (result) {
                is AppResult.Success -> onCloudTaskSucceeded(taskId, result.data)
                is AppResult.Error -> when {
                    // A preempted task is not treated as a failure; checked first so it never
                    // consumes an auto-retry.
                    result.code == CLOUD_DOWNLOAD_ERROR_PREEMPTED -> onCloudTaskPreempted(taskId)
                    // The downloader reports a cancel through this specific message, not through
                    // an error code.
                    result.message == UiText.Resource(R.string.cloudsd_download_canceled) ->
                        onTaskCanceled(taskId)
                    // Example: with autoRetryCount 2, failures at attempts 0 and 1 are requeued,
                    // and a third failure at attempt 2 reaches the cap and fails. That gives 3
                    // attempts in all.
                    shouldAutoRetryCloud(result, cloudRequest, taskId) -> {
                        // Auto-retry: requeue at the head of the queue.
                        tasksMutex.withLock {
                            // The membership check keeps the id from appearing in the queue twice.
                            if (taskId !in queuedCloudTaskIds) queuedCloudTaskIds.addFirst(taskId)
                            tasks[taskId]?.let { task ->
                                tasks[taskId] = task.copy(
                                    status = DownloadTaskStatus.Queued,
                                    autoRetryAttempt = task.autoRetryAttempt + 1,
                                    failureMessage = result.message,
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
            // Rethrowing lets coroutine cancellation propagate; kotlinx CancellationException is
            // this same JVM class.
            if (t is CancellationException) throw t
            logger.w("DownloadCenterRepo", "run.cloud.failed task=$taskId", t)
            onTaskFailed(taskId, NetworkErrorMapper.messageFor(t))
        } finally {
            // Runs for every outcome, including retry and preemption. It frees the slot so the
            // pump below can start the next task or the requeued one.
            tasksMutex.withLock {
                cancelFlags.remove(taskId)
                cancelRequestedTaskIds.remove(taskId)
                jobs.remove(taskId)
                runningCloudTaskIds.remove(taskId)
            }
            pumpQueues()
        }
    }

    // On success the result carries the local file path. Each progress callback launches its own
    // coroutine, so the downloader's callback never waits for the mutex.
    private suspend fun runCloudTaskOnce(taskId: String, request: CloudDownloadRequest, cancelFlag: AtomicBoolean): AppResult<String> {
        return cloudRepository.downloadCloudVideo(
            deviceId = request.deviceId,
            fileId = request.fileId,
            displayName = request.displayName,
            lastModifiedMs = request.lastModifiedMs,
            isCanceled = { cancelFlag.get() },
            onProgress = { done, total ->
                scope.launch {
                    updateCloudTaskProgress(taskId, done, total)
                }
                Unit
            }
        )
    }

    // Works like runCloudTask, without preemption or auto-retry. A coroutine cancellation is held
    // back until the lock has been cleaned up and the queues pumped, then rethrown.
    private suspend fun runSdTask(taskId: String) {
        val (request, cancelFlag) = tasksMutex.withLock {
            val task = tasks[taskId] ?: return
            val sdRequest = task.sdRequest ?: return
            val flag = AtomicBoolean(cancelRequestedTaskIds.contains(taskId))
            cancelFlags[taskId] = flag
            sdRequest to flag
        }

        // A cancellation is rethrown only after the task's bookkeeping has been cleaned up.
        var caughtCancellation: CancellationException? = null
        try {
            when (val result = deviceFileRepository.downloadTfVideo(
                deviceId = request.deviceId,
                password = request.password,
                remotePath = request.remotePath,
                fileName = request.fileName,
                totalBytes = request.totalBytes,
                lastModifiedMs = request.lastModifiedMs,
                isCanceled = { cancelFlag.get() },
                onProgress = { done, total ->
                    runSdTaskLambda(this, taskId, done, total)
                }
            )) {
                is AppResult.Success -> {
                    onSdTaskSucceeded(taskId, result.data)
                }
                is AppResult.Error -> {
                    // The SD downloader reports a cancel through this message; any other error
                    // marks the task Failed.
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
                // The slot is cleared only if this task still owns it.
                if (runningSdTaskId == taskId) {
                    runningSdTaskId = null
                }
            }
            pumpQueues()
        }
        if (caughtCancellation != null) {
            throw caughtCancellation
        }
    }

    // Launches the SD progress update on the repository's scope, so the downloader's progress
    // callback returns without waiting for the mutex.
    private fun runSdTaskLambda(repository: DownloadCenterRepository, taskId: String, downloadedBytes: Long, totalBytes: Long) {
        repository.scope.launch {
            repository.updateSdTaskProgress(taskId, downloadedBytes, totalBytes)
        }
    }

    // The caches are marked dirty before the task is updated, both under the same lock. There is
    // no Canceled check here: a cancel only flags a running cloud task and never marks it Canceled
    // early.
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
                    failureMessage = null,
                    updatedAt = nowProvider()
                )
            }
            publishStateLocked()
            persistHistoryLocked()
        }
    }

    private suspend fun onSdTaskSucceeded(taskId: String, localPath: String) {
        tasksMutex.withLock {
            val currentTask = tasks[taskId] ?: return
            // Only the app-background cancel marks a running SD task Canceled early; a success
            // that arrives after it is logged and dropped.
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
                    failureMessage = null,
                    updatedAt = nowProvider()
                )
            }
            publishStateLocked()
            persistHistoryLocked()
        }
    }

    // A failure arriving for a task already marked Canceled is ignored, so the canceled status
    // stands.
    private suspend fun onTaskFailed(taskId: String, message: UiText) {
        tasksMutex.withLock {
            val currentTask = tasks[taskId] ?: return
            if (currentTask.status == DownloadTaskStatus.Canceled) {
                logger.w(LOG_TAG, "finish.failed.ignored reason=canceled task=$taskId message=$message")
                return
            }
            logger.w(LOG_TAG, "finish.failed task=$taskId message=$message")
            tasks[taskId]?.let { latestTask ->
                tasks[taskId] = latestTask.copy(
                    status = DownloadTaskStatus.Failed,
                    failureMessage = message,
                    updatedAt = nowProvider()
                )
            }
            publishStateLocked()
            persistHistoryLocked()
        }
    }

    // There is no existence check here, so state is published and saved even for an unknown id.
    private suspend fun onTaskCanceled(taskId: String) {
        tasksMutex.withLock {
            logger.i(LOG_TAG, "finish.canceled task=$taskId")
            tasks[taskId]?.let { latestTask ->
                tasks[taskId] = latestTask.copy(
                    status = DownloadTaskStatus.Canceled,
                    failureMessage = null,
                    updatedAt = nowProvider()
                )
            }
            publishStateLocked()
            persistHistoryLocked()
        }
    }

    // If the task was canceled, or a cancel was requested, it ends as Canceled. Otherwise it
    // returns to the head of the queue with its progress reset and its autoRetryAttempt unchanged.
    private suspend fun onCloudTaskPreempted(taskId: String) {
        tasksMutex.withLock {
            val currentTask = tasks[taskId] ?: return
            if (currentTask.status == DownloadTaskStatus.Canceled || taskId in cancelRequestedTaskIds) {
                logger.i(LOG_TAG, "finish.cloud.preempted.canceled task=$taskId")
                tasks[taskId]?.let { canceledTask ->
                    tasks[taskId] = canceledTask.copy(
                        status = DownloadTaskStatus.Canceled,
                        failureMessage = null,
                        updatedAt = nowProvider()
                    )
                }
            } else {
                logger.i(LOG_TAG, "finish.cloud.preempted.requeue task=$taskId")
                if (taskId !in queuedCloudTaskIds) {
                    queuedCloudTaskIds.addFirst(taskId)
                }
                tasks[taskId]?.let { queuedTask ->
                    tasks[taskId] = queuedTask.copy(
                        status = DownloadTaskStatus.Queued,
                        downloadedBytes = 0L,
                        failureMessage = null,
                        updatedAt = nowProvider()
                    )
                }
            }
            publishStateLocked()
            persistHistoryLocked()
        }
    }

    // Returns true only when the request allows retries, the task has attempts left, and the error
    // is one of the listed timeout or network resources. A Dynamic message is never retried.
    private suspend fun shouldAutoRetryCloud(
        error: AppResult.Error,
        request: CloudDownloadRequest,
        taskId: String
    ): Boolean {
        val maxAutoRetryCount = request.autoRetryCount.coerceAtLeast(0)
        if (maxAutoRetryCount <= 0) {
            return false
        }
        // A missing task counts as zero attempts.
        val currentRetryCount = tasksMutex.withLock { tasks[taskId]?.autoRetryAttempt ?: 0 }
        if (currentRetryCount >= maxAutoRetryCount) {
            return false
        }
        val message = (error.message as? UiText.Resource)?.resId ?: return false
        return when (message) {
            // Fully qualified because the common module and the app module each have their own R
            // class.
            com.pelvivio.look_cam.common.R.string.common_error_request_timeout,
            com.pelvivio.look_cam.common.R.string.common_error_connect_failed,
            com.pelvivio.look_cam.common.R.string.common_error_network,
            com.pelvivio.look_cam.R.string.cloudsd_download_timeout -> true
            else -> false
        }
    }

    // Callers must hold tasksMutex, except restoreHistory during init. The tip is built before
    // uiState is set, because building it updates activeBatchTaskIdsForTip. Anything thrown by the
    // notification controller is caught and logged, so a failing notification cannot stop the
    // update that triggered it.
    internal fun publishStateLocked() {
        val nextState = buildUiStateLocked()
        val tip = buildCompletionTipLocked(nextState)
        _uiState.value = nextState
        if (tip != null) {
            // tryEmit never suspends; when the buffer is full the tip is dropped.
            _completionTips.tryEmit(tip)
        }
        runCatching {
            notificationController.onDownloadStateChanged(nextState)
        }.onFailure { error ->
            logger.w(LOG_TAG, "notification.publish.failed message=${error.message}", error)
        }
    }

    // Active tasks are listed newest-created first and history newest-updated first. Every other
    // field, such as speedLimit, is carried over from the current state.
    private fun buildUiStateLocked(): DownloadCenterUiState {
        val active = tasks.values
            .filter { task -> task.isActive() }
            .sortedByDescending { it.createdAt }
            .map { task -> task.toUi() }

        val history = tasks.values
            .filter { it.isHistory() }
            .sortedByDescending { it.updatedAt }
            .map { task -> task.toUi() }

        return _uiState.value.copy(
            activeTasks = active,
            historyTasks = history
        )
    }

    // Example: a batch of A, B and C accumulates its ids while any task is active. Once none is
    // active, and history has A and B Succeeded and C Failed, the tip reports completed 2, failed
    // 1, canceled 0, with no single task name. Tasks no longer in history are not counted.
    private fun buildCompletionTipLocked(next: DownloadCenterUiState): DownloadCompletionTipEvent? {
        if (next.activeTasks.isNotEmpty()) {
            activeBatchTaskIdsForTip = activeBatchTaskIdsForTip + next.activeTasks.map { it.taskId }
            return null
        }

        val trackedTaskIds = activeBatchTaskIdsForTip
        if (trackedTaskIds.isEmpty()) {
            return null
        }

        // The set is cleared before filtering, so one run of downloads yields at most one tip.
        activeBatchTaskIdsForTip = emptySet()
        val batchHistory = next.historyTasks.filter { it.taskId in trackedTaskIds }
        if (batchHistory.isEmpty()) {
            return null
        }

        val successCount = batchHistory.count { it.status == DownloadTaskStatus.Succeeded }
        val failureCount = batchHistory.count { it.status == DownloadTaskStatus.Failed }
        val canceledCount = batchHistory.count { it.status == DownloadTaskStatus.Canceled }
        if (successCount + failureCount + canceledCount == 0) {
            return null
        }

        // Only a run that tracked a single finished task reports that task's name and status.
        val singleTask = batchHistory.singleOrNull()
        return DownloadCompletionTipEvent(
            completedCount = successCount,
            failedCount = failureCount,
            canceledCount = canceledCount,
            singleTaskName = singleTask?.rawDisplayNameOrFallback(),
            singleStatus = singleTask?.status
        )
    }

    // This non-suspending wrapper launches the save on scope, for callers such as init that cannot
    // take the mutex directly.
    private fun persistHistory() {
        scope.launch {
            tasksMutex.withLock {
                persistHistoryLocked()
            }
        }
    }

    // Saves the tasks for which isHistory holds, newest first, replacing the stored list each
    // time; callers hold the lock.
    private fun persistHistoryLocked() {
        val records = tasks.values
            .filter { it.isHistory() }
            .sortedByDescending { it.updatedAt }
            .map { task -> task.toRecord() }
        store.saveHistory(records)
    }

    private fun updateTaskLocked(taskId: String, reducer: (DownloadTask) -> DownloadTask) {
        val current = tasks[taskId] ?: return
        tasks[taskId] = reducer(current)
    }

    @Suppress("SpellCheckingInspection")
    private fun markDownloadMutationDirtyLocked(task: DownloadTask) {
        val rawDeviceId = task.deviceId.trim().takeIf { it.isNotBlank() }
        mediaRepository.invalidateLocalMediaCache()
        when (task.sourceType) {
            DownloadSourceType.Cloud -> {
                cloudRefreshInvalidationStore?.markDirty(
                    deviceId = rawDeviceId,
                    reason = PageRefreshReason.MutationSucceeded
                )
            }

            DownloadSourceType.Sd -> {
                sdRefreshInvalidationStore?.markDirty(
                    deviceId = rawDeviceId,
                    reason = PageRefreshReason.MutationSucceeded
                )
            }
        }
        localMediaRefreshInvalidationStore?.markDirty(
            deviceId = rawDeviceId,
            reason = PageRefreshReason.MutationSucceeded
        )
    }

    // Examples: "cam1-cloud-42.mp4" gives Cloud. "cam1-record-123456.mp4" gives null, because its
    // suffix is all digits. "cam1-cloud-record-123.mp4" also gives null, since "record-123" is not
    // an int. "cam1-record-x1.mp4", "photo.jpg" and a blank name give Sd.
    private fun resolveImportedDownloadSource(fileName: String): DownloadSourceType? {
        val rawDisplayName = fileName.trim()
        if (rawDisplayName.isBlank()) {
            return DownloadSourceType.Sd
        }
        val normalizedBaseName = rawDisplayName.substringBeforeLast('.', rawDisplayName)
        // The int check uses the text after the last "-cloud-", matched case-sensitively, while
        // the contains check ignores case.
        if (normalizedBaseName.contains("-cloud-", ignoreCase = true) &&
            normalizedBaseName.substringAfterLast("-cloud-").toIntOrNull() != null
        ) {
            return DownloadSourceType.Cloud
        }
        val sdPrefixMarker = when {
            normalizedBaseName.contains(
                "-cloud-record-",
                ignoreCase = true
            ) -> "-cloud-record-"
            normalizedBaseName.contains(
                "-record-",
                ignoreCase = true
            ) -> "-record-"
            else -> null
        }
        if (sdPrefixMarker != null) {
            val timestampWithSuffix = normalizedBaseName.substringAfterLast(sdPrefixMarker)
            // A purely numeric suffix after a record marker leaves the source undetermined.
            if (timestampWithSuffix.all(Char::isDigit)) {
                return null
            }
        }
        return DownloadSourceType.Sd
    }

    // Device ids come only from the naming rules below; no alias matching is used.
    private fun resolveImportedDeviceId(fileName: String): String? {
        return extractStrongDeviceIdFromFileName(fileName)
    }

    /**
     * 从文件名提取强设备 ID（僵硬识别），不使用别名匹配。
     * 支持下载命名约定：
     *   - 云录像：{设备ID}-cloud-record-{timestamp}
     *   - 云事件：{设备ID}-cloud-{eventType}
     *   - SD 录像：{设备ID}-record-{timestamp}
     *   - 无标记：{设备ID}-{timestamp}（仅当末尾为 10+ 位数字时识别）
     */
    private fun extractStrongDeviceIdFromFileName(fileName: String): String? {
        // Examples: "cam1-cloud-record-9.mp4", "cam1-record-x.mp4" and "cam1-cloud-motion.mp4" all
        // give "cam1". "cam1-0123456789.mp4" gives "cam1" through the suffix rule. "cam1-123.mp4"
        // gives null, because its suffix has fewer than 10 digits.
        val raw = fileName.trim()
        if (raw.isBlank()) return null

        val baseName = raw.substringBeforeLast('.', raw)
        // The longer "-cloud-record-" is checked first, because names containing it also contain
        // "-record-" and "-cloud-".
        val markerMode = when {
            baseName.contains(
                "-cloud-record-",
                ignoreCase = true
            ) -> "-cloud-record-"
            baseName.contains(
                "-record-",
                ignoreCase = true
            ) -> "-record-"
            baseName.contains(
                "-cloud-",
                ignoreCase = true
            ) -> "-cloud-"
            else -> null
        }
        if (markerMode != null) {
            val markerIndex = baseName.indexOf(markerMode, ignoreCase = true)
            // A marker at index 0 leaves an empty prefix, so such names fall through to the
            // numeric-suffix rule.
            if (markerIndex > 0) {
                val deviceId = baseName.substring(0, markerIndex).trim()
                return deviceId.ifBlank { null }
            }
        }

        val lastHyphen = baseName.lastIndexOf('-')
        if (lastHyphen <= 0) return null

        val suffix = baseName.substring(lastHyphen + 1)
        if (suffix.length < 10 || !suffix.all(Char::isDigit)) return null

        val deviceId = baseName.substring(0, lastHyphen).trim()
        return deviceId.ifBlank { null }
    }

    // A blank name becomes "download.mp4". A cloud file uses the downloaded video's display name
    // when it is not blank, and its raw name otherwise. Other files lose a leading "deviceId-", so
    // "cam1-record-55.mp4" becomes "record-55.mp4" unless nothing would be left.
    private fun resolveImportedDisplayName(
        fileName: String,
        sourceType: DownloadSourceType,
        deviceId: String,
        downloadedCloudDisplayName: String? = null
    ): String {
        val raw = fileName.trim().ifBlank { "download.mp4" }
        if (sourceType == DownloadSourceType.Cloud) {
            downloadedCloudDisplayName
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?.let { return it }
            return raw
        }
        if (deviceId.isNotBlank()) {
            val prefix = "$deviceId-"
            val withoutDeviceId = raw.removePrefix(prefix)
            return withoutDeviceId.takeIf { it.isNotBlank() } ?: raw
        }
        return raw
    }

    // The id is stable for a given source and trimmed path, so repeated syncs produce the same id
    // for the same file. Int.toString(16) keeps the sign, so a negative hash yields an id such as
    // "imported-sd--1a2b".
    private fun buildImportedTaskId(
        sourceType: DownloadSourceType,
        localPath: String
    ): String {
        val sourcePrefix = sourceType.name.lowercase(Locale.ROOT)
        val pathHash = localPath.normalizePathKey().hashCode().toString(16)
        return "imported-$sourcePrefix-$pathHash"
    }

    // Only trims whitespace; case and path separators are compared exactly as they are.
    private fun String.normalizePathKey(): String {
        return trim()
    }

    private companion object {
        private const val TAG = "DownloadCenterRepo"
        /**
         * The number of cloud downloads that may run at once.
         */
        private const val MAX_CLOUD_CONCURRENT = 3
        private const val LOG_TAG = "DownloadCenterRepo"
    }
}

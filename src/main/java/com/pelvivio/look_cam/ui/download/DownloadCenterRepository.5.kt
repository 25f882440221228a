package com.pelvivio.look_cam.ui.download

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.cloud.CloudRepository
import com.pelvivio.look_cam.repository.cloud.DownloadedCloudVideo
import com.pelvivio.look_cam.repository.cloud.DownloadedCloudVideoAudioExportStatus
import com.pelvivio.look_cam.repository.media.LocalMediaFile
import com.pelvivio.look_cam.repository.media.MediaRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows part 5 of the DownloadCenterRepository class. It covers syncing
// downloaded local videos with the task list, building the cloud-video index,
// creating tasks for imported files, deleting local files, and starting queued work.
// Members used here that are declared elsewhere in the class:
//   private suspend fun runCloudTask(taskId: String)
//   private suspend fun runSdTask(taskId: String)
//   internal fun publishStateLocked()
//   private fun persistHistoryLocked()
//   private fun resolveImportedDownloadSource(fileName: String): DownloadSourceType?
//   private fun resolveImportedDeviceId(fileName: String): String?
//   private fun resolveImportedDisplayName(fileName: String, sourceType: DownloadSourceType, deviceId: String, downloadedCloudDisplayName: String?): String
//   private fun buildImportedTaskId(sourceType: DownloadSourceType, localPath: String): String
//   private fun String.normalizePathKey(): String
class DownloadCenterRepository(
    private val cloudRepository: CloudRepository,
    private val mediaRepository: MediaRepository,
    private val logger: Logger,
    private val scope: CoroutineScope,
    private val nowProvider: () -> Long
) {
    private val tasksMutex = Mutex()

    private val tasks = linkedMapOf<String, DownloadTask>()
    private val queuedCloudTaskIds = ArrayDeque<String>()
    private val queuedSdTaskIds = ArrayDeque<String>()
    private val runningCloudTaskIds = linkedSetOf<String>()
    private val jobs = linkedMapOf<String, Job>()
    private var runningSdTaskId: String? = null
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
        val importedTaskPathKeys = importedTasks
            .mapNotNull { task -> task.localPath?.normalizePathKey() }
            .toSet()
        tasksMutex.withLock {
            var changed = false
            // Succeeded tasks whose file no longer shows up in the scan are dropped; tasks with no
            // local path are never removed here.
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
            val tasksByPath = tasks.values
                .mapNotNull { task -> task.localPath?.normalizePathKey()?.let { path -> path to task } }
                .toMap()
            importedTasks.forEach { task ->
                val localPath = task.localPath ?: return@forEach
                val localPathKey = localPath.normalizePathKey()
                val tracked = tasks.entries.firstOrNull { (_, current) ->
                    current.localPath?.normalizePathKey() == localPathKey
                }
                when {
                    tracked != null -> {
                        val (trackedTaskId, trackedTask) = tracked
                        // Only Succeeded entries are replaced, and only when the imported copy
                        // differs, so queued, running or failed tasks at the same path are left
                        // alone and an unchanged rescan sets no change flag.
                        if (trackedTask.status == DownloadTaskStatus.Succeeded && trackedTask != task) {
                            if (trackedTaskId != task.taskId) {
                                tasks.remove(trackedTaskId)
                            }
                            tasks[task.taskId] = task
                            changed = true
                        }
                    }
                    tasksByPath.containsKey(localPathKey) -> Unit
                    // A task already stored under this id but at another path is kept as it is.
                    tasks.containsKey(task.taskId) -> Unit
                    else -> {
                        tasks[task.taskId] = task
                        changed = true
                    }
                }
            }
            // State is published and history persisted only when an entry was added, replaced or
            // removed.
            if (changed) {
                publishStateLocked()
                persistHistoryLocked()
            }
        }
    }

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

    private fun toImportedDownloadedTask(
        file: LocalMediaFile,
        downloadedCloudVideo: DownloadedCloudVideo?
    ): DownloadTask? {
        val sourceType = resolveImportedDownloadSource(file.name) ?: return null
        // The device id may be empty here; it is also used as the device name.
        val deviceId = resolveImportedDeviceId(file.name).orEmpty()
        val now = nowProvider()
        // A missing or non-positive modification time falls back to now, and it is used for both
        // createdAt and updatedAt.
        val updatedAt = file.lastModified?.takeIf { it > 0L } ?: now
        // A blank path means the file gets no task.
        val absolutePath = file.path.trim().takeIf { it.isNotBlank() } ?: return null
        val taskId = buildImportedTaskId(sourceType, absolutePath)
        return DownloadTask(
            taskId = taskId,
            source = sourceType,
            deviceId = deviceId,
            deviceName = deviceId,
            fileName = resolveImportedDisplayName(
                file.name,
                sourceType,
                deviceId,
                downloadedCloudVideo?.displayName
            ),
            status = DownloadTaskStatus.Succeeded,
            totalBytes = file.sizeBytes.coerceAtLeast(0L),
            downloadedBytes = file.sizeBytes.coerceAtLeast(0L),
            localPath = absolutePath,
            issueMessage = downloadedCloudVideo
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

    private suspend fun deleteLocalFileForTask(task: DownloadTask): AppResult<Unit> {
        val path = task.localPath?.trim().orEmpty()
        // A task with no local path counts as deleted.
        if (path.isBlank()) {
            return AppResult.Success(Unit)
        }
        return mediaRepository.deleteLocalMedia(path)
    }

    private suspend fun pumpQueues() {
        val startedCloudTaskIds = mutableListOf<String>()
        var startedSdTaskId: String? = null
        tasksMutex.withLock {
            // At most three cloud tasks run at once; each id is counted in runningCloudTaskIds as
            // soon as it leaves the queue.
            while (runningCloudTaskIds.size < 3 && queuedCloudTaskIds.isNotEmpty()) {
                val taskId = queuedCloudTaskIds.removeFirstOrNull() ?: break
                startedCloudTaskIds += taskId
                runningCloudTaskIds += taskId
                val task = tasks[taskId] ?: continue
                tasks[taskId] = task.copy(
                    status = DownloadTaskStatus.Running,
                    updatedAt = nowProvider()
                )
            }
            // SD tasks run one at a time: a new one starts only while runningSdTaskId is null.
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
            if (startedCloudTaskIds.isNotEmpty() || startedSdTaskId != null) {
                publishStateLocked()
            }
        }

        // Jobs are launched only after the lock is released, from the ids collected under it, so
        // the published state already shows these tasks as Running.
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

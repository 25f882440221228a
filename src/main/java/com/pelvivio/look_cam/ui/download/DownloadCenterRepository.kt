package com.pelvivio.look_cam.ui.download

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.repository.cloud.CloudRepository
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
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
) {
    // Guards tasks and the queue and running bookkeeping below; readers take it too, so they never
    // see a half-applied update.
    private val tasksMutex = Mutex()
    private val jobs = mutableMapOf<String, Job>()
    private val cancelFlags = mutableMapOf<String, AtomicBoolean>()
    private val cancelRequestedTaskIds = mutableSetOf<String>()
    private val queuedCloudTaskIds = ArrayDeque<String>()
    private val queuedSdTaskIds = ArrayDeque<String>()
    private val runningCloudTaskIds = linkedSetOf<String>()
    // Only one SD task is tracked as running, while cloud tasks keep a set.
    private var runningSdTaskId: String? = null

    private val _uiState = MutableStateFlow(DownloadCenterUiState())
    val uiState: StateFlow<DownloadCenterUiState> = _uiState.asStateFlow()

    // Lets up to 8 tips wait for slow collectors before emit suspends.
    private val _completionTips = MutableSharedFlow<DownloadCompletionTipEvent>(extraBufferCapacity = 8)
    val completionTips: SharedFlow<DownloadCompletionTipEvent> = _completionTips.asSharedFlow()

    private val tasks = mutableMapOf<String, DownloadTask>()
    private var activeBatchTaskIdsForTip: Set<String> = emptySet()

    init {
        restoreHistory()
    }

    suspend fun syncDownloadedLocalVideos() {
        // On failure only a warning is logged, and task state is left unchanged.
        when (val result = mediaRepository.refreshLocalVideos()) {
            is AppResult.Success -> syncDownloadedLocalVideos(result.data)
            is AppResult.Error -> logger.w(TAG, "sync.localVideos.failed message=${result.message}")
        }
    }

    // Canceled tasks are skipped, so a canceled download does not block a fresh one for the same
    // file. When several match, the newest by updatedAt wins; null if none.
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

    // Unlike findCloudTaskId, canceled tasks count here, so the UI can still show a canceled
    // state.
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
                ?.let { toUi(it) }
        }
    }

    // One entry per fileId, holding the most recently updated task for that file.
    suspend fun cloudTaskMap(deviceId: String): Map<Int, DownloadTaskUi> {
        return tasksMutex.withLock {
            tasks.values
                .asSequence()
                .filter { it.sourceType == DownloadSourceType.Cloud && it.deviceId == deviceId && it.cloudRequest != null }
                .groupBy { it.cloudRequest!!.fileId }
                .mapValues { (_, group) ->
                    toUi(group.maxByOrNull { it.updatedAt }!!)
                }
        }
    }


    private companion object {
        private const val TAG = "DownloadCenterRepo"
        private const val MAX_CLOUD_CONCURRENT = 3
    }
}

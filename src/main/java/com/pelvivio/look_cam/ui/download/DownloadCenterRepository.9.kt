package com.pelvivio.look_cam.ui.download

import android.content.Context
import com.pelvivio.look_cam.repository.media.MediaRepository
import com.pelvivio.look_cam.ui.refresh.PageRefreshReason
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidationStore
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DownloadCenterRepository(
    context: Context,
    private val mediaRepository: MediaRepository,
    private val cloudRefreshInvalidationStore: RefreshInvalidationStore? = null,
    private val sdRefreshInvalidationStore: RefreshInvalidationStore? = null,
    private val localMediaRefreshInvalidationStore: RefreshInvalidationStore? = null
) {
    private val store = DownloadCenterStore(context.applicationContext)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val tasksMutex = Mutex()
    private val _uiState = MutableStateFlow(DownloadCenterUiState(
        speedLimit = DownloadSpeedLimitUiState(
            enabled = store.getEnabled(),
            limitKbps = store.getLimitKbps()
        )
    ))

    private val tasks = LinkedHashMap<String, DownloadTask>()
    private var activeBatchTaskIdsForTip: Set<String> = emptySet()

    private fun buildUiStateLocked(): DownloadCenterUiState {
        val active = tasks.values
            .filter { task -> task.isActive() }
            .sortedByDescending { it.createdAtMs }
            .map { task -> task.toUi() }

        val history = tasks.values
            .filter { it.isHistory() }
            .sortedByDescending { it.finishedAtMs ?: it.updatedAtMs }
            .map { task -> task.toUi() }

        // Copying the current state keeps speedLimit and other fields untouched.
        return _uiState.value.copy(
            activeTasks = active,
            historyTasks = history
        )
    }

    private fun buildCompletionTipLocked(next: DownloadCenterUiState): DownloadCompletionTipEvent? {
        if (next.activeTasks.isNotEmpty()) {
            // Task IDs accumulate across updates while anything is active, so one tip covers the
            // whole batch.
            activeBatchTaskIdsForTip = activeBatchTaskIdsForTip + next.activeTasks.map { it.taskId }
            return null
        }

        val trackedTaskIds = activeBatchTaskIdsForTip
        if (trackedTaskIds.isEmpty()) {
            return null
        }

        // Cleared before filtering, so a batch produces at most one tip even if its tasks left
        // history.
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

        // Non-null only for a one-task batch; e.g. two successes and one failure give counts 2/1/0
        // and no single message.
        val singleTask = batchHistory.singleOrNull()
        return DownloadCompletionTipEvent(
            successCount = successCount,
            failureCount = failureCount,
            canceledCount = canceledCount,
            singleMessage = singleTask?.let { rawDisplayNameOrFallback(it) },
            singleStatus = singleTask?.status
        )
    }

    private fun persistHistory() {
        // The snapshot is taken when the coroutine runs, not at call time. SupervisorJob keeps one
        // failed save from cancelling later ones.
        scope.launch {
            tasksMutex.withLock {
                persistHistoryLocked()
            }
        }
    }

    private fun persistHistoryLocked() {
        val records = tasks.values
            .filter { it.isHistory() }
            .sortedByDescending { it.finishedAtMs ?: it.updatedAtMs }
            .map { task -> task.toRecord() }
        // Records are saved newest-finished first, matching the history list order.
        store.saveHistory(records)
    }

    private fun updateTaskLocked(taskId: String, reducer: (DownloadTask) -> DownloadTask) {
        // Unknown task IDs are ignored.
        val current = tasks[taskId] ?: return
        tasks[taskId] = reducer(current)
    }

    @Suppress("SpellCheckingInspection")
    private fun markDownloadMutationDirtyLocked(task: DownloadTask) {
        // A blank device ID becomes null for every store.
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
        // Local media is marked for every source type, alongside the source-specific store.
        localMediaRefreshInvalidationStore?.markDirty(
            deviceId = rawDeviceId,
            reason = PageRefreshReason.MutationSucceeded
        )
    }

    private fun resolveImportedDownloadSource(fileName: String): DownloadSourceType? {
        val rawDisplayName = fileName.trim()
        if (rawDisplayName.isBlank()) {
            // A blank name defaults to Sd rather than undetermined.
            return DownloadSourceType.Sd
        }
        val normalizedBaseName = rawDisplayName.substringBeforeLast('.', rawDisplayName)
        // "cam1-cloud-7.mp4" is Cloud; "cam1-cloud-record-5" is not, because "record-5" is not an
        // integer.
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
        val raw = fileName.trim()
        if (raw.isBlank()) return null

        val baseName = raw.substringBeforeLast('.', raw)
        // Order matters: "-cloud-record-" must be tested before "-record-", or
        // "cam1-cloud-record-5" would yield device ID "cam1-cloud" instead of "cam1".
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
            // A marker at index 0 leaves no device ID, so the name falls through to the
            // trailing-number rule.
            if (markerIndex > 0) {
                val deviceId = baseName.substring(0, markerIndex).trim()
                return deviceId.ifBlank { null }
            }
        }

        val lastHyphen = baseName.lastIndexOf('-')
        if (lastHyphen <= 0) return null

        val suffix = baseName.substring(lastHyphen + 1)
        // Only a 10+ digit numeric tail counts, e.g. "cam1-1700000000.mp4" gives "cam1" but
        // "cam1-2024.mp4" gives null.
        if (suffix.length < 10 || !suffix.all(Char::isDigit)) return null

        val deviceId = baseName.substring(0, lastHyphen).trim()
        return deviceId.ifBlank { null }
    }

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
            // E.g. "cam1-record-17.mp4" with deviceId "cam1" gives "record-17.mp4"; if stripping
            // leaves nothing, the raw name is kept.
            return withoutDeviceId.takeIf { it.isNotBlank() } ?: raw
        }
        return raw
    }

    private fun buildImportedTaskId(
        sourceType: DownloadSourceType,
        localPath: String
    ): String {
        val sourcePrefix = sourceType.name.lowercase(Locale.ROOT)
        // The same trimmed path always gives the same ID. A negative hash keeps its minus sign,
        // e.g. "imported-sd--1a2b".
        val pathHash = normalizePathKey(localPath).hashCode().toString(16)
        return "imported-$sourcePrefix-$pathHash"
    }

    private fun normalizePathKey(value: String): String {
        return value.trim()
    }

    private companion object
}

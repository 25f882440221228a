package com.pelvivio.look_cam.ui.device

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.device.DeviceUsageStore
import com.pelvivio.look_cam.datasource.device.NoopDeviceUsageStore
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState
import com.pelvivio.look_cam.repository.device.Device
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.DeviceStatus
import com.pelvivio.look_cam.repository.device.DeviceStatusSnapshot
import com.pelvivio.look_cam.repository.device.toAccessValidationStatus
import com.pelvivio.look_cam.repository.device.LanSearchRepository
import com.pelvivio.look_cam.review.NoopReviewPromptTracker
import com.pelvivio.look_cam.review.ReviewPromptTracker
import java.io.File
import kotlinx.coroutines.Job

class DeviceViewModel(
    private val repository: DeviceRepository,
    private val lanSearchRepository: LanSearchRepository,
    private val sessionManager: PpcsSessionManager,
    private val deviceUsageStore: DeviceUsageStore,
    private val reviewPromptTracker: ReviewPromptTracker,
    private val logger: Logger,
    private val preloadedDevices: List<Device>?
) : BaseViewModel<DeviceUiState>() {

    private var observedStatusJob: Job? = null
    private var statusJob: Job? = null
    private var lanImportJob: Job? = null
    /**
     * Keyed by deviceId. Devices without an entry are treated as never previewed (0).
     */
    private var lastPreviewAtByDevice: Map<String, Long> = emptyMap()

    /**
     * No phase is passed, so the row is built Idle. A missing preview entry gives 0.
     */
    private fun Device.toRowUi(thumbnailVersionOverride: Long?): DeviceRowUi {
        // An explicit override wins. Otherwise the version is the thumbnail file's modification
        // time. A blank path, a missing file or a failing lookup all give 0.
        val thumbnailVersion = thumbnailVersionOverride ?: thumbnailPath
            ?.takeIf { it.isNotBlank() }
            ?.let { path ->
                runCatching { File(path).lastModified() }.getOrDefault(0L)
            }
            ?: 0L
        return buildDeviceRowUi(
            deviceId = deviceId,
            alias = alias,
            resolvedStatus = status,
            thumbnailPath = thumbnailPath,
            isFourGDevice = isFourGDevice,
            supportsTimeFlag = supportsTimeFlag,
            timeStatus = timeStatus,
            statusUpdatedAtMs = statusUpdatedAtMs,
            thumbnailVersion = thumbnailVersion,
            sortIndex = sortIndex,
            lastPreviewAtMs = lastPreviewAtByDevice[deviceId] ?: 0L
        )
    }

    /**
     * Keeps the existing row's phase, so a reload does not cancel a refresh or reconnect in
     * progress. Last preview time takes the later of the two sources, e.g. map 1000 and row 1500
     * give 1500.
     */
    private fun Device.toInitialRowUi(existingRow: DeviceRowUi? = null): DeviceRowUi {
        val statusPhase = existingRow?.statusPhase ?: DeviceRowStatusPhase.Idle
        val thumbnailVersion = thumbnailPath
            ?.takeIf { it.isNotBlank() }
            ?.let { path ->
                runCatching { File(path).lastModified() }.getOrDefault(0L)
            }
            ?: 0L
        return buildDeviceRowUi(
            deviceId = deviceId,
            alias = alias,
            resolvedStatus = status,
            statusPhase = statusPhase,
            thumbnailPath = thumbnailPath,
            isFourGDevice = isFourGDevice,
            supportsTimeFlag = supportsTimeFlag,
            timeStatus = timeStatus,
            statusUpdatedAtMs = statusUpdatedAtMs,
            thumbnailVersion = thumbnailVersion,
            sortIndex = sortIndex,
            lastPreviewAtMs = maxOf(
                lastPreviewAtByDevice[deviceId] ?: 0L,
                existingRow?.lastPreviewAtMs ?: 0L
            )
        )
    }

    /**
     * Merges a freshly loaded device with the row already on screen. The loaded status fields win
     * only when strictly newer, or at the same timestamp when they are non-Offline and the row
     * shows Offline. Otherwise the row's status, 4G flag, time flag, time status and timestamp are
     * kept, while alias, thumbnail and sort index still come from the loaded device.
     */
    private fun Device.mergeDisplayedStatus(existingRow: DeviceRowUi?): Device {
        if (existingRow == null) {
            return this
        }
        if (statusUpdatedAtMs > existingRow.statusUpdatedAtMs) {
            return this
        }
        if (statusUpdatedAtMs == existingRow.statusUpdatedAtMs &&
            status != DeviceStatus.Offline &&
            existingRow.resolvedStatus == DeviceStatus.Offline
        ) {
            return this
        }
        return copy(
            status = existingRow.resolvedStatus,
            isFourGDevice = existingRow.isFourGDevice,
            supportsTimeFlag = existingRow.supportsTimeFlag,
            timeStatus = existingRow.timeStatus,
            statusUpdatedAtMs = existingRow.statusUpdatedAtMs
        )
    }

    /**
     * Drops the display-only fields (phase, thumbnail version, last preview time), so they do not
     * survive a round trip through Device.
     */
    private fun DeviceRowUi.toDevice(): Device {
        return Device(
            deviceId = deviceId,
            alias = alias,
            status = resolvedStatus,
            thumbnailPath = thumbnailPath,
            isFourGDevice = isFourGDevice,
            supportsTimeFlag = supportsTimeFlag,
            timeStatus = timeStatus,
            statusUpdatedAtMs = statusUpdatedAtMs,
            sortIndex = sortIndex
        )
    }

    private fun DeviceRowUi.toStatusPhaseRowUi(statusPhase: DeviceRowStatusPhase): DeviceRowUi {
        return buildDeviceRowUi(
            deviceId = deviceId,
            alias = alias,
            resolvedStatus = resolvedStatus,
            statusPhase = statusPhase,
            thumbnailPath = thumbnailPath,
            isFourGDevice = isFourGDevice,
            supportsTimeFlag = supportsTimeFlag,
            timeStatus = timeStatus,
            statusUpdatedAtMs = statusUpdatedAtMs,
            thumbnailVersion = thumbnailVersion,
            sortIndex = sortIndex,
            lastPreviewAtMs = lastPreviewAtMs
        )
    }

    /**
     * Returns the same list instance when every row is already Idle, so an unchanged list keeps
     * its identity.
     */
    private fun List<DeviceRowUi>.withIdleStatusPhases(): List<DeviceRowUi> {
        var changed = false
        val normalized = map { row ->
            if (row.statusPhase == DeviceRowStatusPhase.Idle) {
                row
            } else {
                changed = true
                row.toStatusPhaseRowUi(DeviceRowStatusPhase.Idle)
            }
        }
        return if (changed) normalized else this
    }

    /**
     * Only Refreshing rows are reset. Reconnecting and PreviewChecking rows keep their phase. The
     * same list is returned when nothing changes.
     */
    private fun List<DeviceRowUi>.clearRefreshingStatusPhases(): List<DeviceRowUi> {
        var changed = false
        val normalized = map { row ->
            if (row.statusPhase == DeviceRowStatusPhase.Refreshing) {
                changed = true
                row.toStatusPhaseRowUi(DeviceRowStatusPhase.Idle)
            } else {
                row
            }
        }
        return if (changed) normalized else this
    }

    /**
     * statusPhase defaults to Idle, so applying a resolved status ends any in-progress phase
     * unless a phase is passed.
     */
    private fun DeviceRowUi.toResolvedStatusRowUi(
        resolvedStatus: DeviceStatus,
        statusUpdatedAtMs: Long,
        isFourGDevice: Boolean = this.isFourGDevice,
        supportsTimeFlag: Boolean = this.supportsTimeFlag,
        timeStatus: Int = this.timeStatus,
        statusPhase: DeviceRowStatusPhase = DeviceRowStatusPhase.Idle
    ): DeviceRowUi {
        return buildDeviceRowUi(
            deviceId = deviceId,
            alias = alias,
            resolvedStatus = resolvedStatus,
            statusPhase = statusPhase,
            thumbnailPath = thumbnailPath,
            isFourGDevice = isFourGDevice,
            supportsTimeFlag = supportsTimeFlag,
            timeStatus = timeStatus,
            statusUpdatedAtMs = statusUpdatedAtMs,
            thumbnailVersion = thumbnailVersion,
            sortIndex = sortIndex,
            lastPreviewAtMs = lastPreviewAtMs
        )
    }

    // Newer snapshots win; at the same timestamp an Offline snapshot does not replace a non-Offline row.
    private fun shouldApplyObservedSnapshot(
        row: DeviceRowUi,
        snapshot: DeviceStatusSnapshot
    ): Boolean {
        return when {
            snapshot.statusUpdatedAtMs > row.statusUpdatedAtMs -> true
            snapshot.statusUpdatedAtMs < row.statusUpdatedAtMs -> false
            // At equal timestamps a differing status applies unless it would turn a non-Offline
            // row Offline. This matches the tie rule in mergeDisplayedStatus.
            snapshot.toAccessValidationStatus() != row.resolvedStatus ->
                snapshot.toAccessValidationStatus() != DeviceStatus.Offline || row.resolvedStatus == DeviceStatus.Offline
            // Same timestamp and same status: a change in any of these fields still counts as an
            // update.
            snapshot.isFourGDevice != row.isFourGDevice -> true
            snapshot.supportsTimeFlag != row.supportsTimeFlag -> true
            snapshot.timeStatus != row.timeStatus -> true
            else -> false
        }
    }

    private fun buildDeviceRowUi(
        deviceId: String,
        alias: String,
        resolvedStatus: DeviceStatus,
        statusPhase: DeviceRowStatusPhase = DeviceRowStatusPhase.Idle,
        thumbnailPath: String?,
        isFourGDevice: Boolean,
        supportsTimeFlag: Boolean,
        timeStatus: Int,
        statusUpdatedAtMs: Long,
        thumbnailVersion: Long,
        sortIndex: Int,
        lastPreviewAtMs: Long
    ): DeviceRowUi {
        // Any non-Idle phase shows Connecting. resolvedStatus keeps the last known result, so it
        // shows again once the phase returns to Idle.
        val displayedStatus = statusPhase.toDisplayStatus(resolvedStatus)
        return DeviceRowUi(
            deviceId = deviceId,
            alias = alias,
            status = displayedStatus,
            resolvedStatus = resolvedStatus,
            statusPhase = statusPhase,
            statusText = displayedStatus.toStatusUiText(),
            statusColor = displayedStatus.toStatusColorRes(),
            thumbnailPath = thumbnailPath,
            thumbnailVersion = thumbnailVersion,
            isFourGDevice = isFourGDevice,
            supportsTimeFlag = supportsTimeFlag,
            timeStatus = timeStatus,
            statusUpdatedAtMs = statusUpdatedAtMs,
            sortIndex = sortIndex,
            lastPreviewAtMs = lastPreviewAtMs
        )
    }

    private fun DeviceRowStatusPhase.toDisplayStatus(resolvedStatus: DeviceStatus): DeviceStatus {
        return when (this) {
            DeviceRowStatusPhase.Refreshing,
            DeviceRowStatusPhase.Reconnecting,
            DeviceRowStatusPhase.PreviewChecking -> DeviceStatus.Connecting
            DeviceRowStatusPhase.Idle -> resolvedStatus
        }
    }

    private fun DeviceStatus.toStatusColorRes(): Int = when (this) {
        DeviceStatus.PasswordError -> R.color.recording_red
        DeviceStatus.ConnectOver -> R.color.cloud_history_wait_color
        DeviceStatus.InvalidId -> R.color.recording_red
        DeviceStatus.Denied -> R.color.cloud_history_wait_color
        DeviceStatus.Online -> R.color.title_blue
        DeviceStatus.Offline -> R.color.generalDetailTextColor
        DeviceStatus.Connecting -> R.color.generalDetailTextColor
    }

    private fun DeviceStatus.toStatusUiText(): UiText = when (this) {
        DeviceStatus.PasswordError -> UiText.Resource(R.string.device_status_password_error)
        DeviceStatus.ConnectOver -> UiText.Resource(R.string.device_status_connect_over)
        DeviceStatus.InvalidId -> UiText.Resource(R.string.device_status_invalid_id)
        DeviceStatus.Denied -> UiText.Resource(R.string.device_status_denied)
        DeviceStatus.Online -> UiText.Resource(R.string.device_status_online)
        DeviceStatus.Offline -> UiText.Resource(R.string.device_status_offline)
        DeviceStatus.Connecting -> UiText.Resource(R.string.device_status_connecting)
    }

    /**
     * Only Offline gets a message naming the device. A blank alias falls back to the device id.
     */
    private fun DeviceStatus.toOperationStatusUiText(alias: String, deviceId: String): UiText {
        return when (this) {
            DeviceStatus.Offline -> UiText.Resource(
                R.string.device_offline_tip_named,
                listOf(alias.ifBlank { deviceId })
            )
            else -> toStatusUiText()
        }
    }

    private fun PpcsSessionState.toOperationStatusUiText(alias: String, deviceId: String): UiText {
        return when (this) {
            PpcsSessionState.PasswordError -> DeviceStatus.PasswordError.toOperationStatusUiText(alias, deviceId)
            PpcsSessionState.ConnectOver -> DeviceStatus.ConnectOver.toOperationStatusUiText(alias, deviceId)
            PpcsSessionState.InvalidId -> DeviceStatus.InvalidId.toOperationStatusUiText(alias, deviceId)
            PpcsSessionState.Denied -> DeviceStatus.Denied.toOperationStatusUiText(alias, deviceId)
            PpcsSessionState.Offline -> DeviceStatus.Offline.toOperationStatusUiText(alias, deviceId)
            else -> UiText.Resource(R.string.global_operation_failed)
        }
    }

    /**
     * Cancels all three jobs and stops the LAN search before the base class clears.
     */
    override fun onCleared() {
        observedStatusJob?.cancel()
        statusJob?.cancel()
        lanImportJob?.cancel()
        lanSearchRepository.stop()
        super.onCleared()
    }

    /**
     * The usage store, review tracker and logger default to no-op versions. preloadedDevices
     * defaults to null.
     */
    class Factory(
        private val repository: DeviceRepository,
        private val lanSearchRepository: LanSearchRepository,
        private val sessionManager: PpcsSessionManager,
        private val deviceUsageStore: DeviceUsageStore = NoopDeviceUsageStore,
        private val reviewPromptTracker: ReviewPromptTracker = NoopReviewPromptTracker,
        private val logger: Logger = NoOpDeviceViewModelLogger,
        private val preloadedDevices: List<Device>? = null
    ) : ViewModelProvider.Factory {
        /**
         * create ignores modelClass and always builds a DeviceViewModel, so the cast holds only
         * when a DeviceViewModel is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return DeviceViewModel(
                repository,
                lanSearchRepository,
                sessionManager,
                deviceUsageStore,
                reviewPromptTracker,
                logger,
                preloadedDevices
            ) as T
        }
    }
}

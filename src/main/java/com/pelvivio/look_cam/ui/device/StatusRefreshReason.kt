package com.pelvivio.look_cam.ui.device

/**
 * Why a device status refresh was requested; [forceFirstWaveRefresh] tells whether the first
 * refresh wave is forced.
 */
sealed interface StatusRefreshReason {
    val forceFirstWaveRefresh: Boolean

    /**
     * Automatic triggers (initial load, network recovery, default) leave the first wave unforced;
     * user actions, list changes and network loss or change force it.
     */
    data object InitialAutoLoad : StatusRefreshReason { override val forceFirstWaveRefresh = false }

    data object NetworkRecovery : StatusRefreshReason { override val forceFirstWaveRefresh = false }

    data object ManualReconnect : StatusRefreshReason { override val forceFirstWaveRefresh = true }

    data object ManualPullToRefresh : StatusRefreshReason { override val forceFirstWaveRefresh = true }

    /** Device list membership changed locally (add/delete). */
    data class DeviceListChanged(val affectedDeviceIds: Set<String>) : StatusRefreshReason {
        override val forceFirstWaveRefresh = true
    }

    data object Default : StatusRefreshReason { override val forceFirstWaveRefresh = false }

    data object NetworkLost : StatusRefreshReason { override val forceFirstWaveRefresh = true }

    data object NetworkChanged : StatusRefreshReason { override val forceFirstWaveRefresh = true }
}

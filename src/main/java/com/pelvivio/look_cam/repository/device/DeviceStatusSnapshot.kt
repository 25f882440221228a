/*
 * Holds the raw status and the probe and access-check results for one device, each check
 * defaulting to Unknown.
 */
package com.pelvivio.look_cam.repository.device

/**
 * 设备状态事实快照。
 *
 * 这层只承载“设备现在是什么状态”的事实，
 * 不携带 UI 表现语义。
 */
data class DeviceStatusSnapshot(
    val status: DeviceStatus,
    val isFourGDevice: Boolean = false,
    val supportsTimeFlag: Boolean = false,
    val timeStatus: Int = 0,
    val statusUpdatedAtMs: Long = 0L,
    val onlineProbeStatus: DeviceOnlineProbeStatus = DeviceOnlineProbeStatus.Unknown,
    val accessCheckStatus: DeviceAccessCheckStatus = DeviceAccessCheckStatus.Unknown
) {
    /**
     * Returns status unchanged; access rules are derived by toAccessValidationStatus instead.
     */
    val resolvedStatus: DeviceStatus
        get() = status
}

/*
 * Holds the display state of one device row in the list.
 */
package com.pelvivio.look_cam.ui.device

import androidx.annotation.ColorRes
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.DeviceStatus

/**
 * resolvedStatus starts equal to status unless it is set. sortIndex defaults to Int.MAX_VALUE, so
 * no set index can be greater.
 */
data class DeviceRowUi(
    val deviceId: String,
    val alias: String,
    val status: DeviceStatus,
    val resolvedStatus: DeviceStatus = status,
    val statusPhase: DeviceRowStatusPhase = DeviceRowStatusPhase.Idle,
    val statusText: UiText,
    @ColorRes val statusColorRes: Int,
    val thumbnailPath: String?,  // 当前显示的缩略图路径
    val thumbnailVersion: Long = 0L,
    val isFourGDevice: Boolean = false,
    val supportsTimeFlag: Boolean = false,
    val timeStatus: Int = 0,
    val statusUpdatedAtMs: Long = 0L,
    val sortIndex: Int = Int.MAX_VALUE,
    val lastPreviewAtMs: Long = 0L
)

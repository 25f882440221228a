/*
 * Sets the device clock to the phone's local time by sending an AppointDevTime request in mode 3,
 * run through the session manager's config-write lease retry helper. The timezone offset is read
 * once per call, while the request, and so its timestamp, is rebuilt on each attempt. Each attempt
 * gets or creates the session, connects only if needed, and maps the typed command result to an
 * AppResult. NotConnected and Timeout share code 48101 and the not-connected message; DecodeFailed
 * gives an error with only a raw message.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.time.TimeUtil
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.maintenance.PpcsAppointDevRequest
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState

private const val TAG = "PpcsDeviceMaintenanceRepo"

internal suspend fun PpcsDeviceMaintenanceRepository.syncTimeResult(
    deviceId: String,
    password: String,
): AppResult<Unit> {
    // Read once outside the attempt, so every retry sends the same offset and zone index.
    val timezoneSeconds = TimeUtil.currentTimezoneOffsetSeconds()
    val zoneIndex = TimeUtil.currentTimezoneOffsetHours()
    // Local wall-clock seconds rather than UTC: for UTC+8 the offset adds 28800 to the epoch
    // seconds.
    fun currentDeviceTime(): Long = System.currentTimeMillis() / 1_000L + timezoneSeconds
    // Built per attempt, so every attempt sends the current timestamp.
    fun request() = PpcsAppointDevRequest(
        mode = 3,
        password = password,
        zoneIndex = zoneIndex,
        timezoneSeconds = timezoneSeconds,
        nowTimeSeconds = currentDeviceTime(),
    )
    // Whatever the attempt lambda returns is the function's result; connection failures are turned
    // into messages by syncTimeConnectFailure.
    return sessionManager.withConfigWriteLeaseRetry(
        logger = logger,
        tag = TAG,
        operation = "maintenance.syncTime",
        deviceId = deviceId,
        password = password,
        mapConnectFailure = this::syncTimeConnectFailure,
        attempt = {
        val session = sessionManager.getOrCreate(deviceId, password)
        if (session.connectionState.value !is PpcsSessionState.Connected &&
            session.connectionState.value !is PpcsSessionState.Biz2Ready
        ) {
            // Connects only when the state is neither Connected nor Biz2Ready; in those two states
            // the command is sent directly.
            logger.w(TAG, "syncTime connecting lazily: deviceId=$deviceId", null)
            sessionManager.ensureConnected(deviceId, password)
        }
        when (val appointResult = session.sendAppointDevTime(request())) {
            is PpcsTypedCommandResult.Success -> Unit
            is PpcsTypedCommandResult.NotConnected -> return@withConfigWriteLeaseRetry AppResult.Error(
                48101,
                UiText.Resource(R.string.device_maintenance_error_not_connected),
                rawMessage = "AppointDevTime not connected",
            )
            is PpcsTypedCommandResult.Timeout -> return@withConfigWriteLeaseRetry AppResult.Error(
                48101,
                UiText.Resource(R.string.device_maintenance_error_not_connected),
                rawMessage = "AppointDevTime timeout",
            )
            is PpcsTypedCommandResult.DecodeFailed -> return@withConfigWriteLeaseRetry AppResult.Error(
                rawMessage = "AppointDevTime failed",
            )
        }
        AppResult.Success(Unit)
    },
    )
}

/*
 * Loads and saves a device's alarm settings over a PPCS session, translating between the app's
 * AlarmSettings model and the protocol's get and set alarm-info messages. Both methods first trim
 * the device id and reject a blank one, then log a start event. They then run their work inside
 * safeCallResult around a session lease from the session manager: withConfigLease for reads and
 * withConfigWriteLeaseRetry for saves. Inside the lease the typed command result is mapped to an
 * AppResult, and an also block logs that final result as complete or failed.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.repository.BaseRepository
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.config.PpcsGetAlarmInfoRequest
import com.pelvivio.look_cam.ppcs.protocol.config.PpcsSetAlarmInfoRequest
import com.pelvivio.look_cam.ppcs.protocol.config.getAlarmInfoLogged
import com.pelvivio.look_cam.ppcs.protocol.config.setAlarmInfoLogged
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState

/**
 * PPCS-backed alarm settings repository.
 */
class PpcsAlarmSettingsRepository(
    private val logger: Logger,
    private val sessionManager: PpcsSessionManager
) : BaseRepository(), AlarmSettingsRepository {
    /**
     * Trims the id before use, so "  CAM1 " is sent and logged as "CAM1". A blank id returns
     * early, before the start log, so that case produces neither a start entry nor a failure
     * entry.
     */
    override suspend fun load(deviceId: String, password: String): AppResult<AlarmSettings> {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) {
            return AppResult.Error(
                message = UiText.Resource(R.string.live_view_error_invalid_device)
            )
        }
        logger.logConfigReadStart(logTag, "alarm.load", normalizedDeviceId)
        // The whole lease call is the body of safeCallResult, and its AppResult passes to the also
        // block below, which chooses between the complete and failed logs.
        return safeCallResult {
            sessionManager.withConfigLease(
                logger,
                logTag,
                "alarm.load",
                normalizedDeviceId,
                password,
                mapConnectFailure = ::mapConnectFailure
            ) {
                // Every non-success outcome of the read shares this one generic message.
                val readFailed = UiText.Resource(R.string.global_operation_failed)
                // The request takes no arguments. The when is exhaustive over the typed result, so
                // a new result variant must be handled here.
                when (val result = sessionManager.getAlarmInfoLogged(logger, logTag, "alarm.load.getAlarmInfo", normalizedDeviceId, PpcsGetAlarmInfoRequest())) {
                    is PpcsTypedCommandResult.Success -> {
                        val payload = result.value
                        // Booleans are logged as 0 or 1 using the private toInt extension,
                        // matching the wire form. The AlarmSettings built below keeps them as
                        // Boolean.
                        logger.d(
                            logTag,
                            "config.read.summary op=alarm.load device=$normalizedDeviceId flag=${payload.flag} time=${payload.timeEnabled.toInt()} audio=${payload.audioEnabled.toInt()} push=${payload.pushEnabled.toInt()} osd=${payload.osdEnabled.toInt()}"
                        )
                        // Each payload field is copied one-to-one, including twoTime and twoEnd,
                        // whatever the flag value.
                        AppResult.Success(
                            AlarmSettings(
                                timeEnabled = payload.timeEnabled,
                                startTime = payload.startTime,
                                endTime = payload.endTime,
                                flag = payload.flag,
                                twoTime = payload.twoTime,
                                twoEnd = payload.twoEnd,
                                audioEnabled = payload.audioEnabled,
                                pushEnabled = payload.pushEnabled,
                                osdEnabled = payload.osdEnabled,
                                intervalSeconds = payload.intervalSeconds,
                                sensitivity = payload.sensitivity
                            )
                        )
                    }

                    // Not connected, timeout and decode failure all collapse into the same error
                    // with no code. Save treats the first two differently.
                    PpcsTypedCommandResult.NotConnected,
                    PpcsTypedCommandResult.Timeout,
                    is PpcsTypedCommandResult.DecodeFailed -> AppResult.Error(message = readFailed)
                }
            }
        }.also { result ->
            when (result) {
                is AppResult.Success -> logger.logConfigReadComplete(
                    logTag,
                    "alarm.load",
                    normalizedDeviceId,
                    "flag=${result.data.flag} intervalSeconds=${result.data.intervalSeconds} sensitivity=${result.data.sensitivity}"
                )
                is AppResult.Error -> logger.logConfigReadFailed(logTag, "alarm.load", normalizedDeviceId, result)
            }
        }
    }

    /**
     * Uses the same trimming and blank-id guard as load, so an invalid id never reaches the
     * session manager.
     */
    override suspend fun save(deviceId: String, password: String, settings: AlarmSettings): AppResult<Unit> {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) {
            return AppResult.Error(
                message = UiText.Resource(R.string.live_view_error_invalid_device)
            )
        }
        logger.logConfigWriteStart(logTag, "alarm.save", normalizedDeviceId)
        // The request is built once, before the lease call, so every run of the lease block sends
        // this same object.
        return safeCallResult {
            // The second time window is only sent when flag == 1.
            val request = PpcsSetAlarmInfoRequest(
                time = settings.timeEnabled.toInt(),
                startTime = settings.startTime,
                endTime = settings.endTime,
                flag = settings.flag,
                twoTime = settings.twoTime.takeIf { settings.flag == 1 },
                twoEnd = settings.twoEnd.takeIf { settings.flag == 1 },
                audio = settings.audioEnabled.toInt(),
                pushAlarm = settings.pushEnabled.toInt(),
                osd = settings.osdEnabled.toInt(),
                intervalSeconds = settings.intervalSeconds,
                sensitivity = settings.sensitivity
            )
            // Connection failures reported by the lease are turned into user text through
            // mapConnectFailure rather than the when below.
            sessionManager.withConfigWriteLeaseRetry(
                logger = logger,
                tag = logTag,
                operation = "alarm.save",
                deviceId = normalizedDeviceId,
                password = password,
                mapConnectFailure = ::mapConnectFailure
            ) {
                val writeFailed = UiText.Resource(R.string.global_operation_failed)
                // The summary uses the same 0 and 1 encoding as the request and is handed to the
                // logged set helper for its own log output.
                val writeSummary = "time=${settings.timeEnabled.toInt()} flag=${settings.flag} audio=${settings.audioEnabled.toInt()} push=${settings.pushEnabled.toInt()} osd=${settings.osdEnabled.toInt()} intervalSeconds=${settings.intervalSeconds} sensitivity=${settings.sensitivity}"
                when (val result = sessionManager.setAlarmInfoLogged(logger, logTag, "alarm.save.setAlarmInfo", normalizedDeviceId, request, writeSummary)) {
                    is PpcsTypedCommandResult.Success -> {
                        // The device replies with a state value. Only 0 counts as success, and any
                        // other value, for example 2, is logged as a warning and returned as the
                        // generic write error.
                        if (result.value.state == 0) {
                            AppResult.Success(Unit)
                        } else {
                            logger.w(logTag, "SetAlarmInfo failed: device=$normalizedDeviceId state=${result.value.state}")
                            AppResult.Error(message = writeFailed)
                        }
                    }

                    // Only not-connected and timeout carry code 48101. A decode failure returns
                    // the same message without a code.
                    PpcsTypedCommandResult.NotConnected,
                    PpcsTypedCommandResult.Timeout -> AppResult.Error(
                        code = 48101,
                        message = writeFailed
                    )

                    is PpcsTypedCommandResult.DecodeFailed -> AppResult.Error(message = writeFailed)
                }
            }
        }.also { result ->
            when (result) {
                is AppResult.Success -> logger.logConfigWriteComplete(
                    logTag,
                    "alarm.save",
                    normalizedDeviceId,
                    "flag=${settings.flag} intervalSeconds=${settings.intervalSeconds} sensitivity=${settings.sensitivity}"
                )
                is AppResult.Error -> logger.logConfigWriteFailed(logTag, "alarm.save", normalizedDeviceId, result)
            }
        }
    }

    /**
     * Delegates to the base repository's default mapping. It is passed as a function reference to
     * both lease calls.
     */
    private fun mapConnectFailure(sessionState: PpcsSessionState): UiText {
        return defaultConfigConnectFailureMessage(sessionState)
    }

    /**
     * Maps true to 1 and false to 0. Both the save request and the log summaries use it.
     */
    private fun Boolean.toInt(): Int = if (this) 1 else 0

    private companion object {
        /**
         * This single tag labels every log line and lease call in the class.
         */
        private const val logTag = "PpcsAlarmSettingsRepo"
    }
}

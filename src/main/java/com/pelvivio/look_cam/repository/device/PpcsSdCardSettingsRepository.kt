/*
 * Reads, changes and formats a device's SD card over a PPCS session, turning each typed command
 * result into an AppResult for the caller. Each public method follows the same path: trim and
 * check the device id, log a start entry, then inside safeCallResult take a lease from
 * PpcsSessionManager and send exactly one command. The Success, DecodeFailed, NotConnected and
 * Timeout cases are then mapped to an AppResult. An also block logs completion or failure on
 * whatever safeCallResult returns. Reads use withConfigLease, while saving and formatting use
 * withConfigWriteLeaseRetry, and all three pass mapConnectFailure to turn a session state into a
 * UI message.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.repository.BaseRepository
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.storage.PpcsFormatCardRequest
import com.pelvivio.look_cam.ppcs.protocol.storage.PpcsGetDevTfParamRequest
import com.pelvivio.look_cam.ppcs.protocol.storage.PpcsSetDevTfParamRequest
import com.pelvivio.look_cam.ppcs.protocol.storage.formatCardLogged
import com.pelvivio.look_cam.ppcs.protocol.storage.getDevTfParamLogged
import com.pelvivio.look_cam.ppcs.protocol.storage.setDevTfParamLogged
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState

/**
 * PPCS SD card settings backend using the GetDevTfParam, SetDevTfParam and FormatCard commands.
 */
class PpcsSdCardSettingsRepository(
    private val logger: Logger,
    private val sessionManager: PpcsSessionManager
) : BaseRepository(), SdCardSettingsRepository {

    /**
     * Builds the card info and record settings from one GetDevTfParam reply; storage sizes are
     * filled in only when the card reports a normal state.
     */
    override suspend fun load(deviceId: String, password: String): AppResult<SdCardState> {
        // The trimmed id is used for validation, logging and every session call, so " cam1 " and
        // "cam1" address the same device.
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) {
            // Returning before the start log means a rejected id never leaves a start entry
            // without a matching complete or failed entry.
            return AppResult.Error(message = UiText.Resource(R.string.live_view_error_invalid_device))
        }

        logger.logConfigReadStart(TAG, "sd.load", normalizedDeviceId)
        // The also block below sees both the mapped command outcomes and any result that comes
        // back from the lease helper or safeCallResult itself, so every call that got past
        // validation is logged.
        return safeCallResult {
            sessionManager.withConfigLease(
                logger,
                TAG,
                "sd.load",
                normalizedDeviceId,
                password,
                mapConnectFailure = ::mapConnectFailure
            ) {
                when (
                    val result = sessionManager.getDevTfParamLogged(
                        logger,
                        TAG,
                        "sd.load.getDevTfParam",
                        normalizedDeviceId,
                        PpcsGetDevTfParamRequest()
                    )
                ) {
                    is PpcsTypedCommandResult.Success -> {
                        val value = result.value
                        // Only 0 and 1 have their own status; any other value, for example 2 or
                        // -1, is reported as Abnormal rather than failing the load.
                        val status = when (value.state) {
                            0 -> SdCardStatus.NoCard
                            1 -> SdCardStatus.Normal
                            else -> SdCardStatus.Abnormal
                        }
                        // Sizes are copied only for a Normal card; for NoCard or Abnormal the size
                        // fields keep SdCardInfo's defaults, so a stale total from an absent card
                        // is not shown.
                        val info = if (status == SdCardStatus.Normal) {
                            SdCardInfo(
                                status = status,
                                totalMb = value.totalSpaceMb,
                                freeMb = value.freeSpaceMb
                            )
                        } else {
                            SdCardInfo(status = status)
                        }
                        // Recording settings are returned for every card status, so the settings
                        // screen can show them even when no card is inserted.
                        val settings = SdRecordSettings(
                            openRes = value.openResEnabled,
                            alarmRes = value.alarmResEnabled,
                            loopRes = value.loopResEnabled,
                            audio = value.audioEnabled,
                            videoRes = value.videoRes,
                            videoCycleSeconds = value.videoCycleSeconds
                        )
                        // Absent sizes are written as -1 so the summary line keeps the same shape
                        // for every card status.
                        logger.d(
                            TAG,
                            "config.read.summary op=sd.load device=$normalizedDeviceId " +
                                "state=${value.state} totalMb=${info.totalMb ?: -1} freeMb=${info.freeMb ?: -1} " +
                                "videoRes=${settings.videoRes} videoCycle=${settings.videoCycleSeconds}"
                        )
                        AppResult.Success(SdCardState(info = info, settings = settings))
                    }

                    is PpcsTypedCommandResult.DecodeFailed -> {
                        // In load, DecodeFailed, NotConnected and Timeout all produce the same
                        // generic message with no error code, unlike save and format.
                        AppResult.Error(message = UiText.Resource(R.string.global_operation_failed))
                    }

                    PpcsTypedCommandResult.NotConnected -> {
                        AppResult.Error(message = UiText.Resource(R.string.global_operation_failed))
                    }

                    PpcsTypedCommandResult.Timeout -> {
                        AppResult.Error(message = UiText.Resource(R.string.global_operation_failed))
                    }
                }
            }
        }.also { result ->
            when (result) {
                is AppResult.Success -> logger.logConfigReadComplete(
                    TAG,
                    "sd.load",
                    normalizedDeviceId,
                    "status=${result.data.info.status} totalMb=${result.data.info.totalMb ?: -1} freeMb=${result.data.info.freeMb ?: -1}"
                )

                is AppResult.Error -> logger.logConfigReadFailed(TAG, "sd.load", normalizedDeviceId, result)
            }
        }
    }

    /**
     * Writes the record settings with SetDevTfParam and treats the reply as accepted only when its
     * preferred code is in SET_TF_PARAM_SUCCESS_CODES.
     */
    override suspend fun updateSettings(
        deviceId: String,
        password: String,
        settings: SdRecordSettings
    ): AppResult<Unit> {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) {
            return AppResult.Error(message = UiText.Resource(R.string.live_view_error_invalid_device))
        }

        logger.logConfigWriteStart(TAG, "sd.save", normalizedDeviceId)
        return safeCallResult<Unit> {
            // Booleans are sent as 1 or 0. The request is built once outside the lease block, so
            // every run of that block sends the same request.
            val request = PpcsSetDevTfParamRequest(
                openRes = if (settings.openRes) 1 else 0,
                alarmRes = if (settings.alarmRes) 1 else 0,
                loopRes = if (settings.loopRes) 1 else 0,
                audio = if (settings.audio) 1 else 0,
                videoRes = settings.videoRes,
                videoCycleSeconds = settings.videoCycleSeconds
            )
            // A compact text of the same values is passed to setDevTfParamLogged together with the
            // request, using the same 1/0 encoding, for example "openRes=1 alarmRes=0 loopRes=1
            // audio=0 videoRes=2 videoCycle=60".
            val leasePayload = buildString {
                append("openRes=").append(if (settings.openRes) 1 else 0)
                append(" alarmRes=").append(if (settings.alarmRes) 1 else 0)
                append(" loopRes=").append(if (settings.loopRes) 1 else 0)
                append(" audio=").append(if (settings.audio) 1 else 0)
                append(" videoRes=").append(settings.videoRes)
                append(" videoCycle=").append(settings.videoCycleSeconds)
            }
            sessionManager.withConfigWriteLeaseRetry(
                logger,
                TAG,
                "sd.save",
                normalizedDeviceId,
                password,
                mapConnectFailure = ::mapConnectFailure
            ) {
                when (
                    val result = sessionManager.setDevTfParamLogged(
                        logger,
                        TAG,
                        "sd.save.setDevTfParam",
                        normalizedDeviceId,
                        request,
                        leasePayload
                    )
                ) {
                    is PpcsTypedCommandResult.Success -> {
                        // Int.MIN_VALUE is the fallback handed to preferredCode. It is not in the
                        // accepted set, so that value ends on the error branch. For example, code
                        // 1 gives success and code -1 gives the generic error.
                        if (result.value.preferredCode(Int.MIN_VALUE) in SET_TF_PARAM_SUCCESS_CODES) {
                            AppResult.Success(Unit)
                        } else {
                            AppResult.Error(message = UiText.Resource(R.string.global_operation_failed))
                        }
                    }

                    is PpcsTypedCommandResult.DecodeFailed -> {
                        AppResult.Error(message = UiText.Resource(R.string.global_operation_failed))
                    }

                    PpcsTypedCommandResult.NotConnected -> {
                        // NotConnected and Timeout carry code 48101, while DecodeFailed and
                        // rejected reply codes carry none, so callers can tell these cases apart
                        // by code.
                        AppResult.Error(48101, UiText.Resource(R.string.global_operation_failed))
                    }

                    PpcsTypedCommandResult.Timeout -> {
                        AppResult.Error(48101, UiText.Resource(R.string.global_operation_failed))
                    }
                }
            }
        }.also { result ->
            when (result) {
                is AppResult.Success -> logger.logConfigWriteComplete(
                    TAG,
                    "sd.save",
                    normalizedDeviceId,
                    "openRes=${settings.openRes} alarmRes=${settings.alarmRes} loopRes=${settings.loopRes} " +
                        "audio=${settings.audio} videoRes=${settings.videoRes} videoCycle=${settings.videoCycleSeconds}"
                )

                is AppResult.Error -> logger.logConfigWriteFailed(TAG, "sd.save", normalizedDeviceId, result)
            }
        }
    }

    /**
     * Formats the card. A reply state of 0 means done, 1 means done but the device needs a reboot,
     * and any other state is reported as a format failure.
     */
    override suspend fun format(deviceId: String, password: String): AppResult<SdCardFormatOutcome> {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) {
            return AppResult.Error(message = UiText.Resource(R.string.live_view_error_invalid_device))
        }

        logger.logConfigWriteStart(TAG, "sd.format", normalizedDeviceId)
        return safeCallResult {
            // Formatting goes through the same write-lease helper as saving settings, with the
            // same connect-failure mapping.
            sessionManager.withConfigWriteLeaseRetry(
                logger,
                TAG,
                "sd.format",
                normalizedDeviceId,
                password,
                mapConnectFailure = ::mapConnectFailure
            ) {
                when (
                    val result = sessionManager.formatCardLogged(
                        logger,
                        TAG,
                        "sd.format.formatCard",
                        normalizedDeviceId,
                        PpcsFormatCardRequest()
                    )
                ) {
                    is PpcsTypedCommandResult.Success -> {
                        when (result.value.state) {
                            0 -> AppResult.Success(SdCardFormatOutcome.Success)
                            1 -> AppResult.Success(SdCardFormatOutcome.SuccessNeedsReboot)
                            else -> {
                                val state = result.value.state
                                // The raw state is logged here because the returned error holds
                                // only a fixed message, not the device's state value.
                                logger.w(TAG, "FormatCard failed: device=$normalizedDeviceId state=$state")
                                AppResult.Error(message = UiText.Resource(R.string.dev_setting_sd_format_fail))
                            }
                        }
                    }

                    is PpcsTypedCommandResult.DecodeFailed -> {
                        // Every failure path in format uses the format-specific message rather
                        // than the generic one used by load and save.
                        AppResult.Error(message = UiText.Resource(R.string.dev_setting_sd_format_fail))
                    }

                    PpcsTypedCommandResult.NotConnected -> {
                        // As in updateSettings, only NotConnected and Timeout attach code 48101.
                        AppResult.Error(48101, UiText.Resource(R.string.dev_setting_sd_format_fail))
                    }

                    PpcsTypedCommandResult.Timeout -> {
                        AppResult.Error(48101, UiText.Resource(R.string.dev_setting_sd_format_fail))
                    }
                }
            }
        }.also { result ->
            when (result) {
                is AppResult.Success -> logger.logConfigWriteComplete(
                    TAG,
                    "sd.format",
                    normalizedDeviceId,
                    "outcome=${result.data}"
                )

                is AppResult.Error -> logger.logConfigWriteFailed(TAG, "sd.format", normalizedDeviceId, result)
            }
        }
    }

    /**
     * This one mapper is handed to all three lease calls. It delegates to the base class default,
     * so connect-failure messages match other config repositories.
     */
    private fun mapConnectFailure(state: PpcsSessionState): UiText {
        return defaultConfigConnectFailureMessage(state)
    }

    private companion object {
        private const val TAG = "PpcsSdCardSettingsRepo"
        /**
         * The SetDevTfParam reply codes accepted as success are 0 and 1; any other code, including
         * the Int.MIN_VALUE fallback, is treated as a failure.
         */
        private val SET_TF_PARAM_SUCCESS_CODES = setOf(0, 1)
    }
}

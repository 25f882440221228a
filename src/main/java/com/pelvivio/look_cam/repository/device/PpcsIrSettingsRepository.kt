/*
 * Loads and saves a camera's IR settings through the device's LED info commands over a PPCS
 * session, and turns the typed command results into AppResult values that carry user-facing
 * messages. Each operation trims and checks the device id, logs a start event, then runs one
 * device command inside a lease from the session manager. The lease is also given
 * mapConnectFailure, so it can turn a session state into a message. Reads use a plain config lease
 * and writes use the retrying write lease; both wrap the work in safeCallResult and then log
 * completion or failure from the final result via also.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.repository.BaseRepository
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.config.PpcsGetLedInfoRequest
import com.pelvivio.look_cam.ppcs.protocol.config.PpcsSetLedInfoRequest
import com.pelvivio.look_cam.ppcs.protocol.config.getLedInfoLogged
import com.pelvivio.look_cam.ppcs.protocol.config.setLedInfoLogged
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState

/**
 * Holds no state beyond the injected logger and session manager; the session's lifetime is left to
 * the manager's lease calls.
 */
class PpcsIrSettingsRepository(
    private val logger: Logger,
    private val sessionManager: PpcsSessionManager
) : BaseRepository(), IrSettingsRepository {

    /**
     * A blank id returns the invalid-device error at once, without logging or touching the
     * session; for example "  " trims to "" and is rejected.
     */
    override suspend fun load(deviceId: String, password: String): AppResult<IrSettings> {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) {
            return AppResult.Error(message = UiText.Resource(R.string.live_view_error_invalid_device))
        }
        logger.logConfigReadStart(TAG, "ir.load", normalizedDeviceId)

        return safeCallResult {
            // The command runs only inside this lease, and the lambda's AppResult becomes the
            // lease's result.
            sessionManager.withConfigLease(
                logger = logger,
                tag = TAG,
                operation = "ir.load",
                deviceId = normalizedDeviceId,
                password = password,
                mapConnectFailure = ::mapConnectFailure
            ) {
                val payloadResult = sessionManager.getLedInfoLogged(
                    logger = logger,
                    tag = TAG,
                    operation = "ir.load.getLedInfo",
                    deviceId = normalizedDeviceId,
                    request = PpcsGetLedInfoRequest()
                )

                // All three failure kinds map to the same generic message here, and none attaches
                // a numeric code, unlike the write path.
                when (payloadResult) {
                    is PpcsTypedCommandResult.Success -> {
                        val payload = payloadResult.value
                        logger.d(
                            TAG,
                            "config.read.summary op=ir.load device=$normalizedDeviceId control=${payload.control} flag=${payload.flag}"
                        )
                        // Copies all six payload fields into IrSettings one for one, with no
                        // conversion or range checks.
                        AppResult.Success(
                            IrSettings(
                                control = payload.control,
                                startTime = payload.startTime,
                                endTime = payload.endTime,
                                flag = payload.flag,
                                twoTime = payload.twoTime,
                                twoEnd = payload.twoEnd
                            )
                        )
                    }

                    PpcsTypedCommandResult.NotConnected,
                    PpcsTypedCommandResult.Timeout -> AppResult.Error(
                        message = UiText.Resource(R.string.global_operation_failed)
                    )

                    is PpcsTypedCommandResult.DecodeFailed -> AppResult.Error(
                        message = UiText.Resource(R.string.global_operation_failed)
                    )
                }
            }
        }.also { loadResult ->
            when (loadResult) {
                is AppResult.Success -> logger.logConfigReadComplete(
                    tag = TAG,
                    operation = "ir.load",
                    deviceId = normalizedDeviceId,
                    detail = "control=${loadResult.data.control} flag=${loadResult.data.flag}"
                )

                is AppResult.Error -> logger.logConfigReadFailed(
                    tag = TAG,
                    operation = "ir.load",
                    deviceId = normalizedDeviceId,
                    error = loadResult
                )
            }
        }
    }

    /**
     * Uses the same device id check as load, so a blank id returns before any request is built or
     * any write is logged.
     */
    override suspend fun save(deviceId: String, password: String, settings: IrSettings): AppResult<Unit> {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) {
            return AppResult.Error(message = UiText.Resource(R.string.live_view_error_invalid_device))
        }
        logger.logConfigWriteStart(TAG, "ir.save", normalizedDeviceId)

        // The request is built once, outside the lease, so every run of the lease block sends the
        // same values; for example flag 0 sends null for twoTime and twoEnd, while flag 1 sends
        // the stored values.
        return safeCallResult {
            // The second time window is only sent when flag == 1.
            val request = PpcsSetLedInfoRequest(
                control = settings.control,
                startTime = settings.startTime,
                endTime = settings.endTime,
                flag = settings.flag,
                twoTime = settings.twoTime.takeIf { settings.flag == 1 },
                twoEnd = settings.twoEnd.takeIf { settings.flag == 1 }
            )

            sessionManager.withConfigWriteLeaseRetry(
                logger = logger,
                tag = TAG,
                operation = "ir.save",
                deviceId = normalizedDeviceId,
                password = password,
                mapConnectFailure = ::mapConnectFailure
            ) {
                // The logged summary names only control and flag, not the time windows.
                val writeResult = sessionManager.setLedInfoLogged(
                    logger = logger,
                    tag = TAG,
                    operation = "ir.save.setLedInfo",
                    deviceId = normalizedDeviceId,
                    request = request,
                    requestSummary = "control=${settings.control} flag=${settings.flag}"
                )

                when (writeResult) {
                    is PpcsTypedCommandResult.Success -> {
                        // The preferred code is read before the success check and is used only in
                        // the warning below.
                        val state = writeResult.value.preferredCode()
                        // A reply that decodes can still report a rejection, so a transport-level
                        // Success becomes an error when the payload's own check fails.
                        if (writeResult.value.isSuccess()) {
                            AppResult.Success(Unit)
                        } else {
                            logger.w(TAG, "SetLedInfo failed: device=$normalizedDeviceId state=$state")
                            AppResult.Error(message = UiText.Resource(R.string.global_operation_failed))
                        }
                    }

                    // Only these two transport cases attach code 48101, which separates them in
                    // the returned error from the rejection and decode cases, where no code is
                    // set.
                    PpcsTypedCommandResult.NotConnected,
                    PpcsTypedCommandResult.Timeout -> AppResult.Error(
                        code = 48101,
                        message = UiText.Resource(R.string.global_operation_failed)
                    )

                    is PpcsTypedCommandResult.DecodeFailed -> AppResult.Error(
                        message = UiText.Resource(R.string.global_operation_failed)
                    )
                }
            }
        }.also { saveResult ->
            when (saveResult) {
                is AppResult.Success -> logger.logConfigWriteComplete(
                    tag = TAG,
                    operation = "ir.save",
                    deviceId = normalizedDeviceId,
                    detail = "control=${settings.control} flag=${settings.flag}"
                )

                is AppResult.Error -> logger.logConfigWriteFailed(
                    tag = TAG,
                    operation = "ir.save",
                    deviceId = normalizedDeviceId,
                    error = saveResult
                )
            }
        }
    }

    /**
     * Delegates to the base repository's default mapping, so both load and save report connect
     * failures the same way.
     */
    private fun mapConnectFailure(state: PpcsSessionState): UiText {
        return defaultConfigConnectFailureMessage(state)
    }

    companion object {
        /**
         * Shared tag for every log call in both operations.
         */
        private const val TAG = "PpcsIrSettingsRepo"
    }
}

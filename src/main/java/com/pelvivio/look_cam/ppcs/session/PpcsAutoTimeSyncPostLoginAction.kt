/*
 * Runs after a device login succeeds and sends the phone's current time and time zone to the
 * device through appointDev. Checks run in this order: blank id, the support policy, the in-flight
 * guard in PpcsAutoTimeSyncSession, then a firmware decision. That decision comes from a
 * per-device cache, or from getDevInfo plus the eligibility policy. Only a Legacy decision stops
 * the sync, while Unknown logs a warning and continues. The slot taken by beginAttempt is released
 * in a finally block, so each begun attempt ends with finishAttempt.
 */
package com.pelvivio.look_cam.ppcs.session

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.time.TimeUtil
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.getDevInfo
import com.pelvivio.look_cam.ppcs.protocol.maintenance.PpcsAppointDevRequest
import com.pelvivio.look_cam.ppcs.protocol.session.appointDev
import kotlinx.coroutines.delay

/**
 * Every collaborator has a default, so a caller can pass only a logger. The session and cache
 * instances belong to this action, so the in-flight guard and the firmware cache cover only
 * attempts made through the same instance.
 */
internal class PpcsAutoTimeSyncPostLoginAction(
    private val logger: Logger,
    private val syncTimeSupportPolicy: PpcsDeviceSyncTimeSupportPolicy = LegacyPpcsDeviceSyncTimeSupportPolicy(),
    private val autoTimeSyncSession: PpcsAutoTimeSyncSession = PpcsAutoTimeSyncSession(),
    private val firmwareTimeSyncEligibilityPolicy: PpcsFirmwareTimeSyncEligibilityPolicy =
        LegacyPpcsFirmwareTimeSyncEligibilityPolicy(),
    private val firmwareDecisionCache: PpcsAutoTimeSyncFirmwareDecisionCache = PpcsAutoTimeSyncFirmwareDecisionCache()
) : PpcsSessionPostLoginAction {
    override suspend fun onLoginDevSuccess(context: PpcsSessionPostLoginContext) {
        val deviceId = context.virtualDeviceId.trim()
        // The trimmed id is the key for every later step, so " cam1 " and "cam1" share one
        // in-flight slot and one cache entry. A blank id ends the action without logging.
        if (deviceId.isBlank()) return
        if (!syncTimeSupportPolicy.supports(deviceId)) {
            logger.d(
                TAG,
                "autoTimeSync.skip.unsupported device=$deviceId purpose=${context.purpose ?: "Connect"}"
            )
            return
        }
        // beginAttempt returns false while another attempt holds this device, so concurrent logins
        // to one device send at most one sync. The support check comes first, so unsupported
        // devices never take a slot.
        if (!autoTimeSyncSession.beginAttempt(deviceId)) {
            logger.d(
                TAG,
                "autoTimeSync.skip.inFlight device=$deviceId purpose=${context.purpose ?: "Connect"}"
            )
            return
        }
        // Every return below, including the Legacy skip, runs the finally block. So does any
        // exception or cancellation thrown by the suspend calls.
        try {
            val firmwareDecision = resolveFirmwareDecision(context, deviceId)
            when (firmwareDecision.eligibility) {
                PpcsFirmwareTimeSyncEligibility.Legacy -> {
                    logger.d(
                        TAG,
                        "autoTimeSync.skip.legacyFirmware device=$deviceId year=${firmwareDecision.firmwareYear} " +
                            "purpose=${context.purpose ?: "Connect"}"
                    )
                    return
                }
                PpcsFirmwareTimeSyncEligibility.Unknown -> {
                    logger.w(
                        TAG,
                        "autoTimeSync.firmwareUnknown.proceed device=$deviceId " +
                            "purpose=${context.purpose ?: "Connect"}"
                    )
                }
                PpcsFirmwareTimeSyncEligibility.Supported -> Unit
            }
            val request = buildSyncTimeRequest(context.password)
            val zone = TimeUtil.currentTimezoneOffsetHours()
            logger.i(
                TAG,
                "autoTimeSync.start device=$deviceId session=${context.sessionId} " +
                    "purpose=${context.purpose ?: "Connect"} openedNew=${context.openedNew}"
            )
            // The when covers Success, NotConnected and Timeout. Only Success can lead to the
            // settle delay; failures are logged and not retried.
            when (val result = context.appointDev(request, zone)) {
                is PpcsCommandResult.Success -> {
                    if (context.purpose.shouldWaitForSettle()) {
                        // For the purposes where shouldWaitForSettle is true, this keeps the
                        // session open for 500 ms after success. The success log is written after
                        // the wait.
                        delay(CONFIG_FIRE_AND_FORGET_SETTLE_MS)
                    }
                    logger.i(
                        TAG,
                        "autoTimeSync.success device=$deviceId session=${context.sessionId} " +
                            "purpose=${context.purpose ?: "Connect"} zone=$zone"
                    )
                }
                PpcsCommandResult.NotConnected,
                PpcsCommandResult.Timeout -> {
                    logger.w(
                        TAG,
                        "autoTimeSync.failed.${if (result == PpcsCommandResult.NotConnected) "notConnected" else "timeout"} " +
                            "device=$deviceId session=${context.sessionId} " +
                            "purpose=${context.purpose ?: "Connect"}"
                    )
                }
            }
        } finally {
            autoTimeSyncSession.finishAttempt(deviceId)
        }
    }

    private suspend fun resolveFirmwareDecision(
        context: PpcsSessionPostLoginContext,
        deviceId: String
    ): PpcsFirmwareTimeSyncDecision {
        // A cached decision skips getDevInfo entirely, so a device that resolved once keeps that
        // result, Legacy included, for as long as this cache holds it.
        firmwareDecisionCache.get(deviceId)?.let { return it }
        return when (val result = context.getDevInfo()) {
            is PpcsTypedCommandResult.Success ->
                firmwareTimeSyncEligibilityPolicy.resolve(firmwareVersion = result.value.firmwareVersion).also {
                    // Only a decision built from a decoded firmware version is cached. The
                    // fallback branches below are not cached, so the next login queries getDevInfo
                    // again.
                    firmwareDecisionCache.put(deviceId, it)
                }
            PpcsTypedCommandResult.Timeout -> {
                logger.w(
                    TAG,
                    "autoTimeSync.firmwareUnavailable.proceed device=$deviceId reason=timeout"
                )
                // When the firmware version can't be read, the sync goes ahead as Supported
                // instead of being skipped. The two branches below do the same.
                PpcsFirmwareTimeSyncDecision(PpcsFirmwareTimeSyncEligibility.Supported)
            }
            PpcsTypedCommandResult.NotConnected -> {
                logger.w(
                    TAG,
                    "autoTimeSync.firmwareUnavailable.proceed device=$deviceId reason=notConnected"
                )
                PpcsFirmwareTimeSyncDecision(PpcsFirmwareTimeSyncEligibility.Supported)
            }
            is PpcsTypedCommandResult.DecodeFailed -> {
                logger.w(
                    TAG,
                    "autoTimeSync.firmwareUnavailable.proceed device=$deviceId reason=decodeFailed"
                )
                PpcsFirmwareTimeSyncDecision(PpcsFirmwareTimeSyncEligibility.Supported)
            }
        }
    }

    private fun buildSyncTimeRequest(password: String): PpcsAppointDevRequest {
        // timeSeconds adds the zone offset to Unix epoch seconds. With an offset of 7200 (UTC+2)
        // and an epoch of 1,700,000,000, the device receives 1,700,007,200.
        val deviceUtcSeconds = TimeUtil.currentTimezoneOffsetSeconds()
        val timeZoneOffsetHours = TimeUtil.currentTimezoneOffsetHours()
        val localSeconds = System.currentTimeMillis() / 1000
        return PpcsAppointDevRequest(
            state = 3,
            password = password,
            timezoneHours = timeZoneOffsetHours,
            timezoneSeconds = deviceUtcSeconds,
            timeSeconds = localSeconds + deviceUtcSeconds
        )
    }

    private companion object {
        private const val TAG = "PpcsAutoTimeSync"
        private const val CONFIG_FIRE_AND_FORGET_SETTLE_MS = 500L
    }
}

// Short-lived sessions (and unknown purpose) wait briefly so the device can apply the time before the session ends.
private fun PpcsSessionPurpose?.shouldWaitForSettle(): Boolean {
    return when (this) {
        null,
        PpcsSessionPurpose.StatusCheck,
        PpcsSessionPurpose.AccessCheck,
        PpcsSessionPurpose.Config -> true
        PpcsSessionPurpose.Preview,
        PpcsSessionPurpose.Playback,
        PpcsSessionPurpose.DeviceFile -> false
    }
}

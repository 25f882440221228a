/*
 * Fetches one page of a device's TF-card video list over a PPCS session, trying at most twice. The
 * first attempt allows a warm session to be reused. If it reports that a fresh retry is
 * worthwhile, the idle session is disconnected and a second attempt runs with reuse disabled. Each
 * attempt opens a lease through DeviceFileSessionOpener, sends a PpcsGetTfVideoListRequest through
 * getTfVideoListLogged, and closes the lease afterwards.
 */
package com.pelvivio.look_cam.ppcs.media.devfile

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.protocol.storage.PpcsGetTfVideoListRequest
import com.pelvivio.look_cam.ppcs.session.PpcsIdleSessionController
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager

class PpcsTfVideoListRemoteDataSource(
    private val logger: Logger,
    private val sessionManager: PpcsSessionManager
) : TfVideoListRemoteDataSource {
    private val sessionBootstrap = DeviceFileSessionOpener(sessionManager)

    override suspend fun getTfVideoList(
        virtualDeviceId: String,
        password: String,
        page: Int,
        count: Int
    ): DeviceFileOpResult<TfVideoListPageEntity> {
        val deviceId = virtualDeviceId.trim()
        if (deviceId.isBlank()) {
            return DeviceFileOpResult.Failure(DeviceFileFailureReason.InvalidDevice)
        }
        // Paging input is clamped before use: page 0 becomes 1, and count 500 becomes 100 (count 0
        // becomes 1).
        val safePage = page.coerceAtLeast(1)
        val safeCount = count.coerceIn(1, 100)
        val warmAttempt = requestTfVideoList(
            deviceId = deviceId,
            password = password,
            page = safePage,
            count = safeCount,
            allowWarmSessionReuse = true
        )
        if (!warmAttempt.shouldRetryFresh) return warmAttempt.result

        // The fresh retry needs the manager to implement PpcsIdleSessionController and to report a
        // successful disconnect. If the cast yields null or disconnectIfIdle returns false, the
        // warm result is returned unchanged.
        val disconnected = (sessionManager as? PpcsIdleSessionController)?.disconnectIfIdle(deviceId) == true
        if (!disconnected) {
            logger.w(TAG, "PPCS TF list fresh retry skipped: device=$deviceId reason=sessionBusy")
            return warmAttempt.result
        }
        logger.i(TAG, "PPCS TF list fresh retry start: device=$deviceId page=$safePage count=$safeCount")
        // Reuse is disabled here, so warmReused is false and shouldRetryFresh is not requested
        // again; this result is final.
        return requestTfVideoList(
            deviceId = deviceId,
            password = password,
            page = safePage,
            count = safeCount,
            allowWarmSessionReuse = false
        ).result
    }

    private suspend fun requestTfVideoList(
        deviceId: String,
        password: String,
        page: Int,
        count: Int,
        allowWarmSessionReuse: Boolean
    ): TfVideoListAttemptResult {
        // A failure to open the session is mapped to a DeviceFileFailureReason and is never
        // retried fresh.
        return when (val bootstrap = sessionBootstrap.connect(deviceId, password, allowWarmSessionReuse)) {
            is DeviceFileSessionOpenResult.Failure -> TfVideoListAttemptResult(
                result = DeviceFileOpResult.Failure(bootstrap.reason.toDeviceFileFailureReason()),
                shouldRetryFresh = false
            )
            is DeviceFileSessionOpenResult.Success -> {
                val lease = bootstrap.lease
                try {
                    // A fresh retry is requested only when a reused session fails and reuse was
                    // allowed. A failure on a newly opened session is returned without a retry.
                    val warmReused = lease.reused && allowWarmSessionReuse
                    val protocolRequest = PpcsGetTfVideoListRequest(page = page, count = count)
                    sessionManager.getTfVideoListLogged(
                        logger = logger,
                        tag = TAG,
                        deviceId = deviceId,
                        request = protocolRequest,
                        detail = "reused=${lease.reused}",
                        shouldRetryFreshOnFailure = warmReused
                    ).toAttemptResult()
                } finally {
                    // Failures while releasing the lease are ignored.
                    runCatching { lease.close() }
                }
            }
        }
    }

    private companion object {
        const val TAG = "PpcsTfVideoListDS"
    }
}

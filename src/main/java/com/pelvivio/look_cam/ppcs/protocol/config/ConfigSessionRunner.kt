/*
 * Runs config work inside a leased PPCS session. runConfigSession trims the device id and acquires
 * a Config-purpose session. It returns ConnectFailed early when acquiring fails, otherwise it runs
 * the block, may retain a newly opened session as warm, and then closes the lease.
 * runConfigWriteSession calls it once and repeats the call once, with warm reuse disabled, when
 * shouldRetry flags a non-null successful value.
 */
package com.pelvivio.look_cam.ppcs.protocol.config

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.protocol.toLogLabel
import com.pelvivio.look_cam.ppcs.session.PpcsSessionAcquireResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionConnectRequest
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.ppcs.session.PpcsSessionPurpose
import com.pelvivio.look_cam.ppcs.session.PpcsWarmSessionController

/**
 * Runs a config-domain operation through the shared PPCS session manager.
 *
 * This helper centralizes the connect/reuse/warm-retain/close lifecycle and its logging.
 */
suspend fun <T> PpcsSessionManager.runConfigSession(
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    password: String,
    lanSearch: Byte = 126,
    allowWarmSessionReuse: Boolean = true,
    block: suspend () -> T,
): PpcsConfigSessionResult<T> {
    val device = deviceId.trim()
    // The prior state is read only for the acquire log line.
    val before = state(device).value
    logger.d(tag, "config.session.acquire op=$operation device=$device state=${before.toLogLabel()}")
    val result =
        when (
            val acquired =
                acquireSession(
                    PpcsSessionConnectRequest(
                        device,
                        password,
                        lanSearch,
                        allowWarmSessionReuse,
                    ),
                    PpcsSessionPurpose.Config,
                )
        ) {
            is PpcsSessionAcquireResult.Success -> acquired.lease
            is PpcsSessionAcquireResult.Failure -> {
                logger.w(tag, "config.session.connect.failed op=$operation device=$device state=${acquired.state.toLogLabel()}")
                // Returns before the block runs, so there is no lease to close on this path.
                return PpcsConfigSessionResult.ConnectFailed(acquired.state)
            }
        }
    logger.d(
        tag,
        if (result.openedNew) {
            "config.session.connected op=$operation device=$device session=${result.sessionId}"
        } else {
            "config.session.reuse op=$operation device=$device session=${result.sessionId}"
        },
    )
    // The block's failure is captured instead of thrown, so the warm decision and the close below
    // still happen before the error surfaces.
    val value = runCatching { block() }
    // A freshly opened session is kept warm only when the block succeeded and the manager supports it.
    val warm =
        result.openedNew &&
            value.isSuccess &&
            this is PpcsWarmSessionController &&
            warmSessionsEnabled()
    // Is true only when warming was chosen and retainWarmSession did not throw; a failed retain is
    // logged and counts as not retained.
    val retained =
        warm &&
            runCatching {
                (this as PpcsWarmSessionController).retainWarmSession(device)
                logger.d(tag, "config.session.warm op=$operation device=$device session=${result.sessionId}")
            }.onFailure {
                logger.w(tag, "config.session.warm.failed op=$operation device=$device session=${result.sessionId}", it)
            }.isSuccess
    // This only logs; the lease is released by the close below on every path, whether the session
    // was new or reused.
    if (result.openedNew && !retained) {
        logger.d(tag, "config.session.disconnect op=$operation device=$device session=${result.sessionId}")
    }
    // Close errors are swallowed so they cannot replace the block's own result or exception.
    runCatching { result.close() }
    // getOrThrow rethrows the block's exception after cleanup, so a failing block yields an
    // exception, not a result value.
    return PpcsConfigSessionResult.Success(value.getOrThrow())
}

/**
 * Runs a config write; when [shouldRetry] flags the result, retries once on a fresh session.
 */
suspend fun <T> PpcsSessionManager.runConfigWriteSession(
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    password: String,
    lanSearch: Byte = 126,
    shouldRetry: (T) -> Boolean,
    block: suspend () -> T,
): PpcsConfigSessionResult<T> {
    val device = deviceId.trim()
    val result =
        runConfigSession(logger, tag, operation, device, password, lanSearch, true, block)
    // A first-attempt ConnectFailed is returned as is, with no retry.
    val success = result as? PpcsConfigSessionResult.Success<T> ?: return result
    val value = success.value
    // A null value is never passed to shouldRetry. For example, a value for which shouldRetry
    // returns true leads to one more attempt.
    if (value == null || !shouldRetry(value)) return result
    logger.w(tag, "config.write.retry.start op=$operation device=$device reason=transportFailure")
    // The retry's result replaces the first one, and its operation label gets the reconnectRetry
    // suffix.
    return when (
        val retry =
            runConfigSession(
                logger = logger,
                tag = tag,
                operation = "$operation.reconnectRetry",
                deviceId = device,
                password = password,
                lanSearch = lanSearch,
                allowWarmSessionReuse = false,
                block = block,
            )
    ) {
        is PpcsConfigSessionResult.ConnectFailed -> {
            logger.w(tag, "config.write.retry.reconnectFailed op=$operation device=$device")
            // Marks the connect failure as coming from the fresh retry rather than from the first
            // acquire.
            retry.copy(phase = PpcsConfigSessionConnectPhase.FreshRetryAcquire)
        }
        else -> retry
    }
}

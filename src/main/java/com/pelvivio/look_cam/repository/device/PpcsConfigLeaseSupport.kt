/*
 * Runs a block inside a device config session and turns the session result into an AppResult via
 * toAppResult, with mapConnectFailure supplying the UiText for a failed connect state. Reads go
 * through runConfigSession, which may reuse a warm session unless allowWarmSessionReuse is false.
 * Writes go through runConfigWriteSession, which retries the block whenever its result counts as a
 * config-write transport failure. After these calls, disconnectConfigSessionIfIdle can release the
 * session.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.protocol.config.runConfigSession
import com.pelvivio.look_cam.ppcs.protocol.config.runConfigWriteSession
import com.pelvivio.look_cam.ppcs.session.PpcsIdleSessionController
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState

/**
 * 配置读：在配置会话内执行 [block]，并将会话结果转换为 [AppResult]。
 */
internal suspend fun <T> PpcsSessionManager.withConfigLease(
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    password: String,
    lanSearch: Byte = 0x7E,
    mapConnectFailure: (PpcsSessionState) -> UiText,
    allowWarmSessionReuse: Boolean = true,
    connectFailureCode: Int? = null,
    block: suspend () -> AppResult<T>,
): AppResult<T> =
    runConfigSession(
        logger = logger,
        tag = tag,
        operation = operation,
        deviceId = deviceId,
        password = password,
        lanSearch = lanSearch,
        allowWarmSessionReuse = allowWarmSessionReuse,
        block = block,
    ).toAppResult(mapConnectFailure)

/** 配置写：遇到传输失败时由会话执行器重试 [block]，并将会话结果转换为 [AppResult]。 */
internal suspend fun <T> PpcsSessionManager.withConfigWriteLeaseRetry(
    logger: Logger,
    tag: String,
    operation: String,
    deviceId: String,
    password: String,
    lanSearch: Byte = 0x7E,
    mapConnectFailure: (PpcsSessionState) -> UiText,
    block: suspend () -> AppResult<T>,
): AppResult<T> =
    runConfigWriteSession(
        logger = logger,
        tag = tag,
        operation = operation,
        deviceId = deviceId,
        password = password,
        lanSearch = lanSearch,
        shouldRetry = { result -> result.isConfigWriteTransportFailure() },
        block = block,
    ).toAppResult(mapConnectFailure)

/** 支持空闲判断时仅在会话空闲时断开；否则直接断开并返回 true。 */
suspend fun PpcsSessionManager.disconnectConfigSessionIfIdle(deviceId: String): Boolean {
    // A manager that can check idleness decides for itself, and its Boolean is returned unchanged.
    if (this is PpcsIdleSessionController) return disconnectIfIdle(deviceId)
    // Without an idle check the session is dropped unconditionally, and true reports that a
    // disconnect was issued.
    disconnect(deviceId)
    return true
}

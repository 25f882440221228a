package com.pelvivio.look_cam.ppcs

import com.pelvivio.look_cam.ppcs.session.PpcsSessionPurpose

/**
 * A suspending contract for checking access to a device by virtual id and password. Callers can
 * allow reuse of a warm session and tag the purpose. checkAccessDetail has a default body built on
 * checkAccess, so an implementation only has to provide checkAccess.
 */
interface PpcsAccessChecker {
    suspend fun checkAccess(
        virtualDeviceId: String,
        password: String,
        allowWarmSessionReuse: Boolean = true,
        purpose: PpcsSessionPurpose = PpcsSessionPurpose.AccessCheck,
    ): PpcsAccessResult

    /**
     * 进阶入口：返回带 loginResponse / deviceInfo 的详细结果。
     * 旧实现未重写此方法时，自动退化为"走 checkAccess 填充基础字段"。
     */
    suspend fun checkAccessDetail(
        virtualDeviceId: String,
        password: String,
        allowWarmSessionReuse: Boolean = true,
        purpose: PpcsSessionPurpose = PpcsSessionPurpose.AccessCheck,
        loadDeviceInfo: Boolean = false,
    ): PpcsAccessDetailResult {
        // The default body never reads loadDeviceInfo, so deviceInfo stays null unless an
        // implementation overrides this method.
        val base = checkAccess(virtualDeviceId, password, allowWarmSessionReuse, purpose)
        return PpcsAccessDetailResult(
            state = base.state,
            errorCode = base.errorCode,
            loginResponse = base.loginResponse,
            deviceInfo = null,
            openedNewSession = base.openedNewSession,
            loginDevExecuted = base.loginDevExecuted,
        )
    }
}

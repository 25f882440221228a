package com.pelvivio.look_cam.ppcs

import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevInfoResponse
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsLoginDevResponse

/**
 * 对旧版 [PpcsAccessResult] 的扩展：在保留原字段的基础上，接入 GetDevInfo
 * 返回的设备信息。
 * 旧接口 checkAccess 不受影响。
 */
data class PpcsAccessDetailResult(
    val state: PpcsAccessState,
    val errorCode: Int? = null,
    val loginResponse: PpcsLoginDevResponse? = null,
    val deviceInfo: PpcsGetDevInfoResponse? = null,
    val openedNewSession: Boolean = false,
    val loginDevExecuted: Boolean = openedNewSession,
)

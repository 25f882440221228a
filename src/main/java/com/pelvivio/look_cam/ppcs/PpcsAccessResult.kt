package com.pelvivio.look_cam.ppcs

import com.pelvivio.look_cam.ppcs.protocol.session.PpcsLoginDevResponse

/**
 * PPCS 接入/检测操作结果（统一返回值模型）。
 */
data class PpcsAccessResult(
    val state: PpcsAccessState,
    val errorCode: Int? = null,
    val loginResponse: PpcsLoginDevResponse? = null,
    /** 本次调用是否打开了新会话。 */
    val openedNewSession: Boolean = false,
    /**
     * 本次调用中是否执行过 loginDev；默认与 `openedNewSession` 相同。
     */
    val loginDevExecuted: Boolean = openedNewSession,
)

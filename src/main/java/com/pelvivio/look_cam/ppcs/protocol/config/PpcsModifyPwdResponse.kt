package com.pelvivio.look_cam.ppcs.protocol.config

/**
 * 修改密码（ModifyPwd）的返回结果。
 */
data class PpcsModifyPwdResponse(
    val result: Int,
)

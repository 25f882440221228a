package com.pelvivio.look_cam.ui.refresh

/** 带版本号的刷新入队值。token 相同表示同一次提交。 */
data class ScheduledRefresh<Request>(
    val value: Request,
    val token: Long,
)

package com.pelvivio.look_cam.ppcs.session

import com.pelvivio.look_cam.ppcs.protocol.session.PpcsLoginDevResponse

/**
 * 按当前功能申请到的会话租约。
 *
 * [reused] 只代表底层会话是否复用；LOGIN_DEV 是否重新发送由 [loginDevExecuted] 表示。
 */
interface PpcsSessionLease {
    val virtualDeviceId: String
    val sessionId: Int
    val purpose: PpcsSessionPurpose
    val workMode: PpcsWorkMode
    val loginResponse: PpcsLoginDevResponse
    val openedNew: Boolean
    val loginDevExecuted: Boolean get() = openedNew
    /**
     * reused is always the inverse of openedNew. loginDevExecuted only defaults to openedNew, and
     * an implementation may override it.
     */
    val reused: Boolean get() = !openedNew

    /**
     * 释放租约。
     */
    suspend fun close()

    /** Holds [acquire] (PpcsSessionLeaseAcquire.kt), which takes its session manager from ServiceLocator. */
    companion object
}

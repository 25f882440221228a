/*
 * Defines a launch-blocking check whose only shown implementation, None, always answers false; the
 * whole interface is marked deprecated.
 */
package com.pelvivio.look_cam.repository.device

@Deprecated("启动级 Warning 弹窗已取消；该接口仅保留历史兼容占位，不再接入业务流程。")
interface AppLaunchRestrictionPolicy {
    fun shouldBlockAppLaunch(): Boolean

    data object None : AppLaunchRestrictionPolicy {
        override fun shouldBlockAppLaunch(): Boolean = false

        override fun toString(): String = "None"
    }
}

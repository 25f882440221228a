/*
 * Declares one suspend callback, which receives the login details and a device-bound command
 * sender.
 */
package com.pelvivio.look_cam.ppcs.session

/**
 * `LoginDev` 成功后调用的钩子；通过 [PpcsSessionPostLoginContext] 可向设备发送命令。
 */
interface PpcsSessionPostLoginAction {
    suspend fun onLoginDevSuccess(context: PpcsSessionPostLoginContext)
}

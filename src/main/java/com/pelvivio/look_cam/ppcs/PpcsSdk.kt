/*
 * Deprecated combined interface that adds a device access check to the bootstrap abilities
 * inherited from PpcsBootstrapSdk.
 */
package com.pelvivio.look_cam.ppcs

/**
 * PPCS SDK 完整能力抽象（访问检测 + 引导）。
 *
 * 新代码请分别依赖 [PpcsAccessChecker] 与 [PpcsBootstrapSdk]。
 */
@Deprecated(
    message = "Production code should depend on PpcsBootstrapSdk + PpcsAccessChecker",
)
interface PpcsSdk : PpcsBootstrapSdk {

    /**
     * 设备访问检测。
     */
    @Deprecated(
        message = "Use PpcsAccessChecker or PpcsSessionManager for new access checks",
    )
    /**
     * The check can throw InterruptedException, so callers must handle or pass on thread
     * interruption.
     */
    @Throws(InterruptedException::class)
    fun checkAccess(
        virtualDeviceId: String,
        password: String,
    ): PpcsAccessResult
}

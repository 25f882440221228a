/*
 * Cleans up the WiFi configuration screen when its disposable effect ends. It cancels provisioning
 * in the view model, dismisses whatever dialogs the three handle states hold along with both wait
 * dialogs, and then releases the single-flight lock so that a later dialog action can acquire it.
 */
package com.pelvivio.look_cam.ui.device.add

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.dialog.AppDialogHandle
import com.pelvivio.look_cam.ui.dialog.AppWaitDialogController

/**
 * WiFi 配置页 `DisposableEffect.onDispose` 清理：取消配网、关闭各对话框与等待框、释放单飞锁。
 */
internal class WifiConfigDisposeEffect(
    private val vm: WifiConfigViewModel,
    private val waitDialog: AppWaitDialogController,
    private val provisioningWaitController: AppWaitDialogController,
    private val wifiDialogAction: SingleFlightAction,
    private val activeDialogHandle: MutableState<AppDialogHandle?>,
    private val reconnectTimeoutDialogHandle: MutableState<AppDialogHandle?>,
    private val provisioningExitDialogHandle: MutableState<AppDialogHandle?>,
) : DisposableEffectResult {
    override fun dispose() {
        vm.cancelProvisioning()
        // Each handle holds null while no dialog is open, and the safe call then skips it.
        activeDialogHandle.value?.dismiss()
        reconnectTimeoutDialogHandle.value?.dismiss()
        provisioningExitDialogHandle.value?.dismiss()
        waitDialog.dismiss()
        provisioningWaitController.dismiss()
        wifiDialogAction.release()
    }
}

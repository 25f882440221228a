package com.pelvivio.look_cam.ui.videos

import android.content.Context
import android.content.res.Resources
import com.pelvivio.look_cam.ui.cloud.storage.CloudStorageViewModel
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelectionStore
import kotlinx.coroutines.CoroutineScope

/**
 * 云存储设备筛选对话框触发类。
 *
 * **线程与契约**：[run] 是 `suspend fun`，必须在协程上下文调用；对话框展示
 * 委托给 [showCloudDeviceFilterDialog]。
 *
 * @property scope 协程作用域。
 * @property cloudFilterDialogAction 单飞 [SingleFlightAction]。
 * @property context Compose [Context]。
 * @property resources [Resources] 引用。
 * @property cloudVm cloud VM 引用。
 * @property sharedDeviceSelectionStore 共享选择 store。
 */
internal class CloudDeviceFilterDialogRunner(
    private val scope: CoroutineScope,
    private val cloudFilterDialogAction: SingleFlightAction,
    private val context: Context,
    private val resources: Resources,
    private val cloudVm: CloudStorageViewModel,
    private val sharedDeviceSelectionStore: SharedDeviceSelectionStore,
) {
    /**
     * Every argument is forwarded unchanged, with context passed as hostContext. The
     * SingleFlightAction is supplied by the caller rather than created here, so all runs of this
     * runner share the same instance.
     */
    suspend fun run() {
        showCloudDeviceFilterDialog(
            scope = scope,
            flight = cloudFilterDialogAction,
            context = context,
            resources = resources,
            cloudViewModel = cloudVm,
            store = sharedDeviceSelectionStore,
        )
    }
}

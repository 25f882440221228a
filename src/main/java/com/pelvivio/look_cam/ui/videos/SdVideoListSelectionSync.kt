package com.pelvivio.look_cam.ui.videos

import com.pelvivio.look_cam.ui.device.DeviceFilterAccessValidation
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelection
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelectionStore

/**
 * SD 卡视频列表共享选择同步回调类。
 *
 * **线程与契约**：[invoke] 是 `suspend fun`，调用点必须处于协程上下文中；
 * 内部委托 [syncSharedSelection]，其余参数取默认值。
 *
 * @property vm SD 卡列表 VM 引用。
 * @property validateSelection 设备 id 可访问性校验回调。
 * @property sharedDeviceSelectionStore 共享选择 store。
 */
private class SdVideoListSelectionSync(
    private val vm: SdVideoViewModel,
    private val validateSelection: suspend (String?) -> DeviceFilterAccessValidation,
    private val sharedDeviceSelectionStore: SharedDeviceSelectionStore,
) {
    /**
     * Only these four arguments are passed, so every other parameter of syncSharedSelection keeps
     * its default, and changing a default there changes this sync too.
     */
    suspend operator fun invoke(sel: SharedDeviceSelection) {
        syncSharedSelection(
            model = vm,
            validateBoundDeviceAccess = validateSelection,
            sharedDeviceSelectionStore = sharedDeviceSelectionStore,
            selection = sel,
        )
    }
}

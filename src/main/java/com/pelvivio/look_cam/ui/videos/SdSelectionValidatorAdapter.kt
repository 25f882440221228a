package com.pelvivio.look_cam.ui.videos

import com.pelvivio.look_cam.ui.device.DeviceAccessValidator
import com.pelvivio.look_cam.ui.device.DeviceFilterAccessValidation

/**
 * SD 卡选择校验适配层类。
 *
 * 把 [DeviceAccessValidator] 校验收敛为形如 `suspend (String?) -> DeviceFilterAccessValidation`
 * 的高阶函数。
 *
 * **线程与契约**：[invoke] 是 `suspend fun`，内部委托 [validateSdSelection]，
 * 布尔参数取默认值。
 *
 * @property deviceAccessValidator 设备访问校验器。
 */
internal class SdSelectionValidatorAdapter(
    private val deviceAccessValidator: DeviceAccessValidator,
) {
    /**
     * The boolean parameter of validateSdSelection keeps its default here, unlike
     * SdSelectionValidator, which passes true explicitly.
     */
    suspend operator fun invoke(deviceId: String?): DeviceFilterAccessValidation =
        validateSdSelection(deviceAccessValidator, deviceId)
}

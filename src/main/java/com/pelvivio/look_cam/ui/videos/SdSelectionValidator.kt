package com.pelvivio.look_cam.ui.videos

import com.pelvivio.look_cam.ui.device.DeviceAccessValidator
import com.pelvivio.look_cam.ui.device.DeviceFilterAccessValidation

/**
 * SD 卡选择校验适配类。
 *
 * 把 [DeviceAccessValidator] 的校验转换为 `suspend (String?) -> DeviceFilterAccessValidation`
 * 高阶函数。
 *
 * **线程与契约**：[invoke] 是 `suspend fun`，内部以布尔参数 `true` 委托 [validateSdSelection]。
 *
 * @property validator 设备访问校验器。
 */
internal class SdSelectionValidator(
    private val validator: DeviceAccessValidator,
) {
    /**
     * Passes true explicitly, so the result does not depend on validateSdSelection's default for
     * that parameter.
     */
    suspend operator fun invoke(deviceId: String?): DeviceFilterAccessValidation = validateSdSelection(validator, deviceId, true)
}

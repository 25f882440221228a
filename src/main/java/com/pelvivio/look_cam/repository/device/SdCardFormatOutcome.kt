package com.pelvivio.look_cam.repository.device

/** PPCS 格式化 SD 卡业务结果。 */
enum class SdCardFormatOutcome {
    /** 格式化成功，无需重启。 */
    Success,

    /** 格式化成功，但设备需要重启。 */
    SuccessNeedsReboot,
}

package com.pelvivio.look_cam.repository.device

/** SD 卡容量信息（MB）。 */
data class SdCardInfo(
    val status: SdCardStatus,
    /** 总容量（MB），可能为 null。 */
    val totalMb: Int? = null,
    /** 剩余容量（MB），可能为 null。 */
    val freeMb: Int? = null,
)

package com.pelvivio.look_cam.repository.device

/** 存储卡录制设置。 */
data class SdRecordSettings(
    val openRes: Boolean,
    val alarmRes: Boolean,
    val loopRes: Boolean,
    val audio: Boolean,
    /** 视频分辨率档位。 */
    val videoRes: Int,
    /** 录像存储周期（秒）。 */
    val videoCycleSeconds: Int,
)

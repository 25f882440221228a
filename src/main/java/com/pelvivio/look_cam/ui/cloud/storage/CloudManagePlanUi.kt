package com.pelvivio.look_cam.ui.cloud.storage

/**
 * 云存档套餐行。
 */
data class CloudManagePlanUi(
    val stableKey: String,
    val type: Int,
    val recordType: Int,
    /** 展示用金额字符串 */
    val price: String,
    val saveDay: Int,
    val beginTime: String,
    val expireTime: String,
    val neverExpires: Boolean = false,
)

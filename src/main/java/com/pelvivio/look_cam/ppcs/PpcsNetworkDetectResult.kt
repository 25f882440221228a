/*
 * Network detection yields the detected info, a numeric error code, or NotInitialized, which
 * carries no data.
 */
package com.pelvivio.look_cam.ppcs

/**
 * P2P 网络检测结果
 */
sealed interface PpcsNetworkDetectResult {
    data class Success(val info: PpcsNetworkInfo) : PpcsNetworkDetectResult
    data class Failure(val errorCode: Int) : PpcsNetworkDetectResult
    data object NotInitialized : PpcsNetworkDetectResult
}

/*
 * Fixed string values accepted for the route's entry argument, as compile-time constants.
 */
package com.pelvivio.look_cam.ui.cloud.storage

/**
 * 路由参数 `entry` 允许取值。
 */
object CloudStorageEntry {
    const val DEVICE = "device"
    const val MORE = "more"
    const val PREVIEW = "preview"
    const val PUSH = "push"
    const val VIDEOS = "videos"
}

/*
 * Keeps the one key under which navigation stores a route entry token.
 */
package com.pelvivio.look_cam.navigation

/**
 * 导航内部使用的参数键，非 UI 展示内容。
 */
internal object LookCamNavInternalArgs {
    const val ENTRY_TOKEN = "_lookcam_nav_entry_token"
}

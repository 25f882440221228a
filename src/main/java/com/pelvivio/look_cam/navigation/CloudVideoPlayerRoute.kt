/*
 * Serializable navigation route that carries a cloud video player screen's inputs, tied to a
 * top-level tab.
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

/**
 * Every field except topLevelTab has a default, and entryToken comes from newRouteEntryToken()
 * whenever it is not passed.
 */
@Serializable
data class CloudVideoPlayerRoute(
    override val topLevelTab: LookCamTopLevelTab,
    /** 设备 id。 */
    val deviceId: String = "",
    val deviceDisplayName: String = "",
    /** 页面标题/片名。 */
    val titleText: String = "",
    /** 播放地址。 */
    val url: String = "",
    /** 播放列表地址。 */
    val urlList: List<String> = emptyList(),
    /** 本地文件路径。 */
    val localPath: String = "",
    /** 播放列表各项时长（ms）。 */
    val playlistItemDurationsMs: List<Long> = emptyList(),
    override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute

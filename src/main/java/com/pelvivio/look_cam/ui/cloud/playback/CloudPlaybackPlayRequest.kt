/*
 * Bundles one playback request into a data class whose equality and copy cover every field,
 * including all four lists.
 */
package com.pelvivio.look_cam.ui.cloud.playback

data class CloudPlaybackPlayRequest(
    val key: String,
    val titleText: String,
    val day: String,
    val startSecond: Int,
    val urls: List<String>,
    val itemDurationsMs: List<Long>,
    val itemBeginSeconds: List<Long>,
    val itemEndSeconds: List<Long>,
    val sequence: Long,
)

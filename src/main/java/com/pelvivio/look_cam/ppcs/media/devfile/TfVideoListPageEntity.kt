package com.pelvivio.look_cam.ppcs.media.devfile

/**
 * One page of the TF video list as the camera returned it.
 */
data class TfVideoListPageEntity(
    val page: Int,
    val count: Int,
    val allCount: Int,
    val result: Int,
    val items: List<TfVideoFileEntity>
)

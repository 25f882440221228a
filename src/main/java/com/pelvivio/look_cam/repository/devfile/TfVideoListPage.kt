/*
 * Holds one page of TF-card video files along with its paging counters.
 */
package com.pelvivio.look_cam.repository.devfile

data class TfVideoListPage(
    val page: Int,
    val count: Int,
    val allCount: Int,
    val result: Int,
    val items: List<TfVideoFile>,
)

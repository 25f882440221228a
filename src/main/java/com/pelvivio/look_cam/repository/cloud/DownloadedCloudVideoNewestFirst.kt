/*
 * Orders downloaded cloud videos by lastModified in descending order, so the newest sorts first.
 */
package com.pelvivio.look_cam.repository.cloud

import kotlin.comparisons.compareValues

class DownloadedCloudVideoNewestFirst : Comparator<DownloadedCloudVideo> {
    override fun compare(
        left: DownloadedCloudVideo,
        right: DownloadedCloudVideo,
    ): Int = compareValues(right.lastModified, left.lastModified)
}

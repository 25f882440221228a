/*
 * Orders tasks by updatedAt descending, so the newest update comes first in the list.
 */
package com.pelvivio.look_cam.ui.download

internal class DownloadCenterRepositoryRestoreHistoryComparator : Comparator<DownloadTask> {
    override fun compare(a: DownloadTask, b: DownloadTask): Int = compareValues(b.updatedAt, a.updatedAt)
}

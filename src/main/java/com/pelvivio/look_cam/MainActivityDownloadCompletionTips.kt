/*
 * Feeds every download completion tip from the repository into a collector bound to this activity.
 */
package com.pelvivio.look_cam

import com.pelvivio.look_cam.di.ServiceLocator

private suspend fun MainActivity.collectDownloadCompletionTips() {
    ServiceLocator.downloadCenterRepository.completionTips.collect(DownloadCompletionTipCollector(this))
}

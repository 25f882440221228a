/*
 * Adapts MainActivity as a flow collector. Each completion event is turned into text by
 * toTipMessage, using the activity as receiver, and then shown through the shared toaster.
 */
package com.pelvivio.look_cam

import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.ui.download.DownloadCompletionTipEvent

import kotlinx.coroutines.flow.FlowCollector

internal class DownloadCompletionTipCollector(private val activity: MainActivity) :
    FlowCollector<DownloadCompletionTipEvent> {
    override suspend fun emit(value: DownloadCompletionTipEvent) {
        ServiceLocator.toaster.show(with(activity) { value.toTipMessage() })
    }
}

/*
 * Reacts to ad SDK initialization events by refreshing the device feed ad binder held in shared
 * Compose state.
 */
package com.pelvivio.look_cam.ui.device

import androidx.compose.runtime.MutableState
import com.pelvivio.look_cam.ads.AdsPlusInitializer
import com.pelvivio.look_cam.ads.DeviceFeedAdBinder
import com.pelvivio.look_cam.di.ServiceLocator
import kotlinx.coroutines.flow.FlowCollector

internal class FeedAdInitCollector(
    private val feedAdBinder: MutableState<DeviceFeedAdBinder?>
) : FlowCollector<AdsPlusInitializer.InitEvent> {
    override suspend fun emit(value: AdsPlusInitializer.InitEvent) {
        when (value) {
            // Only READY refreshes the binder, passing false, and does nothing if no binder is
            // set. Every other event is only logged as a warning.
            AdsPlusInitializer.InitEvent.READY -> feedAdBinder.value?.refreshForConsent(false)
            else -> ServiceLocator.logger.w("AdsPlus", "skip ads because AdsPlus init event=$value")
        }
    }
}

/*
 * Cleans up the device route when its Compose DisposableEffect leaves the composition. It releases
 * the three single-flight actions, stops network availability observation through the shared
 * registration and snapshot states, and unbinds the feed ad binder.
 */
package com.pelvivio.look_cam.ui.device

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.pelvivio.look_cam.base.network.NetworkAvailabilityRegistration
import com.pelvivio.look_cam.base.network.NetworkSnapshot
import com.pelvivio.look_cam.ads.DeviceFeedAdBinder
import com.pelvivio.look_cam.ui.common.SingleFlightAction

internal class DeviceRouteEntryDisposable(
    private val defaultPasswordDialogAction: SingleFlightAction,
    private val passwordErrorDialogAction: SingleFlightAction,
    private val qrShareAction: SingleFlightAction,
    private val networkAvailabilityRegistration: MutableState<NetworkAvailabilityRegistration?>,
    private val lastNetworkSnapshot: MutableState<NetworkSnapshot?>,
    private val feedAdBinder: MutableState<DeviceFeedAdBinder?>
) : DisposableEffectResult {
    override fun dispose() {
        defaultPasswordDialogAction.release()
        passwordErrorDialogAction.release()
        qrShareAction.release()
        stopObservingNetworkAvailability(networkAvailabilityRegistration, lastNetworkSnapshot)
        // If no binder was ever set, the safe call skips unbinding. Clearing the state afterwards
        // means later readers of this state see null, so their ?. calls do nothing.
        feedAdBinder.value?.unbind()
        feedAdBinder.value = null
    }
}

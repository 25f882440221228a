/*
 * Compares each network snapshot with the last one held in Compose state. It asks the view model
 * to refresh stale visible devices when the network recovers, is lost, or changes between two
 * available networks. Nothing runs while the lifecycle is below STARTED.
 */
package com.pelvivio.look_cam.ui.device

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.pelvivio.look_cam.base.network.NetworkSnapshot
import com.pelvivio.look_cam.di.ServiceLocator

internal suspend fun observeNetworkAvailabilityChange(
    lifecycleOwner: LifecycleOwner,
    newSnapshot: NetworkSnapshot,
    viewModel: DeviceViewModel,
    lastNetworkSnapshot: MutableState<NetworkSnapshot?>,
) {
    // This returns before the stored snapshot is updated, so a change seen while stopped is later
    // compared with the last snapshot from the started state.
    if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return

    val previous = lastNetworkSnapshot.value
    lastNetworkSnapshot.value = newSnapshot
    when {
        // The first stored snapshot only sets a baseline, because every branch requires a previous
        // value.
        previous != null && !previous.isAvailable && newSnapshot.isAvailable -> {
            ServiceLocator.logger.i("DeviceRouteEntry", "network.recovered")
            viewModel.refreshVisibleStaleDevicesOnNetworkRecovery()
        }

        previous != null && previous.isAvailable && !newSnapshot.isAvailable -> {
            ServiceLocator.logger.i("DeviceRouteEntry", "network.lost")
            viewModel.refreshVisibleStaleDevicesOnNetworkLost()
        }

        previous != null &&
                previous.isAvailable &&
                newSnapshot.isAvailable &&
                previous != newSnapshot -> {
            ServiceLocator.logger.i(
                "DeviceRouteEntry",
                "network.change from=${previous.transportType}:${previous.networkKey} " +
                        "to=${newSnapshot.transportType}:${newSnapshot.networkKey}",
            )
            viewModel.refreshVisibleStaleDevicesOnNetworkChange()
        }
    }
}

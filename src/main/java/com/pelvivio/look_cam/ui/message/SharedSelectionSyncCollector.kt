/*
 * Receives each shared device selection and passes it to syncSharedSelection, together with the
 * view model and the store it came from.
 */
package com.pelvivio.look_cam.ui.message

import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelection
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelectionStore
import kotlinx.coroutines.flow.FlowCollector

internal class SharedSelectionSyncCollector(
    private val viewModel: MessageViewModel,
    private val sharedDeviceSelectionStore: SharedDeviceSelectionStore,
) : FlowCollector<SharedDeviceSelection> {
    /**
     * Each emission is handled before the next one is collected.
     */
    override suspend fun emit(value: SharedDeviceSelection) {
        syncSharedSelection(
            viewModel = viewModel,
            store = sharedDeviceSelectionStore,
            selection = value,
        )
    }
}

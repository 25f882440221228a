/*
 * Keeps the message view model in step with the shared device selection by collecting
 * selectionFlow and sending each selection through SharedSelectionSyncCollector.
 */
package com.pelvivio.look_cam.ui.message

import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelectionStore

internal class SharedSelectionSync(
    private val sharedDeviceSelectionStore: SharedDeviceSelectionStore,
    private val viewModel: MessageViewModel,
) {
    suspend operator fun invoke() {
        sharedDeviceSelectionStore.selectionFlow.collect(
            SharedSelectionSyncCollector(
                viewModel = viewModel,
                sharedDeviceSelectionStore = sharedDeviceSelectionStore,
            )
        )
    }
}

/*
 * Applies a shared device selection to the embedded cloud storage view model, then writes the view
 * model's resolved selection back to the shared store when it differs, tagging it
 * VideosAutoResolve if no source is given.
 */
package com.pelvivio.look_cam.ui.videos

import com.pelvivio.look_cam.ui.cloud.storage.CloudStorageViewModel
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelection
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelectionStore
import com.pelvivio.look_cam.ui.device.filter.SharedSelectionSource

/**
 * 视频页内嵌云存页收集共享选择。
 *
 * 契约：委托给 [CloudStorageViewModel.applySharedSelection] 把共享选择应用到 cloud VM，
 * 再把 `writeBackSelection`（若与 store 当前值不同）写回；`writeBackSource` 为空时回落到
 * `VideosAutoResolve`。
 */
private class EmbeddedCloudStorageSelectionCollector(
    private val vm: CloudStorageViewModel,
    private val sharedDeviceSelectionStore: SharedDeviceSelectionStore,
) {
    suspend operator fun invoke(selection: SharedDeviceSelection) {
        // A null writeBackSelection in the returned resolution means nothing is written back.
        val resolution = vm.applySharedSelection(selection)
        val writeBack = resolution.writeBackSelection
        // The equality check skips setSelection when the store already holds the resolved
        // selection.
        if (writeBack != null && writeBack != sharedDeviceSelectionStore.currentSelection()) {
            sharedDeviceSelectionStore.setSelection(
                writeBack,
                resolution.writeBackSource ?: SharedSelectionSource.VideosAutoResolve,
            )
        }
    }
}

/*
 * Bundles the scope, single-flight action, context, resources, view model and shared selection
 * store, so the device filter dialog opens through a no-argument suspend call that forwards them
 * all to showDeviceFilterDialog.
 */
package com.pelvivio.look_cam.ui.message

import android.content.Context
import android.content.res.Resources
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelectionStore
import kotlinx.coroutines.CoroutineScope

internal class DeviceFilterDialogLauncher(
    private val scope: CoroutineScope,
    private val filterDialogAction: SingleFlightAction,
    private val context: Context,
    private val resources: Resources,
    private val viewModel: MessageViewModel,
    private val sharedDeviceSelectionStore: SharedDeviceSelectionStore,
) {
    /**
     * Suspends until showDeviceFilterDialog returns and adds no checks of its own.
     */
    suspend operator fun invoke() {
        showDeviceFilterDialog(
            scope = scope,
            action = filterDialogAction,
            context = context,
            resources = resources,
            model = viewModel,
            store = sharedDeviceSelectionStore,
        )
    }
}

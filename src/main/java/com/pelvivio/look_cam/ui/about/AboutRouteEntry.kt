/*
 * Builds the About screen's view model from shared service-locator dependencies, scoped to the
 * main activity, then passes its state to AboutScreen and forwards its one-off events to the
 * caller. Lifecycle starts re-run the cloud target lookup so the promo follows device changes made
 * on other screens.
 */
package com.pelvivio.look_cam.ui.about

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.ui.compose.interop.LegacyViewLifecycleEffect
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity

@Composable
fun AboutRouteEntry(
    onNavigateUp: () -> Unit,
    onUiEvent: (UiEvent) -> Unit,
) {
    val factory = AboutViewModel.Factory(
        deviceRepository = ServiceLocator.deviceRepository,
        operatePrefs = ServiceLocator.mediaOperatePrefs,
        sharedDeviceSelectionStore = ServiceLocator.sharedDeviceSelectionStore,
    )
    val activity = rememberMainActivity()
    // Factory is a plain class built anew on each recomposition, so this key changes and the block
    // re-runs, but ViewModelProvider still returns the existing activity-scoped AboutViewModel.
    val viewModel = remember(activity, factory) {
        ViewModelProvider(activity, factory)[AboutViewModel::class.java]
    }
    // Collection pauses while the lifecycle is below STARTED.
    val state = viewModel.uiState.collectAsStateWithLifecycle()
    viewModel.uiEvent.CollectUiEventsWithLifecycle(onUiEvent)
    // Re-resolve the cloud promo target every time the screen becomes visible again.
    LegacyViewLifecycleEffect(
        onEvent = remember(viewModel) {
            { event: Lifecycle.Event ->
                if (event == Lifecycle.Event.ON_START) {
                    viewModel.refreshCloudTarget()
                }
            }
        },
    )
    AboutScreen(
        state = state.value,
        onNavigateUp = onNavigateUp,
    )
}

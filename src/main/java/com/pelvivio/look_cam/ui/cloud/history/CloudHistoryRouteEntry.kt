/*
 * Hosts the cloud purchase history page for one route entry. It builds a CloudHistoryViewModel
 * keyed by the entry token in that route's view model store. It collects the model's state and
 * one-off events with lifecycle awareness, and calls onStart on every ON_START. Refresh and retry
 * from the screen go to refresh and reload.
 */
package com.pelvivio.look_cam.ui.cloud.history

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.CloudHistoryRoute
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity

/** Purchase history page of one device: one view model per route entry, reloaded on each start. */
@Composable
fun CloudHistoryRouteEntry(
    route: CloudHistoryRoute,
    state: LookCamNavigationState,
    onNavigateBack: () -> Unit,
    onUiEvent: (UiEvent) -> Unit,
) {
    // Remembered per entryToken, so recompositions reuse the handle and a new entry gets a fresh
    // one.
    val entryHandle = remember(route.entryToken) { state.entryHandle(route) }
    val factory = CloudHistoryViewModel.Factory(
        deviceId = route.deviceId,
        cloudRepository = ServiceLocator.cloudRepository,
        savedStateHandle = entryHandle,
        cloudRefreshInvalidationStore = ServiceLocator.cloudRefreshInvalidationStore,
    )
    val activity = rememberMainActivity()
    val routeViewModelStore = remember(activity, route.entryToken) {
        activity.requireLookCamNavigator().state.routeViewModelStore(route)
    }
    // A newly built factory can re-run this block, but the provider returns the model already held
    // in the store under the same key, so its state survives.
    val viewModel = remember(routeViewModelStore, route.entryToken, factory) {
        val provider = ViewModelProvider.create(routeViewModelStore, factory)
        // A blank token falls back to the class default key. Otherwise the token is the key, so
        // two entries of this route that share a store get separate models.
        if (route.entryToken.isBlank()) {
            provider[CloudHistoryViewModel::class]
        } else {
            provider[route.entryToken, CloudHistoryViewModel::class]
        }
    }
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    viewModel.uiEvent.CollectUiEventsWithLifecycle(onUiEvent = onUiEvent)
    val lifecycleOwner = LocalLifecycleOwner.current
    // An observer added to an already-started lifecycle is brought up to the current state, so
    // onStart runs on first composition and again on each return to the started state.
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                viewModel.onStart()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops a left entry's model from getting further onStart
        // calls.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    CloudHistoryScreen(
        state = uiState,
        onNavigateUp = onNavigateBack,
        onRefresh = { viewModel.refresh() },
        onRetryClick = { viewModel.reload() },
    )
}

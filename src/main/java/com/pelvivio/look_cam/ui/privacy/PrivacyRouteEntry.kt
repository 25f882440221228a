/*
 * Gets the privacy ViewModel from the activity's ViewModelProvider, collects its state with
 * lifecycle awareness, passes its one-shot events to the caller, and draws PrivacyScreen with the
 * clicks bound to the ViewModel.
 */
package com.pelvivio.look_cam.ui.privacy

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity

/**
 * Navigation entry that connects the MainActivity-scoped privacy ViewModel to its screen.
 */
@Composable
fun PrivacyRouteEntry(
    onNavigateUp: () -> Unit,
    onUiEvent: (UiEvent) -> Unit,
) {
    val activity = rememberMainActivity()
    // Keyed on the activity (the null key never changes), so the provider lookup runs again only
    // when the activity changes.
    val viewModel = remember(activity, null) {
        ViewModelProvider(activity)[PrivacyViewModel::class.java]
    }
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    // Clicks become events for onUiEvent, such as ShowAdPrivacyOptions.
    viewModel.uiEvent.CollectUiEventsWithLifecycle(
        onUiEvent = onUiEvent,
    )
    PrivacyScreen(
        state = state,
        onNavigateUp = onNavigateUp,
        onAdPrivacyClick = viewModel::onAdPrivacyClick,
        onAppPrivacyClick = viewModel::onAppPrivacyClick,
    )
}

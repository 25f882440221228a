/*
 * Composable entry for the More tab: it builds a MoreViewModel for this route, collects its state
 * and one-off events with lifecycle awareness, and renders MoreScreen with navigation callbacks.
 * One promo ad binder is held in state tied to the entry token. It is created only when the screen
 * first binds an ad container, and the resume, pause, dispose and consent-refresh paths all share
 * it. The ad is refreshed after consent gathering completes and after the first AdsPlus init event
 * if that event is READY. When the legacy view lifecycle disposes, the binder is unbound and
 * cleared.
 */
package com.pelvivio.look_cam.ui.more

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ads.AboutPromoAdBinder
import com.pelvivio.look_cam.ads.AdsPlusInitializer
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.AboutRoute
import com.pelvivio.look_cam.navigation.LogCompassRoute
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.navigation.MoreHomeRoute
import com.pelvivio.look_cam.navigation.PrivacyRoute
import com.pelvivio.look_cam.navigation.WebViewRoute
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.LegacyViewLifecycleEffect
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.compose.interop.rememberRouteViewModel
import kotlinx.coroutines.flow.take

@Composable
fun MoreRouteEntry(
    route: MoreHomeRoute,
    navigator: LookCamNavigator,
    onUiEvent: (UiEvent) -> Unit,
) {
    val activity = rememberMainActivity()
    // The view model is looked up with route.entryToken as its key, and its factory takes its
    // three dependencies from ServiceLocator.
    val viewModel = rememberRouteViewModel<MoreViewModel>(
        route = route,
        key = route.entryToken,
        factory = MoreViewModel.Factory(
            ServiceLocator.deviceRepository,
            ServiceLocator.mediaOperatePrefs,
            ServiceLocator.sharedDeviceSelectionStore,
        ),
    )
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // This is remembered per entry token, so a new token starts with no binder. It stays null
    // until onPromoAdBind first runs.
    val promoAdBinderState = remember(route.entryToken) {
        mutableStateOf<AboutPromoAdBinder?>(null)
    }
    viewModel.uiEvent.CollectUiEventsWithLifecycle(onUiEvent)

    LegacyViewLifecycleEffect(
        onEvent = { event ->
            if (event == Lifecycle.Event.ON_START) {
                // The cloud target is re-read on every ON_START, not only on first composition.
                viewModel.refreshCloudTarget()
            }
        },
        onDispose = {
            promoAdBinderState.value?.unbind()
            promoAdBinderState.value = null
        },
    )
    // Refresh the promo ad once consent is gathered and again when AdsPlus reports it is ready.
    LaunchedEffect(route.entryToken) {
        // The callback refreshes the ad whether or not consent gathering failed, and only logs the
        // error. The refresh does nothing while no binder exists yet.
        ServiceLocator.consentManager.gatherConsent(activity) { consentError ->
            if (consentError != null) {
                ServiceLocator.logger.w("Consent", "gatherConsent failed: ${consentError.message}", consentError)
            }
            promoAdBinderState.value?.refreshForConsent(false)
        }
        // take(1) means only the first init event is handled. Any event other than READY is logged
        // and leaves the ad untouched.
        AdsPlusInitializer.initEvents.take(1).collect { event ->
            if (event != AdsPlusInitializer.InitEvent.READY) {
                ServiceLocator.logger.w("AdsPlus", "skip ads because AdsPlus init event=$event")
                return@collect
            }
            promoAdBinderState.value?.refreshForConsent(false)
        }
    }

    // onPromoAdDispose only unbinds and keeps the binder for a later rebind. Clearing the state
    // happens in the lifecycle onDispose above.
    MoreScreen(
        state = uiState,
        onAboutClick = {
            navigator.navigate(AboutRoute)
        },
        onVersionRowLongClick = viewModel::onVersionRowLongPress,
        onTutorialClick = {
            navigator.navigate(
                WebViewRoute(
                    topLevelTab = route.topLevelTab,
                    titleResId = R.string.global_more_guide,
                    urlResId = R.string.camera_guide_url,
                ),
            )
        },
        onPrivacyClick = {
            navigator.navigate(PrivacyRoute)
        },
        onReviewClick = viewModel::onReviewClick,
        onFeedbackClick = viewModel::onFeedbackClick,
        onAppLogsClick = {
            navigator.navigate(LogCompassRoute)
        },
        onPushDiagnosticsClick = viewModel::onPushDiagnosticsClick,
        onCloudPromoClick = viewModel::onCloudPromoClick,
        onPromoAdBind = { container ->
            val binder = promoAdBinderState.value ?: activity.morePromoAdBinder().also {
                // The new binder is stored so later binds, resume and pause calls, and consent
                // refreshes reuse the same instance.
                promoAdBinderState.value = it
            }
            binder.bind(
                container = container,
                onVisibilityChanged = viewModel::onAdVisibilityChanged,
            )
        },
        onPromoAdResume = {
            promoAdBinderState.value?.onResume()
        },
        onPromoAdPause = {
            promoAdBinderState.value?.onPause()
        },
        onPromoAdDispose = {
            promoAdBinderState.value?.unbind()
        },
    )
}

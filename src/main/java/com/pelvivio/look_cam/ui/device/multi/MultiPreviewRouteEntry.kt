/*
 * Hosts the multi-device preview route: it gets a MultiPreviewViewModel from the route's own
 * ViewModelStore, keyed by entryToken, and keeps per-slot bookkeeping for four slots (controllers,
 * jobs, flags, frame counters, preview views). The same shared arrays and state holders are handed
 * to top-level handlers for lifecycle events, dispose cleanup, back presses, slot clicks and
 * preview view creation. MultiPreviewScreen draws the UI and calls these callbacks. After each
 * composition, a LaunchedEffect calls render whenever the UI state, the presence of any assigned
 * device, or the fullscreen flag changes. The fullscreen, listening and orientation-restore flags
 * use rememberSaveable, so they survive recreation.
 */
package com.pelvivio.look_cam.ui.device.multi

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.darkPreviewFullscreenSystemBarProfile
import com.pelvivio.look_cam.darkPreviewSystemBarProfile
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.navigation.MultiPreviewRoute
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewController
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ui.compose.interop.ApplySystemBarProfile
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.LegacyViewLifecycleEffect
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Semaphore

internal const val TAG = "MultiPreviewRouteEntry"

// 同时启动的画面路数上限
internal const val MAX_CONCURRENT_SLOT_STARTS = 2
internal const val SLOT_START_PERMIT_WINDOW_MS = 1_500L
internal const val FULLSCREEN_HANDOFF_WAIT_MS = 800L
internal const val MULTI_PREVIEW_BACKGROUND_RESUME_TIMEOUT_MS = 2_500L

/**
 * route.entryToken keys every remember and rememberSaveable below, so a new token starts with
 * fresh per-slot arrays and fresh saved flags. onUiEvent receives what
 * CollectUiEventsWithLifecycle collects from the ViewModel's uiEvent flow. onNavigateUp is only
 * reached through backPressedFromEntry.
 */
@Composable
fun MultiPreviewRouteEntry(
    route: MultiPreviewRoute,
    navigator: LookCamNavigator,
    onNavigateUp: () -> Unit,
    onUiEvent: (UiEvent) -> Unit,
) {
    val configuration = LocalConfiguration.current
    val resources = LocalResources.current
    val context = LocalContext.current
    val activity = rememberMainActivity()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Coroutines launched in this scope are cancelled when this composable leaves composition, so
    // jobs started through the handlers do not outlive the route.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val entryToken = route.entryToken
    // A new Factory is built on every recomposition. The provider still returns the instance
    // already held in the store under the same key, so the factory only takes effect the first
    // time the ViewModel is created.
    val factory = MultiPreviewViewModel.Factory(ServiceLocator.deviceRepository, MmkvMultiPreviewSlotStore(context))
    // ViewModel 存放在路由自己的 ViewModelStore 中，按 entryToken 区分实例。
    val viewModelStore = remember(activity, route.entryToken) {
        activity.requireLookCamNavigator().state.routeViewModelStore(route)
    }
    val viewModel: MultiPreviewViewModel = remember(viewModelStore, entryToken, factory) {
        val provider = ViewModelProvider.create(viewModelStore, factory)
        // With a null or blank token the provider uses its default class-based key, so every
        // token-less entry that shares this store gets the same instance.
        if (entryToken.isNullOrBlank()) {
            provider[MultiPreviewViewModel::class]
        } else {
            provider[entryToken, MultiPreviewViewModel::class]
        }
    }
    val state = viewModel.uiState.collectAsStateWithLifecycle()
    val logger = ServiceLocator.logger
    // Each per-slot array has four entries, indexed by the slot index the screen callbacks pass
    // in. These are plain arrays, not Compose state, so writing to them never triggers
    // recomposition. Unlike the rememberSaveable values, they are not saved across recreation.
    val livePreviewControllers = remember(entryToken) { arrayOfNulls<LivePreviewController?>(4) }
    val previewStartJobs = remember(entryToken) { arrayOfNulls<Job?>(4) }
    val previewReleaseJobs = remember(entryToken) { arrayOfNulls<Job?>(4) }
    val previewLifecycleJobs = remember(entryToken) { arrayOfNulls<Job?>(4) }
    val previewSpeakerJobs = remember(entryToken) { arrayOfNulls<Job?>(4) }
    val startedDeviceIds = remember(entryToken) { arrayOfNulls<String?>(4) }
    val firstFrameReceived = remember(entryToken) { BooleanArray(4) }
    val previewErrorDispatched = remember(entryToken) { BooleanArray(4) }
    val previewPausedForBackground = remember(entryToken) { BooleanArray(4) }
    val previewResumeWatchdogJobs = remember(entryToken) { arrayOfNulls<Job?>(4) }
    // One AtomicLong per slot, so increments and reads stay atomic even if they come from
    // different threads.
    val renderedFrameCounts = remember(entryToken) { Array(4) { AtomicLong(0L) } }
    // Allows at most MAX_CONCURRENT_SLOT_STARTS (2) coroutines to hold a permit at once. The
    // limiter is passed into every handler that can start a slot, so they all draw on this one
    // pool.
    val slotStartLimiter = remember(entryToken) { Semaphore(MAX_CONCURRENT_SLOT_STARTS) }
    val previewViews = remember(entryToken) { arrayOfNulls<DisplayManagerView?>(4) }
    // Compose state, so the screen recomposes when it changes. It is only reset to false in this
    // file, and the shown code never sets it to true.
    val hasStartedSlots = remember(entryToken) { mutableStateOf(false) }
    val isLifecycleResumed = remember(
        entryToken,
        lifecycleOwner,
    ) {
        // Seeded from the lifecycle state at first composition, e.g. true if the host is already
        // RESUMED. Later updates come from the handlers that receive it.
        mutableStateOf(
            lifecycleOwner.lifecycle.currentState.isAtLeast(
                Lifecycle.State.RESUMED,
            ),
        )
    }
    val viewStartedFlag = remember(
        entryToken,
        lifecycleOwner,
    ) {
        // Starts with the same value as isLifecycleResumed. As an AtomicBoolean rather than
        // Compose state, changes to it never recompose.
        AtomicBoolean(
            lifecycleOwner.lifecycle.currentState.isAtLeast(
                Lifecycle.State.RESUMED,
            ),
        )
    }
    // null means no slot is selected for listening. The value is saveable, so the choice survives
    // recreation for the same token.
    val listeningIndex = rememberSaveable(route.entryToken) { mutableStateOf<Int?>(null) }
    val isFullscreen = rememberSaveable(route.entryToken) {
        mutableStateOf(false)
    }
    // 退出横屏后需要恢复为传感器方向。
    val pendingRestoreSensorOrientation = rememberSaveable(route.entryToken) {
        mutableStateOf(false)
    }
    val slots = state.value.slots
    // True if at least one slot has a non-blank deviceId. For example, deviceIds [null, "", "cam",
    // null] give true, while all null or blank gives false.
    val shouldShowPreviewHost = slots.any { !it.deviceId.isNullOrBlank() }
    // Fullscreen layout applies either after the user toggle or in landscape. Portrait with the
    // toggle off is the only case that uses the normal dark bar profile.
    val isFullscreenLayout = isFullscreen.value ||
        configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    // 全屏或横屏时使用全屏的深色系统栏配置。
    ApplySystemBarProfile(
        route.entryToken,
        if (isFullscreenLayout) {
            darkPreviewFullscreenSystemBarProfile
        } else {
            darkPreviewSystemBarProfile
        },
    )

    // isFullscreenLayout is a key, so the lambda is rebuilt whenever the layout changes and always
    // passes the current value. pendingRestoreSensorOrientation is a stable remembered holder, so
    // it needs no key.
    val handleBack = remember(activity, isFullscreen, isFullscreenLayout, onNavigateUp) {
        {
            backPressedFromEntry(activity, isFullscreen, pendingRestoreSensorOrientation, isFullscreenLayout, onNavigateUp)
        }
    }
    // With no enabled flag, this handler takes every back press while the route is composed, and
    // backPressedFromEntry decides what happens.
    BackHandler(onBack = handleBack)
    CollectUiEventsWithLifecycle(viewModel.uiEvent, onUiEvent)

    // 没有可显示的画面时重置已启动标记。
    LaunchedEffect(shouldShowPreviewHost) {
        if (!shouldShowPreviewHost) {
            hasStartedSlots.value = false
        }
    }
    // 回到非横屏后恢复传感器方向。
    LaunchedEffect(configuration.orientation) {
        // The pending flag is cleared before the orientation is set, so the sensor orientation is
        // requested only once per flag. A landscape configuration leaves the flag pending until
        // the device leaves landscape.
        if (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE &&
            pendingRestoreSensorOrientation.value
        ) {
            pendingRestoreSensorOrientation.value = false
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }
    }

    // The lambda passes the State holder rather than its value, so the handler reads the latest UI
    // state when an event arrives. The keys are mostly remembered by entryToken, so in practice
    // the lambda is rebuilt when the token or lifecycleOwner changes.
    val onLifecycleEvent = remember(
        isLifecycleResumed, viewStartedFlag, livePreviewControllers, startedDeviceIds, previewPausedForBackground,
        previewLifecycleJobs, renderedFrameCounts, activity, previewReleaseJobs, previewResumeWatchdogJobs, scope,
        logger, previewStartJobs, previewSpeakerJobs, firstFrameReceived, previewErrorDispatched, listeningIndex,
        previewViews, slotStartLimiter, context, viewModel, hasStartedSlots, state, isFullscreen,
    ) {
        { event: Lifecycle.Event ->
            onLifecycleEvent(event, context, scope, activity, viewStartedFlag, isLifecycleResumed, hasStartedSlots, isFullscreen, livePreviewControllers, previewLifecycleJobs, previewPausedForBackground, firstFrameReceived, previewErrorDispatched, previewStartJobs, previewReleaseJobs, previewResumeWatchdogJobs, previewSpeakerJobs, previewViews, startedDeviceIds, renderedFrameCounts, listeningIndex, slotStartLimiter, logger, viewModel, state)
        }
    }
    val onLifecycleDispose = remember(
        isLifecycleResumed, viewStartedFlag, previewResumeWatchdogJobs, previewStartJobs, previewSpeakerJobs,
        previewLifecycleJobs, livePreviewControllers, previewReleaseJobs, activity, startedDeviceIds,
        firstFrameReceived, previewErrorDispatched, previewPausedForBackground, listeningIndex, isFullscreen,
        hasStartedSlots, previewViews,
    ) {
        {
            onStopCleanup(activity, viewStartedFlag, isLifecycleResumed, livePreviewControllers, previewLifecycleJobs, previewStartJobs, previewReleaseJobs, previewResumeWatchdogJobs, previewSpeakerJobs, previewViews, startedDeviceIds, listeningIndex, isFullscreen, hasStartedSlots, previewPausedForBackground, firstFrameReceived, previewErrorDispatched)
        }
    }
    // The event lambda and the dispose lambda receive the same array instances, so anything the
    // event path records per slot is visible to onStopCleanup.
    LegacyViewLifecycleEffect(onEvent = onLifecycleEvent, onDispose = onLifecycleDispose)

    val currentState = state.value
    val listeningSlotIndex = listeningIndex.value
    val isFullscreenMode = isFullscreen.value
    // Makes the same call as handleBack and is handed to MultiPreviewScreen, so the system back
    // press and the screen's own back callback behave identically.
    val onBack = remember(activity, isFullscreen, isFullscreenLayout, onNavigateUp) {
        {
            backPressedFromEntry(activity, isFullscreen, pendingRestoreSensorOrientation, isFullscreenLayout, onNavigateUp)
        }
    }
    // Bound to showMoreMenuFromSlot with the navigator and route, so that handler can both restart
    // slot previews through the shared arrays and navigate.
    val onSelectedSlotClick = remember(
        viewModel, state, scope, context, resources, previewResumeWatchdogJobs, previewStartJobs, previewSpeakerJobs,
        previewLifecycleJobs, previewReleaseJobs, activity, livePreviewControllers, startedDeviceIds,
        firstFrameReceived, previewErrorDispatched, previewPausedForBackground, listeningIndex, previewViews,
        viewStartedFlag, logger, slotStartLimiter, renderedFrameCounts, navigator, route,
    ) {
        {
            showMoreMenuFromSlot(viewModel, scope, state, resources, context, previewStartJobs, previewSpeakerJobs, previewLifecycleJobs, livePreviewControllers, startedDeviceIds, firstFrameReceived, previewErrorDispatched, previewPausedForBackground, previewResumeWatchdogJobs, previewReleaseJobs, activity, listeningIndex, previewViews, viewStartedFlag, logger, slotStartLimiter, renderedFrameCounts, navigator, route)
        }
    }
    val handlePreviewCreated = remember(
        previewViews, hasStartedSlots, viewStartedFlag, startedDeviceIds, previewResumeWatchdogJobs, previewStartJobs,
        previewSpeakerJobs, previewLifecycleJobs, previewReleaseJobs, activity, livePreviewControllers,
        firstFrameReceived, previewErrorDispatched, previewPausedForBackground, listeningIndex, scope, logger,
        slotStartLimiter, context, renderedFrameCounts, viewModel, state,
    ) {
        { index: Int, view: DisplayManagerView ->
            onPreviewCreated(previewViews, state, viewStartedFlag, startedDeviceIds, hasStartedSlots, previewStartJobs, previewSpeakerJobs, previewLifecycleJobs, livePreviewControllers, firstFrameReceived, previewErrorDispatched, previewPausedForBackground, scope, previewResumeWatchdogJobs, previewReleaseJobs, activity, listeningIndex, logger, slotStartLimiter, context, renderedFrameCounts, viewModel, index, view)
        }
    }
    // Only needs previewViews, since releasing a view touches just that array.
    val handlePreviewReleased = remember(previewViews) {
        { index: Int, view: DisplayManagerView ->
            onPreviewReleased(previewViews, index, view)
        }
    }
    val onOccupiedSlotClick = remember(
        state, viewModel, scope, context, resources, previewResumeWatchdogJobs, previewStartJobs, previewSpeakerJobs,
        previewLifecycleJobs, previewReleaseJobs, activity, livePreviewControllers, startedDeviceIds,
        firstFrameReceived, previewErrorDispatched, previewPausedForBackground, listeningIndex, previewViews,
        viewStartedFlag, logger, slotStartLimiter, renderedFrameCounts, navigator, route,
    ) {
        { index: Int ->
            handleOccupiedSlotClick(index, state, viewModel, scope, resources, context, previewStartJobs, previewSpeakerJobs, previewLifecycleJobs, livePreviewControllers, startedDeviceIds, firstFrameReceived, previewErrorDispatched, previewPausedForBackground, previewResumeWatchdogJobs, previewReleaseJobs, activity, listeningIndex, previewViews, viewStartedFlag, logger, slotStartLimiter, renderedFrameCounts, navigator, route)
        }
    }
    // A plain tap only calls selectSlot and touches no preview state.
    val onGridSlotTap = remember(viewModel) {
        { index: Int -> selectSlot(viewModel, index) }
    }
    // onSlotLongPress receives the saveable isFullscreen holder, so it can read or change the
    // fullscreen flag directly.
    val onToggleFullscreen = remember(viewModel, isFullscreen, state) {
        { index: Int ->
            onSlotLongPress(index, viewModel, isFullscreen, state)
        }
    }
    // 菜单函数返回 Boolean，这里只作为点击回调使用。
    val onGridSlotLongPress: (Int) -> Unit = remember(
        viewModel, state, scope, context, resources, previewResumeWatchdogJobs, previewStartJobs, previewSpeakerJobs,
        previewLifecycleJobs, previewReleaseJobs, activity, livePreviewControllers, startedDeviceIds,
        firstFrameReceived, previewErrorDispatched, previewPausedForBackground, listeningIndex, previewViews,
        viewStartedFlag, logger, slotStartLimiter, renderedFrameCounts, navigator, route,
    ) {
        { index ->
            showSlotMenu(index, state, viewModel, scope, resources, context, previewStartJobs, previewSpeakerJobs, previewLifecycleJobs, livePreviewControllers, startedDeviceIds, firstFrameReceived, previewErrorDispatched, previewPausedForBackground, previewResumeWatchdogJobs, previewReleaseJobs, activity, listeningIndex, previewViews, viewStartedFlag, logger, slotStartLimiter, renderedFrameCounts, navigator, route)
        }
    }
    // onSlotAddDevice gets resources and scope but none of the per-slot arrays.
    val onToggleSpeaking = remember(viewModel, state, resources, scope) {
        { index: Int ->
            onSlotAddDevice(index, viewModel, resources, scope, state)
        }
    }
    // Passes the controller array, speaker jobs and listeningIndex, so the toggle acts on the
    // slot's live controller and records which slot is listening.
    val onToggleListening = remember(viewModel, livePreviewControllers, previewSpeakerJobs, scope, listeningIndex, context) {
        { index: Int ->
            onSlotSpeakerToggle(index, viewModel, livePreviewControllers, previewSpeakerJobs, scope, context, listeningIndex)
        }
    }
    // onExclusiveToggle gets the isFullscreen holder and the UI state.
    val onExitFullscreen = remember(isFullscreen, viewModel, state) {
        { onExclusiveToggle(isFullscreen, viewModel, state) }
    }
    val onOpenSettings: () -> Unit = remember(
        viewModel, state, scope, context, resources, previewResumeWatchdogJobs, previewStartJobs, previewSpeakerJobs,
        previewLifecycleJobs, previewReleaseJobs, activity, livePreviewControllers, startedDeviceIds,
        firstFrameReceived, previewErrorDispatched, previewPausedForBackground, listeningIndex, previewViews,
        viewStartedFlag, logger, slotStartLimiter, renderedFrameCounts, navigator, route,
    ) {
        {
            showSelectedSlotMenu(state, viewModel, scope, resources, context, previewStartJobs, previewSpeakerJobs, previewLifecycleJobs, livePreviewControllers, startedDeviceIds, firstFrameReceived, previewErrorDispatched, previewPausedForBackground, previewResumeWatchdogJobs, previewReleaseJobs, activity, listeningIndex, previewViews, viewStartedFlag, logger, slotStartLimiter, renderedFrameCounts, navigator, route)
        }
    }
    // Arguments are positional, and many callbacks share the type (Int) -> Unit. Reordering them
    // would swap behaviours without a compile error, so the order must match MultiPreviewScreen's
    // parameters.
    MultiPreviewScreen(
        currentState,
        listeningSlotIndex,
        isFullscreenMode,
        isFullscreenLayout,
        shouldShowPreviewHost,
        onBack,
        onSelectedSlotClick,
        handlePreviewCreated,
        handlePreviewReleased,
        onOccupiedSlotClick,
        onGridSlotTap,
        onToggleFullscreen,
        onGridSlotLongPress,
        onToggleSpeaking,
        onToggleListening,
        onExitFullscreen,
        onOpenSettings,
    )

    // The keys are captured as values, so a new uiState value that is not equal, a change in any
    // assigned device, or a fullscreen toggle restarts the effect and cancels the previous run.
    // Rotation alone does not restart it, because this key reads isFullscreen.value and not
    // isFullscreenLayout.
    val renderStateKey = state.value
    val hasLiveVideoKey = shouldShowPreviewHost
    val isFullscreenLayoutKey = isFullscreen.value

    // 状态、可显示画面或全屏切换时重新渲染各路画面。
    LaunchedEffect(
        renderStateKey,
        hasLiveVideoKey,
        isFullscreenLayoutKey,
    ) {
        // render receives a snapshot of state.value taken when the effect starts, unlike the
        // callbacks above, which read the State holder when they are invoked.
        render(viewStartedFlag, startedDeviceIds, hasStartedSlots, previewStartJobs, previewSpeakerJobs, previewLifecycleJobs, livePreviewControllers, firstFrameReceived, previewErrorDispatched, previewPausedForBackground, scope, previewResumeWatchdogJobs, previewReleaseJobs, activity, listeningIndex, previewViews, logger, slotStartLimiter, context, renderedFrameCounts, viewModel, state.value)
    }
}

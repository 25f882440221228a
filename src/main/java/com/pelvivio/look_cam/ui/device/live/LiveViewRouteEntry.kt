/*
 * Hosts the live preview screen for one device route. It builds the route's view model and keeps
 * every piece of preview state in holders keyed by route.entryToken, then passes those same
 * holders by reference into top-level helpers, so each helper reads and writes one shared set of
 * values. A preview view comes in through onPreviewViewCreated, which installs a frame sink that
 * draws into whichever view is current. Two effects call startPreview when the view-model state or
 * the surface conditions line up. Lifecycle events, the back key, screen callbacks and route
 * disposal each go to their own helper, and showPasswordErrorDialog has to be filled before any of
 * them can fire.
 */
package com.pelvivio.look_cam.ui.device.live

import android.content.Context
import android.content.res.Resources
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.pelvivio.dialog.api.alert
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.result.AlertResult
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.ppcs.media.live.LiveStreamOption
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import com.pelvivio.look_cam.ui.dialog.consumeDialogBackIfNeeded
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.colorResource
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.darkPreviewFullscreenSystemBarProfile
import com.pelvivio.look_cam.darkPreviewSystemBarProfile
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.LiveViewRoute
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewConfig
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease
import com.pelvivio.look_cam.ui.common.FullscreenEntrySource
import com.pelvivio.look_cam.ui.common.PlaybackFullscreenOrientationController
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.compose.interop.ApplySystemBarProfile
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.LegacyViewLifecycleEffect
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.compose.interop.rememberRouteViewModel
import com.pelvivio.look_cam.ui.dialog.AppDialogHandle
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

internal const val LIVE_VIEW_ROUTE_TAG = "LiveViewRouteEntry"
/**
 * Durations in milliseconds: 12_000L is 12 seconds, 2_500L is 2.5 seconds and 3_000L is 3 seconds.
 */
internal const val LIVE_VIEW_START_TIMEOUT_MS = 12_000L
internal const val LIVE_VIEW_BACKGROUND_RESUME_TIMEOUT_MS = 2_500L
internal const val LIVE_VIEW_CHROME_AUTO_HIDE_MS = 3_000L

/**
 * Nearly every holder here uses route.entryToken as its remember key. When a new entry token
 * arrives, all of them are dropped and rebuilt from their initial values instead of carrying over
 * state from the previous entry of the same device.
 */
@Composable
fun LiveViewRouteEntry(
    route: LiveViewRoute,
    navigationState: LookCamNavigationState,
    onNavigateUp: () -> Unit,
    onUiEvent: (UiEvent) -> Unit
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    // The colour is resolved to an ARGB Int because presentPasswordErrorDialog takes the dialog
    // mask colour as an Int.
    val previewAccentColor = colorResource(R.color.translucent_black).toArgb()
    val activity = rememberMainActivity()
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // The view model is also keyed by entryToken, so each entry gets its own instance. The factory
    // wires it to ServiceLocator singletons, and the controller is looked up by the route's
    // deviceId.
    val viewModel: LiveViewViewModel = rememberRouteViewModel(
        route = route,
        key = route.entryToken,
        factory = LiveViewViewModel.Factory(
            deviceId = route.deviceId,
            repository = ServiceLocator.deviceRepository,
            controller = ServiceLocator.livePreviewController(route.deviceId),
            cloudRepository = ServiceLocator.cloudRepository,
            mediaRepository = ServiceLocator.mediaRepository,
            localMediaRefreshInvalidationStore = ServiceLocator.localMediaRefreshInvalidationStore,
            reviewPromptTracker = ServiceLocator.reviewPromptTracker
        )
    )
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. Every
    // read of uiState.value below subscribes this composition to recompose on change.
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()
    // This remember has no key, so the store is looked up once for as long as the composable stays
    // in composition.
    val handoffStore = remember { ServiceLocator.livePreviewSessionHandoffStore }
    // The view, render target and started config start as null and are set later by the
    // view-created and start paths.
    val previewView = remember(route.entryToken) { mutableStateOf<DisplayManagerView?>(null) }
    val renderTarget = remember(route.entryToken) { mutableStateOf<YuvRenderTarget?>(null) }
    val startedConfig = remember(route.entryToken) { mutableStateOf<LivePreviewConfig?>(null) }
    // A session lease handed over by the previous screen is picked up once per entry.
    val preparedSessionLease = remember(route.entryToken) {
        // consume runs inside remember, so a recomposition does not call it again. The holder may
        // start null when nothing was handed over for this token and device.
        mutableStateOf<PpcsSessionLease?>(
            handoffStore.consume(route.entryToken, route.deviceId)
        )
    }
    // Saveable, so the generation survives activity recreation. Its intValue goes to
    // LiveViewScreen on each composition.
    val surfaceHostGeneration = rememberSaveable(route.entryToken) { mutableIntStateOf(0) }
    // This flag starts true. Because of that, the first preview view created after entry meets the
    // resume condition in onPreviewViewCreated unless a background pause or pending resume is set.
    val routeResumed = remember(route.entryToken) { mutableStateOf(true) }
    val surfaceReady = remember(route.entryToken) { mutableStateOf(false) }
    val glViewResumed = remember(route.entryToken) { mutableStateOf(false) }
    val pendingResumeAfterSurfaceReady = remember(route.entryToken) { mutableStateOf(false) }
    // Chrome visibility and fullscreen are saveable, so a rotation that recreates the activity
    // keeps the user in the same mode.
    val chromeVisible = rememberSaveable(route.entryToken) { mutableStateOf(false) }
    val isFullscreen = rememberSaveable(route.entryToken) { mutableStateOf(false) }
    // The open quality dialog is tracked so it can be dismissed on route disposal. It is not
    // saveable because a dialog handle cannot outlive the composition.
    val qualityDialog = remember(route.entryToken) { mutableStateOf<AppDialogHandle?>(null) }
    // Not saveable, so a pending talk permission request is forgotten on recreation, while
    // talkActive below is restored.
    val talkPermissionPending = remember(route.entryToken) { mutableStateOf(false) }
    val talkActive = rememberSaveable(route.entryToken) { mutableStateOf(false) }
    // These flags are saveable and come back with their last values after recreation. The Job,
    // view, target and lease holders are plain remember and start empty again.
    val hasPreviewFrame = rememberSaveable(route.entryToken) { mutableStateOf(false) }
    val previewPausedForBackground = rememberSaveable(route.entryToken) { mutableStateOf(false) }
    val recreatePreviewHostOnResume = rememberSaveable(route.entryToken) { mutableStateOf(false) }
    val forceFreshSessionOnNextStart = rememberSaveable(route.entryToken) { mutableStateOf(false) }
    val initialPreviewAutoRetryEligible = rememberSaveable(route.entryToken) { mutableStateOf(false) }
    val initialPreviewAutoRetryConsumed = rememberSaveable(route.entryToken) { mutableStateOf(false) }
    val awaitingFullscreenRotation = rememberSaveable(route.entryToken) { mutableStateOf(false) }
    val fullscreenEntrySource = rememberSaveable(route.entryToken) { mutableStateOf<FullscreenEntrySource?>(null) }
    val fullscreenRotationLocked = rememberSaveable(route.entryToken) { mutableStateOf(false) }
    // Job handles are kept in plain remember because a Job cannot be written to a saved-state
    // bundle.
    val hideChromeJob = remember(route.entryToken) { mutableStateOf<Job?>(null) }
    val previewLifecycleJob = remember(route.entryToken) { mutableStateOf<Job?>(null) }
    val previewResumeWatchdogJob = remember(route.entryToken) { mutableStateOf<Job?>(null) }
    val previewStartWatchdogJob = remember(route.entryToken) { mutableStateOf<Job?>(null) }
    val currentStartAllowsAutoRetry = remember(route.entryToken) { mutableStateOf(false) }
    // This is the counter that onPreviewViewCreated and handleLiveViewLifecycleEvent receive as
    // renderedFrameCount. It goes up by one for each frame the render target draws. AtomicLong
    // lets the frame callback increment it without sharing a lock with readers.
    val pendingRecreateHostRetry = remember(route.entryToken) { AtomicLong(0L) }
    // These gates are reused under other names. previewReleaseAction guards the password prompt,
    // previewRestartAction guards handleLockClick, and previewStartAction guards the quality
    // dialog; all four also go to the disposer.
    val previewStartAction = remember(route.entryToken) { SingleFlightAction() }
    val previewStopAction = remember(route.entryToken) { SingleFlightAction() }
    val previewReleaseAction = remember(route.entryToken) { SingleFlightAction() }
    val previewRestartAction = remember(route.entryToken) { SingleFlightAction() }
    // Filled below; the dialog and the preview helpers read it lazily so it can re-open itself.
    val showPasswordErrorDialog = remember(route.entryToken) { Ref.ObjectRef<() -> Unit>() }
    // The fullscreen profile is used only when all four checks pass. For example, fullscreen with
    // chrome hidden but isLoading true still gets darkPreviewSystemBarProfile.
    val systemBarProfile = if (
        isFullscreen.value &&
        !chromeVisible.value &&
        !uiState.value.isError &&
        !uiState.value.isLoading
    ) {
        darkPreviewFullscreenSystemBarProfile
    } else {
        darkPreviewSystemBarProfile
    }
    // The profile is applied under the entry token, so each route entry has its own application of
    // it.
    ApplySystemBarProfile(route.entryToken, systemBarProfile)
    // The controller is not remembered and is rebuilt on every recomposition. Each instance reads
    // and writes state only through these lambdas, so every instance sees the current holder
    // values and the current activity orientation.
    val fullscreenOrientationController = PlaybackFullscreenOrientationController(
        isFullscreen = { isFullscreen.value },
        setFullscreenUi = { fullscreen, showChrome ->
            setFullscreenUi(isFullscreen, chromeVisible, scope, hideChromeJob, fullscreen, showChrome)
        },
        isAutoFullscreenSuppressed = { fullscreenRotationLocked.value },
        setAutoFullscreenSuppressed = { locked -> fullscreenRotationLocked.value = locked },
        fullscreenEntrySource = { fullscreenEntrySource.value },
        setFullscreenEntrySource = { source -> fullscreenEntrySource.value = source },
        isPendingRestoreUserOrientation = { awaitingFullscreenRotation.value },
        setPendingRestoreUserOrientation = { awaiting -> awaitingFullscreenRotation.value = awaiting },
        requestedOrientation = { activity.requestedOrientation },
        setRequestedOrientation = { orientation -> activity.requestedOrientation = orientation }
    )
    // This is assigned after the orientation controller is built but before any callback can fire.
    // Passing the variable into its own body lets the dialog re-show itself. A read before this
    // point would find the holder still empty.
    showPasswordErrorDialog.element = {
        presentPasswordErrorDialog(
            scope, previewReleaseAction, route, viewModel, context, resources, previewAccentColor,
            startedConfig, routeResumed, previewView, renderTarget, surfaceReady, glViewResumed,
            forceFreshSessionOnNextStart, hasPreviewFrame, previewPausedForBackground,
            initialPreviewAutoRetryEligible, initialPreviewAutoRetryConsumed, currentStartAllowsAutoRetry,
            preparedSessionLease, previewStartWatchdogJob, previewResumeWatchdogJob, showPasswordErrorDialog,
            surfaceHostGeneration, recreatePreviewHostOnResume, pendingResumeAfterSurfaceReady, activity,
            lifecycleOwner, previewLifecycleJob
        )
    }
    // Every holder goes to the lifecycle handler, and pendingRecreateHostRetry takes the
    // renderedFrameCount slot.
    LegacyViewLifecycleEffect(onEvent = { event ->
        handleLiveViewLifecycleEvent(
            activity, viewModel, pendingRecreateHostRetry, routeResumed, recreatePreviewHostOnResume,
            forceFreshSessionOnNextStart, surfaceHostGeneration, previewStartWatchdogJob, surfaceReady,
            glViewResumed, previewView, renderTarget, hasPreviewFrame, previewPausedForBackground,
            pendingResumeAfterSurfaceReady, scope, previewResumeWatchdogJob, lifecycleOwner,
            currentStartAllowsAutoRetry, startedConfig, previewLifecycleJob, initialPreviewAutoRetryEligible,
            initialPreviewAutoRetryConsumed, preparedSessionLease, route, showPasswordErrorDialog, talkActive,
            hideChromeJob, event
        )
    })
    CollectUiEventsWithLifecycle(viewModel.uiEvent, onUiEvent)
    // While this composable is in composition, system back goes through handleLiveViewBack, never
    // straight to the navigator.
    BackHandler {
        handleLiveViewBack(
            activity, isFullscreen, fullscreenOrientationController, navigationState, route, onNavigateUp,
            hasPreviewFrame
        )
    }
    // Starts the preview as soon as the view model enters its loading phase.
    LaunchedEffect(uiState.value.isLoading, uiState.value.isError) {
        // Only isLoading and isError are keys. isSwitchingQuality and previewPausedForBackground
        // are read once when the effect runs, so a change in either one alone does not re-run it.
        // For example, if loading starts during a quality switch, no start happens here even after
        // the switch ends, and only the second effect can then start the preview.
        if (
            !previewPausedForBackground.value &&
            !uiState.value.isError &&
            uiState.value.isLoading &&
            !uiState.value.isSwitchingQuality
        ) {
            // A single change in isError re-runs both effects, so startPreview can be reached
            // twice in a row with identical arguments, including the trailing false.
            startPreview(
                viewModel, scope, startedConfig, routeResumed, previewView, renderTarget, surfaceReady,
                glViewResumed, forceFreshSessionOnNextStart, hasPreviewFrame, previewPausedForBackground,
                initialPreviewAutoRetryEligible, initialPreviewAutoRetryConsumed, currentStartAllowsAutoRetry,
                preparedSessionLease, previewStartWatchdogJob, previewResumeWatchdogJob, route,
                showPasswordErrorDialog, surfaceHostGeneration, recreatePreviewHostOnResume,
                pendingResumeAfterSurfaceReady, activity, lifecycleOwner, previewLifecycleJob, false
            )
        }
    }
    // Starts the preview once the render surface, GL view and route are all ready.
    LaunchedEffect(
        viewModel.previewConfigOrNull,
        renderTarget.value,
        uiState.value.isError,
        previewPausedForBackground.value,
        surfaceReady.value,
        routeResumed.value,
        glViewResumed.value
    ) {
        // All seven conditions must hold at once. For example, with a non-null render target,
        // surfaceReady and glViewResumed true, the route resumed, no background pause, no error,
        // no quality switch and a non-null previewConfigOrNull, startPreview is called. If any one
        // of these is false, nothing happens.
        if (
            !previewPausedForBackground.value &&
            !uiState.value.isError &&
            !uiState.value.isSwitchingQuality &&
            routeResumed.value &&
            renderTarget.value != null &&
            surfaceReady.value &&
            glViewResumed.value &&
            viewModel.previewConfigOrNull != null
        ) {
            startPreview(
                viewModel, scope, startedConfig, routeResumed, previewView, renderTarget, surfaceReady,
                glViewResumed, forceFreshSessionOnNextStart, hasPreviewFrame, previewPausedForBackground,
                initialPreviewAutoRetryEligible, initialPreviewAutoRetryConsumed, currentStartAllowsAutoRetry,
                preparedSessionLease, previewStartWatchdogJob, previewResumeWatchdogJob, route,
                showPasswordErrorDialog, surfaceHostGeneration, recreatePreviewHostOnResume,
                pendingResumeAfterSurfaceReady, activity, lifecycleOwner, previewLifecycleJob, false
            )
        }
    }
    // The logger is read from ServiceLocator on every recomposition and passed to the screen.
    val logger = ServiceLocator.logger
    // All arguments are positional, so their order must match LiveViewScreen's parameter list. Two
    // no-argument lambdas swapped by mistake would still compile and just wire the wrong buttons.
    LiveViewScreen(
        uiState.value,
        logger,
        surfaceHostGeneration.intValue,
        chromeVisible.value,
        isFullscreen.value,
        { navigateUpWithThumbnailRefreshIfNeeded(navigationState, route, onNavigateUp, hasPreviewFrame) },
        {
            // Reload receives the same shared holders as the start effects, so it works on the
            // same preview state.
            reloadPreview(
                viewModel, initialPreviewAutoRetryEligible, startedConfig, previewPausedForBackground,
                pendingResumeAfterSurfaceReady, scope, routeResumed, previewView, renderTarget, surfaceReady,
                glViewResumed, forceFreshSessionOnNextStart, hasPreviewFrame, initialPreviewAutoRetryConsumed,
                currentStartAllowsAutoRetry, preparedSessionLease, previewStartWatchdogJob,
                previewResumeWatchdogJob, route, showPasswordErrorDialog, surfaceHostGeneration,
                recreatePreviewHostOnResume, activity, lifecycleOwner, previewLifecycleJob
            )
        },
        { view ->
            onPreviewViewCreated(
                previewView, surfaceReady, glViewResumed, pendingRecreateHostRetry, viewModel, renderTarget,
                routeResumed, previewPausedForBackground, pendingResumeAfterSurfaceReady, view
            )
        },
        { view -> onPreviewViewReleased(previewView, surfaceReady, glViewResumed, renderTarget, view) },
        LiveViewRouteEntryBooleanCallback(
            startedConfig, routeResumed, previewView, renderTarget, surfaceReady, glViewResumed, activity, viewModel,
            pendingRecreateHostRetry, forceFreshSessionOnNextStart, hasPreviewFrame, surfaceHostGeneration,
            previewPausedForBackground, initialPreviewAutoRetryEligible, initialPreviewAutoRetryConsumed, scope,
            currentStartAllowsAutoRetry, lifecycleOwner, preparedSessionLease, previewStartWatchdogJob,
            previewResumeWatchdogJob, recreatePreviewHostOnResume, pendingResumeAfterSurfaceReady,
            previewLifecycleJob, route, showPasswordErrorDialog
        ),
        { toggleChrome(isFullscreen, chromeVisible, scope, hideChromeJob) },
        { toggleFullscreen(isFullscreen, fullscreenOrientationController) },
        { handleMuteClick(viewModel, isFullscreen, chromeVisible, scope, hideChromeJob) },
        { handleTalkPress(hideChromeJob, activity, talkActive, talkPermissionPending, viewModel, resources) },
        { handleTalkRelease(viewModel, talkActive, isFullscreen, chromeVisible, scope, hideChromeJob) },
        { handleCaptureClick(viewModel, isFullscreen, chromeVisible, scope, hideChromeJob) },
        { handleRecordClick(viewModel, isFullscreen, chromeVisible, scope, hideChromeJob) },
        { handleFlipHClick(viewModel, isFullscreen, chromeVisible, scope, hideChromeJob) },
        { handleFlipVClick(viewModel, isFullscreen, chromeVisible, scope, hideChromeJob) },
        { handleBrightnessClick(viewModel, isFullscreen, chromeVisible, scope, hideChromeJob) },
        { handleSaturationClick(viewModel, isFullscreen, chromeVisible, scope, hideChromeJob) },
        { value -> handleBrightnessSeekStop(viewModel, isFullscreen, chromeVisible, scope, hideChromeJob, value) },
        { value -> handleSaturationSeekStop(viewModel, isFullscreen, chromeVisible, scope, hideChromeJob, value) },
        { handleLedClick(viewModel, isFullscreen, chromeVisible, scope, hideChromeJob) },
        { handleLightClick(viewModel, isFullscreen, chromeVisible, scope, hideChromeJob) },
        {
            // The lock action gets previewRestartAction as its single-flight gate.
            handleLockClick(
                scope, previewRestartAction, viewModel, resources, isFullscreen, chromeVisible, hideChromeJob
            )
        },
        {
            // previewStartAction gates opening the quality dialog. The builder lambda also
            // receives previewStartAction and previewStopAction, so the dialog it builds can
            // release the same gate when it closes.
            handleQualityAction(
                previewStartAction, scope, viewModel, qualityDialog,
                { options ->
                    buildQualityDialog(
                        viewModel, qualityDialog, previewStopAction, scope, startedConfig, hasPreviewFrame,
                        previewStartWatchdogJob, previewPausedForBackground, recreatePreviewHostOnResume,
                        previewResumeWatchdogJob, pendingResumeAfterSurfaceReady, forceFreshSessionOnNextStart,
                        activity, lifecycleOwner, currentStartAllowsAutoRetry, previewLifecycleJob,
                        surfaceHostGeneration, surfaceReady, glViewResumed, previewView, renderTarget, routeResumed,
                        initialPreviewAutoRetryEligible, initialPreviewAutoRetryConsumed, preparedSessionLease, route,
                        showPasswordErrorDialog, context, previewStartAction, options
                    )
                },
                isFullscreen, chromeVisible, hideChromeJob
            )
        },
        { handleCloudTipClick(viewModel, isFullscreen, chromeVisible, scope, hideChromeJob) },
        { orientation -> syncFullscreenForOrientation(fullscreenOrientationController, orientation) }
    )
    // The key is entryToken, so the disposer runs when the route leaves composition and also when
    // the token changes, before the new entry's effect starts. Because the disposer call is the
    // last expression, it must produce the DisposableEffectResult that DisposableEffect requires.
    DisposableEffect(route.entryToken) {
        // The disposer gets the four gates, the open quality dialog handle and the remaining
        // preview holders.
        LiveViewRouteDisposer(
            fullscreenOrientationController, activity, route, previewStartAction, previewStopAction,
            previewReleaseAction, previewRestartAction, routeResumed, hideChromeJob, previewStartWatchdogJob,
            previewResumeWatchdogJob, previewView, glViewResumed, preparedSessionLease, viewModel, lifecycleOwner,
            currentStartAllowsAutoRetry, previewPausedForBackground, pendingResumeAfterSurfaceReady,
            hasPreviewFrame, startedConfig, previewLifecycleJob, qualityDialog, surfaceReady, renderTarget
        )
    }
}

/**
 * Routes the host lifecycle to the resume, pause and stop handlers. Other events change nothing.
 */
internal fun handleLiveViewLifecycleEvent(
    activity: MainActivity,
    viewModel: LiveViewViewModel,
    renderedFrameCount: AtomicLong,
    routeResumed: MutableState<Boolean>,
    recreatePreviewHostOnResume: MutableState<Boolean>,
    forceFreshSessionOnNextStart: MutableState<Boolean>,
    surfaceHostGeneration: MutableIntState,
    previewStartWatchdogJob: MutableState<Job?>,
    surfaceReady: MutableState<Boolean>,
    glViewResumed: MutableState<Boolean>,
    previewView: MutableState<DisplayManagerView?>,
    renderTarget: MutableState<YuvRenderTarget?>,
    hasPreviewFrame: MutableState<Boolean>,
    previewPausedForBackground: MutableState<Boolean>,
    pendingResumeAfterSurfaceReady: MutableState<Boolean>,
    scope: CoroutineScope,
    previewResumeWatchdogJob: MutableState<Job?>,
    lifecycleOwner: LifecycleOwner,
    currentStartAllowsAutoRetry: MutableState<Boolean>,
    startedConfig: MutableState<LivePreviewConfig?>,
    previewLifecycleJob: MutableState<Job?>,
    initialPreviewAutoRetryEligible: MutableState<Boolean>,
    initialPreviewAutoRetryConsumed: MutableState<Boolean>,
    preparedSessionLease: MutableState<PpcsSessionLease?>,
    route: LiveViewRoute,
    showPasswordErrorDialog: Ref.ObjectRef<() -> Unit>,
    talkActive: MutableState<Boolean>,
    hideChromeJob: MutableState<Job?>,
    event: Lifecycle.Event,
) {
    // ON_CREATE, ON_START, ON_DESTROY and ON_ANY reach the else branch.
    when (event) {
        // Only the resume path gets the frame counter, the route, the lease and
        // showPasswordErrorDialog, because resume may start the preview again.
        Lifecycle.Event.ON_RESUME -> handleViewResumed(
            activity, viewModel, renderedFrameCount, routeResumed, recreatePreviewHostOnResume,
            forceFreshSessionOnNextStart, surfaceHostGeneration, previewStartWatchdogJob, surfaceReady, glViewResumed,
            previewView, renderTarget, hasPreviewFrame, previewPausedForBackground, pendingResumeAfterSurfaceReady,
            scope, previewResumeWatchdogJob, lifecycleOwner, currentStartAllowsAutoRetry, startedConfig,
            previewLifecycleJob, initialPreviewAutoRetryEligible, initialPreviewAutoRetryConsumed,
            preparedSessionLease, route, showPasswordErrorDialog
        )
        // Only the pause path receives talkActive and hideChromeJob.
        Lifecycle.Event.ON_PAUSE -> handleViewPaused(
            viewModel, activity, routeResumed, talkActive, hideChromeJob, previewStartWatchdogJob,
            previewResumeWatchdogJob, hasPreviewFrame, previewPausedForBackground, previewView, glViewResumed, scope,
            previewLifecycleJob, pendingResumeAfterSurfaceReady, lifecycleOwner, currentStartAllowsAutoRetry,
            startedConfig
        )
        // After a stop the host is rebuilt on the next resume.
        Lifecycle.Event.ON_STOP -> handleViewStopped(
            viewModel, activity, recreatePreviewHostOnResume, previewStartWatchdogJob, previewResumeWatchdogJob,
            currentStartAllowsAutoRetry, previewPausedForBackground, pendingResumeAfterSurfaceReady, hasPreviewFrame,
            startedConfig, previewLifecycleJob, lifecycleOwner
        )
        else -> Unit
    }
}

/**
 * Back closes an open dialog first, then leaves fullscreen, and only then navigates up.
 */
internal fun handleLiveViewBack(
    activity: MainActivity,
    isFullscreen: MutableState<Boolean>,
    fullscreenOrientationController: PlaybackFullscreenOrientationController,
    navigationState: LookCamNavigationState,
    route: LiveViewRoute,
    onNavigateUp: () -> Unit,
    hasPreviewFrame: MutableState<Boolean>,
) {
    // A true result means a dialog took this back press, so fullscreen and navigation stay as they
    // are.
    if (consumeDialogBackIfNeeded(activity)) {
        return
    }
    if (isFullscreen.value) {
        // In fullscreen, back only asks the controller to leave fullscreen, and the user stays on
        // the route.
        requestExitFullscreen(fullscreenOrientationController)
    } else {
        // hasPreviewFrame is passed along to the navigate-up helper.
        navigateUpWithThumbnailRefreshIfNeeded(navigationState, route, onNavigateUp, hasPreviewFrame)
    }
}

/**
 * Binds a new preview view: it shows one exclusive display, and each decoded frame is drawn into
 * whichever view is current and counted for the resume watchdog.
 */
internal fun onPreviewViewCreated(
    previewView: MutableState<DisplayManagerView?>,
    surfaceReady: MutableState<Boolean>,
    glViewResumed: MutableState<Boolean>,
    renderedFrameCount: AtomicLong,
    viewModel: LiveViewViewModel,
    renderTarget: MutableState<YuvRenderTarget?>,
    routeResumed: MutableState<Boolean>,
    previewPausedForBackground: MutableState<Boolean>,
    pendingResumeAfterSurfaceReady: MutableState<Boolean>,
    view: DisplayManagerView,
) {
    // The holder is set first because the render callback below looks up the view through
    // previewView.value on each frame.
    previewView.value = view
    // A new view has not yet reported its surface, so both flags go back to false. The second
    // start effect needs both to be true, so a start waits for this view.
    surfaceReady.value = false
    glViewResumed.value = false
    view.setDisplayNum(1)
    view.setLayout(1)
    view.setExclusive(true)
    view.setVideoGestureEnabled(true)
    view.setTouchHandlingEnabled(true)
    // The view is set never to take focus, including focus in touch mode, while touch and gesture
    // handling stay on.
    view.isFocusable = false
    view.isFocusableInTouchMode = false
    // The callback reads the holder on every frame instead of capturing view. When the holder is
    // null, the frame is dropped before it is counted.
    renderTarget.value = YuvRenderTarget { yuv, width, height ->
        val currentView = previewView.value ?: return@YuvRenderTarget
        // The counter goes up before drawing. It counts frames handed to a live view, not frames
        // confirmed on screen.
        renderedFrameCount.incrementAndGet()
        currentView.currentDisplay().displayVideo(yuv, width, height, 0)
        currentView.requestFrameRender()
        // This is called once per drawn frame, not only for the first frame.
        viewModel.dismissLoadingAfterFrameRenderIfNeeded()
    }
    // Otherwise the lifecycle or surface-ready paths resume the host.
    if (routeResumed.value && !previewPausedForBackground.value && !pendingResumeAfterSurfaceReady.value) {
        // The host is resumed here only when all three checks pass. For example, with routeResumed
        // true, no background pause and no pending resume, it resumes at once under the reason
        // string shown. If a resume is pending, it is left to the surface-ready path.
        resumePreviewHost(previewView, surfaceReady, glViewResumed, "preview.createdWhileResumed")
    }
}

/**
 * Asks for the device password once at a time; confirming saves it and restarts the preview.
 */
internal fun presentPasswordErrorDialog(
    scope: CoroutineScope,
    passwordErrorDialogAction: SingleFlightAction,
    route: LiveViewRoute,
    viewModel: LiveViewViewModel,
    context: Context,
    resources: Resources,
    dialogMaskColor: Int,
    startedConfig: MutableState<LivePreviewConfig?>,
    routeResumed: MutableState<Boolean>,
    previewView: MutableState<DisplayManagerView?>,
    renderTarget: MutableState<YuvRenderTarget?>,
    surfaceReady: MutableState<Boolean>,
    glViewResumed: MutableState<Boolean>,
    forceFreshSessionOnNextStart: MutableState<Boolean>,
    hasPreviewFrame: MutableState<Boolean>,
    previewPausedForBackground: MutableState<Boolean>,
    initialPreviewAutoRetryEligible: MutableState<Boolean>,
    initialPreviewAutoRetryConsumed: MutableState<Boolean>,
    currentStartAllowsAutoRetry: MutableState<Boolean>,
    preparedSessionLease: MutableState<PpcsSessionLease?>,
    previewStartWatchdogJob: MutableState<Job?>,
    previewResumeWatchdogJob: MutableState<Job?>,
    showPasswordErrorDialog: Ref.ObjectRef<() -> Unit>,
    surfaceHostGeneration: MutableIntState,
    recreatePreviewHostOnResume: MutableState<Boolean>,
    pendingResumeAfterSurfaceReady: MutableState<Boolean>,
    activity: MainActivity,
    lifecycleOwner: LifecycleOwner,
    previewLifecycleJob: MutableState<Job?>,
) {
    // The gate comes from the caller as previewReleaseAction, and the disposer receives the same
    // object. showPasswordErrorDialog is passed into the prompt so the prompt can present the
    // dialog again through the same holder.
    scope.launchSingleFlight(passwordErrorDialogAction) {
        liveViewRouteEntryPasswordPrompt(
            route, viewModel, context, resources, dialogMaskColor, scope, startedConfig, routeResumed, previewView,
            renderTarget, surfaceReady, glViewResumed, forceFreshSessionOnNextStart, hasPreviewFrame,
            previewPausedForBackground, initialPreviewAutoRetryEligible, initialPreviewAutoRetryConsumed,
            currentStartAllowsAutoRetry, preparedSessionLease, previewStartWatchdogJob, previewResumeWatchdogJob,
            showPasswordErrorDialog, surfaceHostGeneration, recreatePreviewHostOnResume,
            pendingResumeAfterSurfaceReady, activity, lifecycleOwner, previewLifecycleJob
        )
    }
}

/**
 * A second tap while options load or a dialog is open does nothing. The action is released when
 * no options arrive, or by the dialog when it closes.
 */
internal fun showQualityDialog(
    qualityDialogAction: SingleFlightAction,
    scope: CoroutineScope,
    model: LiveViewViewModel,
    qualityDialog: MutableState<AppDialogHandle?>,
    openQuality: (List<LiveStreamOption>) -> AppDialogHandle,
) {
    // A failed acquire returns without touching the gate. For example, a double tap finds the
    // action already held, and the second tap does nothing.
    if (!qualityDialogAction.tryAcquire()) {
        return
    }
    scope.launch {
        // This suspends until the options are loaded. The gate stays held the whole time, so taps
        // made during loading are ignored.
        val options = model.ensureStreamOptionsLoaded()
        // An empty list releases the gate, so the next tap tries the load again.
        if (options.isEmpty()) {
            qualityDialogAction.release()
            return@launch
        }
        // Any previous handle is dismissed before it is replaced, so the holder tracks at most one
        // open quality dialog.
        qualityDialog.value?.dismiss()
        // The new handle is stored so the disposer can dismiss the dialog if the route goes away
        // while it is open.
        qualityDialog.value = openQuality(options)
    }
}

/**
 * Only an explicit confirm opens the lock; cancel or dismiss does nothing.
 */
internal fun showLockConfirmDialog(
    scope: CoroutineScope,
    lockConfirmAction: SingleFlightAction,
    model: LiveViewViewModel,
    resources: Resources,
) {
    // The alert and the lock call both run inside the gated coroutine that lockConfirmAction
    // guards.
    scope.launchSingleFlight(lockConfirmAction) {
        // alert suspends until the user answers or closes the dialog.
        val result = ServiceLocator.dialogs.alert(
            AlertSpec {
                title = resources.getString(R.string.global_tip).asUiText()
                message = resources.getString(R.string.dev_lock_confirm_message).asUiText()
                // The ids "unlock" and "cancel" label the two buttons, but the code below checks
                // only the AlertResult value, not the id.
                confirm("unlock", resources.getString(R.string.dev_lock_confirm_action))
                cancel("cancel", resources.getString(R.string.global_cancel))
            }
        )
        // Only AlertResult.Confirmed calls onLockClick. Every other result ends the coroutine with
        // no change.
        if (result == AlertResult.Confirmed) {
            model.onLockClick()
        }
    }
}

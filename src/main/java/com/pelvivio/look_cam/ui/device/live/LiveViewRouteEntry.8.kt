/*
 * Hosts the live preview screen for one device and ties the preview's start and stop to the
 * lifecycle, the dialogs, fullscreen and settings navigation. A view model keyed by device id owns
 * the stream state, while the remembered state holders below carry the preview's progress between
 * callbacks; most are keyed on the model, so a new model instance starts them fresh.
 * startPreviewSession gets or reuses a session lease and then posts the real start to the main
 * looper, where it runs in the lifecycle owner's scope. The dispose block cancels pending jobs and
 * posts before it stops the preview and releases the prepared lease.
 */
package com.pelvivio.look_cam.ui.device.live

import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelvivio.dialog.api.alert
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.result.AlertResult
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.LiveViewRoute
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewConfig
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease
import com.pelvivio.look_cam.ui.common.PlaybackFullscreenOrientationController
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import com.pelvivio.look_cam.ui.dialog.AppDialogHandle
import com.pelvivio.look_cam.ui.dialog.consumeDialogBackIfNeeded
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

@Composable
fun LiveViewRouteEntry(
    route: LiveViewRoute,
    navigationState: LookCamNavigationState,
    navigateBack: () -> Boolean,
    navigateUp: () -> Unit,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val activity = remember(context) { context.findMainActivity() }
    val app = remember(context) { context.applicationContext as LookCamApp }
    // The key "live-<deviceId>" gives each device its own view model in the same store, and the
    // factory receives the application and the device id.
    val model: LiveViewViewModel = viewModel(
        key = "live-${route.deviceId}",
        factory = LiveViewViewModelFactory(app, route.deviceId),
    )
    // Incremented once per frame handed to the render target, before the frame is drawn, and
    // passed to the screen as a frame counter.
    val frameCount = remember(model) { AtomicLong(0L) }
    val dialogs = ServiceLocator.dialogs
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val isFullscreen = remember(model) { mutableStateOf(false) }
    val fullscreenController = remember(activity) { PlaybackFullscreenOrientationController(activity) }
    // Main-looper handler used only to post preview starts. Dispose clears its queue, so a start
    // posted but not yet run never launches.
    val readyHost = remember { Handler(Looper.getMainLooper()) }
    val qualityDialog = remember(model) { mutableStateOf<AppDialogHandle?>(null) }
    // Guards against stacking quality dialogs. showQualityDialog releases it itself only when no
    // stream options are loaded.
    val qualityDialogAction = remember(model) { SingleFlightAction() }
    val qualitySwitchAction = remember(model) { SingleFlightAction() }
    val lockConfirmAction = remember(model) { SingleFlightAction() }
    val trimAction = remember(model) { SingleFlightAction() }
    // The state holders from here on are shared by reference with startLivePreview and
    // stopLivePreview, which read and write them, so a new holder here is a separate value for
    // those calls.
    val startedConfig = remember(model) { mutableStateOf<LivePreviewConfig?>(null) }
    val hasPreviewFrame = remember(model) { mutableStateOf(false) }
    val previewStartWatchdogJob = remember(model) { mutableStateOf<Job?>(null) }
    val previewPausedForBackground = remember(model) { mutableStateOf(false) }
    val recreatePreviewHostOnResume = remember(model) { mutableStateOf(false) }
    val previewResumeWatchdogJob = remember(model) { mutableStateOf<Job?>(null) }
    val pendingResumeAfterSurfaceReady = remember(model) { mutableStateOf(false) }
    val forceFreshSessionOnNextStart = remember(model) { mutableStateOf(false) }
    val currentStartAllowsAutoRetry = remember(model) { mutableStateOf(false) }
    val previewLifecycleJob = remember(model) { mutableStateOf<Job?>(null) }
    val previewStartJob = remember(model) { mutableStateOf<Job?>(null) }
    val surfaceHostGeneration = remember(model) { mutableIntStateOf(0) }
    val surfaceReady = remember(model) { mutableStateOf(false) }
    val glViewResumed = remember(model) { mutableStateOf(false) }
    val previewView = remember(model) { mutableStateOf<DisplayManagerView?>(null) }
    val renderTarget = remember(model) { mutableStateOf<YuvRenderTarget?>(null) }
    val routeResumed = remember(model) { mutableStateOf(false) }
    // Both flags start as "eligible, not consumed". The callback passed to startLivePreview flips
    // them, which ends the automatic bounded retry for the rest of this model's life.
    val initialPreviewAutoRetryEligible = remember(model) { mutableStateOf(true) }
    val initialPreviewAutoRetryConsumed = remember(model) { mutableStateOf(false) }
    // Lease kept across starts. A forced start reuses it before acquiring a new one, and dispose
    // releases it and destroys the bridge.
    val preparedSessionLease = remember(model) { mutableStateOf<PpcsSessionLease?>(null) }
    val thumbnailRefreshPending = remember(model) { mutableStateOf(false) }
    // #region agent log
    DisposableEffect(route.deviceId) {
        onThread(
            name = "ipc-ppcs-bridge-init",
            dispatcher = Dispatchers.IO,
            tag = "SystemApi",
            traceId = "stream.ipc.foreground",
            flowId = "ipc_lan_validate:${route.deviceId}",
            stage = "foreground_config_stage",
            attrs = mapOf(
                "configStage" to "reference_init_required",
                "timeoutMs" to "3000",
                "deviceId" to route.deviceId,
            ),
        ) {
            runCatching { PpcsBridge.initDetectGwProtocol(3000) }
                .onSuccess {
                    logSystemApi(
                        level = LogLevel.INFO,
                        traceId = "stream.ipc.foreground",
                        flowId = "ipc_lan_validate:${route.deviceId}",
                        stage = "foreground_config_stage",
                        message = "init_detect_gw_protocol_done",
                        attrs = mapOf(
                            "configStage" to "reference_init_done",
                            "deviceId" to route.deviceId,
                        ),
                    )
                }.onFailure { throwable ->
                    logSystemApi(
                        level = LogLevel.WARN,
                        traceId = "stream.ipc.foreground",
                        flowId = "ipc_lan_validate:${route.deviceId}",
                        stage = "foreground_config_stage",
                        message = "init_detect_gw_protocol_failed",
                        attrs = mapOf(
                            "configStage" to "reference_init_required",
                            "deviceId" to route.deviceId,
                        ),
                        throwable = throwable,
                    )
                }
        }
        // Nothing is undone or cancelled when the device id changes or the route leaves.
        onDispose {}
    }
    // #endregion
    val retryLivePreviewChip = stringResource(R.string.live_retry)
    val restartLivePreviewChip = stringResource(R.string.live_retry_no_session)
    // Remembered per device id, so a recomposition reuses the same lambda and device id.
    var showPasswordErrorDialog: () -> Unit = remember<() -> Unit>(route.deviceId) {
        { showDeviceAuthErrorDialog(dialogs, route.deviceId) }
    }
    // The predicate counts a dialog as active when an alert continuation is pending; otherwise it
    // asks whether the managed dialog session is still active. dialogSync is handed to the
    // settings transition below.
    val dialogSync = rememberSyncController(model.dialogId) { snapshot ->
        if (snapshot.alertDialogContinuation != null) {
            return@rememberSyncController true
        }
        isManagedDialogActive(snapshot.dialogId, snapshot.dialogSession)
    }

    // Returns at once if a quality dialog request is already in flight. When no options are
    // loaded, the action is released so a later tap can try again.
    fun showQualityDialog() {
        if (!qualityDialogAction.tryAcquire()) {
            return
        }
        scope.launch {
            val options = model.ensureStreamOptionsLoaded()
            if (options.isEmpty()) {
                qualityDialogAction.release()
                return@launch
            }
            // Any earlier dialog handle is dismissed before the new one replaces it, so at most
            // one handle is held in qualityDialog.
            qualityDialog.value?.dismiss()
            qualityDialog.value = buildQualityDialog(options)
        }
    }

    fun showLockConfirmDialog() {
        // Single-flight: taps while the alert is showing start no second alert. Only an explicit
        // Confirmed result calls onLockClick, and cancel or any other result does nothing.
        scope.launchSingleFlight(lockConfirmAction) {
            val result = ServiceLocator.dialogs.alert(
                AlertSpec {
                    title = resources.getString(R.string.global_tip).asUiText()
                    message = resources.getString(R.string.dev_lock_confirm_message).asUiText()
                    confirm("unlock", resources.getString(R.string.dev_lock_confirm_action))
                    cancel("cancel", resources.getString(R.string.global_cancel))
                }
            )
            if (result == AlertResult.Confirmed) {
                model.onLockClick()
            }
        }
    }

    // Reacts only to ApplicationForeground events. Nothing happens unless the preview was paused
    // for background and no resume is already waiting on the surface.
    LaunchedEffect(model) {
        model.environment
            .filterIsInstance<LiveViewEnvironmentEvent.ApplicationForeground>()
            .collect {
                if (
                    isPreviewPausedForBackground(previewPausedForBackground) &&
                    !isPendingResumeAfterSurfaceReady(pendingResumeAfterSurfaceReady)
                ) {
                    // Makes the next resume rebuild the surface host texture, even when the
                    // immediate resume below does not run.
                    recreatePreviewHostOnResume.value = true
                    logLiveViewStartDiagnostic(
                        stage = "preview.resume.foreground",
                        deviceId = route.deviceId,
                        message = "应用回到前台，进入 live-view 预览恢复链，并强制重建 SurfaceHost Texture",
                        state = model.state.value,
                    )
                    // An immediate resume needs a frame already shown, a ready surface and a live
                    // preview view. If any is missing, the resume happens later through the
                    // recreate flag.
                    if (isPreviewFrameReady(hasPreviewFrame) && isSurfaceReady(surfaceReady)) {
                        previewView.value?.let { view ->
                            resumePreviewHost(
                                previewView = previewView,
                                surfaceReady = surfaceReady,
                                glViewResumed = glViewResumed,
                                reason = "preview.resume.foreground.immediate",
                            )
                        }
                    }
                }
            }
    }

    // Turns each transient-message effect into a short toast. A UDP restore failure shows the
    // retry text, and a missing session shows the restart text.
    LaunchedEffect(model) {
        model.chrome
            .filterIsInstance<LiveViewChromeEffect.ShowTransientMessage>()
            .collect { message ->
                val toastText = when (message.kind) {
                    LiveViewChromeToastKind.UdpRestoreFailed -> retryLivePreviewChip
                    LiveViewChromeToastKind.MissingPreviewSession -> restartLivePreviewChip
                }
                appDisplay.toast(toastText, AppDisplay.ToastLength.Short)
            }
    }

    // Decides whether this start may force a fresh session and use the automatic bounded retry,
    // then hands the start to the main looper. For example, trigger "preview.surface.ready" with
    // eligible=true and consumed=false allows the retry and forces a fresh session. Any other
    // trigger forces a fresh session only when forceFreshSessionOnNextStart is set, and it never
    // gets the retry.
    suspend fun startPreviewSession(trigger: String) {
        val allowAutomaticBoundedRetry =
            (trigger == "preview.lifecycle.resume" ||
                trigger == "preview.surface.ready" ||
                trigger == "preview.surface.ready.timeout") &&
                initialPreviewAutoRetryEligible.value &&
                !initialPreviewAutoRetryConsumed.value
        val startAllowsAutoRetry = allowAutomaticBoundedRetry
        val startForceFreshSession =
            allowAutomaticBoundedRetry || forceFreshSessionOnNextStart.value
        val sessionLease: PpcsSessionLease?
        if (startForceFreshSession) {
            // Opens the bounded initial-connect window. Every forced path later closes it with
            // finalizeBoundedPpcsInitialConnectWindow.
            beginBoundedPpcsInitialConnectWindow(
                deviceId = route.deviceId,
                trigger = trigger,
                state = model.state.value,
            )
            sessionLease = try {
                // The lease must arrive within PPCS_INITIAL_CONNECT_BUDGET_MILLIS. A timeout gives
                // null, as does any thrown error caught below, and both lead to the hard_deadline
                // exit.
                withTimeoutOrNull(PPCS_INITIAL_CONNECT_BUDGET_MILLIS) {
                    val acquiredLease = preparedSessionLease.value
                        ?: PpcsSessionLease.acquire(
                            context = context,
                            deviceId = route.deviceId,
                            purpose = "live_view_preview_refresh:$trigger",
                            forceFresh = true,
                        )
                    // Stored so later starts reuse this lease and dispose releases it.
                    preparedSessionLease.value = acquiredLease
                    acquiredLease
                }
            } catch (throwable: Throwable) {
                logPpcsInitialConnectWindowFailure(
                    deviceId = route.deviceId,
                    state = model.state.value,
                    trigger = trigger,
                    throwable = throwable,
                )
                null
            }
            // Without a lease the force flag is cleared, the window closes as hard_deadline, and
            // nothing is posted, so no preview start follows.
            if (sessionLease == null) {
                forceFreshSessionOnNextStart.value = false
                finalizeBoundedPpcsInitialConnectWindow(
                    deviceId = route.deviceId,
                    outcome = "hard_deadline",
                    state = model.state.value,
                    trigger = trigger,
                )
                return
            }
            logPpcsLeaseAcquired(
                deviceId = route.deviceId,
                state = model.state.value,
                trigger = trigger,
                sessionLease = sessionLease,
            )
        } else {
            // Non-forced starts reuse whatever lease was prepared earlier, which may be null.
            sessionLease = preparedSessionLease.value
        }
        // The start is posted to the main looper and run in the lifecycle owner's scope, so this
        // function returns before the preview starts. Dispose removes a pending post and cancels
        // the start.
        readyHost.post {
            // Stored so dispose can cancel a start that is already running.
            previewStartJob.value = lifecycleOwner.lifecycleScope.launch {
                // The state is read once at post time for the scope diagnostic. It may differ from
                // the state when startPreviewSession was called.
                val previewScopeSnapshot = model.state.value
                logPreviewScopeInvalid(
                    preparedSessionLease = preparedSessionLease,
                    lifecycleState = lifecycleOwner.lifecycle.currentState,
                    previewState = previewScopeSnapshot.phase.name,
                    previewFirmware = previewScopeSnapshot.cachedFirmware,
                    lastErrorCode = previewScopeSnapshot.lastError?.code,
                    lastErrorStage = previewScopeSnapshot.lastError?.stage,
                )
                try {
                    // Runs inside the posted coroutine (scope = this), so cancelling
                    // previewStartJob also cancels what startLivePreview launches in that scope.
                    startLivePreview(
                        device = model.device,
                        model = model,
                        config = buildLivePreviewConfig(model),
                        blockedMessageRes = R.string.zero_not_started,
                        deviceId = route.deviceId,
                        scope = this,
                        startedConfig = startedConfig,
                        hasPreviewFrame = hasPreviewFrame,
                        previewStartWatchdogJob = previewStartWatchdogJob,
                        previewPausedForBackground = previewPausedForBackground,
                        recreatePreviewHostOnResume = recreatePreviewHostOnResume,
                        previewResumeWatchdogJob = previewResumeWatchdogJob,
                        pendingResumeAfterSurfaceReady = pendingResumeAfterSurfaceReady,
                        forceFreshSessionOnNextStart = forceFreshSessionOnNextStart,
                        allowAutoRetry = startAllowsAutoRetry,
                        surfaceReady = surfaceReady,
                        previewView = previewView,
                        trigger = trigger,
                        onBoundedSuccessOutcome = { outcome ->
                            finalizeBoundedPpcsInitialConnectWindow(
                                deviceId = route.deviceId,
                                outcome = outcome,
                                state = model.state.value,
                                trigger = trigger,
                            )
                        },
                        sessionLease = sessionLease,
                        initialPreviewAutoRetryEligible = initialPreviewAutoRetryEligible,
                        initialPreviewAutoRetryConsumed = initialPreviewAutoRetryConsumed,
                        onInitialPreviewAutoRetryStarted = {
                            initialPreviewAutoRetryEligible.value = false
                            initialPreviewAutoRetryConsumed.value = true
                            forceFreshSessionOnNextStart.value = false
                        }
                    )
                } catch (throwable: Throwable) {
                    // Any start failure clears the force flag. A forced start closes its window
                    // and swallows the error. A non-forced start logs it.
                    forceFreshSessionOnNextStart.value = false
                    // A forced start closes the bounded window and returns, even on cancellation.
                    if (startForceFreshSession) {
                        finalizeBoundedPpcsInitialConnectWindow(
                            deviceId = route.deviceId,
                            outcome = "hard_deadline",
                            state = model.state.value,
                            trigger = trigger,
                        )
                        logPpcsInitialConnectWindowFailure(
                            deviceId = route.deviceId,
                            state = model.state.value,
                            trigger = trigger,
                            throwable = throwable,
                        )
                        return@launch
                    }
                    // A non-forced start rethrows cancellation so the job ends as cancelled. Any
                    // other error is only logged.
                    if (throwable is CancellationException) throw throwable
                    logPpcsInitialConnectWindowFailure(
                        deviceId = route.deviceId,
                        state = model.state.value,
                        trigger = trigger,
                        throwable = throwable,
                    )
                }
            }
        }
    }

    // Dismisses the stop loading state first, then has stopLivePreview tear the preview down
    // through the shared state holders. clearStartedConfig and proactivelyDisconnectTunnel are
    // passed straight through.
    suspend fun stopPreviewSession(
        trigger: String,
        clearStartedConfig: Boolean,
        proactivelyDisconnectTunnel: Boolean,
        resetInitialAutoRetryState: Boolean,
    ) {
        model.dismissLoadingForStop()
        stopLivePreview(
            previewView = previewView,
            renderTarget = renderTarget,
            startedConfig = startedConfig,
            clearStartedConfig = clearStartedConfig,
            proactivelyDisconnectTunnel = proactivelyDisconnectTunnel,
            deviceId = route.deviceId,
            trigger = trigger,
            state = model.state.value,
            hasPreviewFrame = hasPreviewFrame,
            previewStartWatchdogJob = previewStartWatchdogJob,
            surfaceReady = surfaceReady,
            glViewResumed = glViewResumed,
        )
        // #region agent log
        AgentDebugLog.log(
            hypothesisId = "H12_H15",
            location = "RouteAssemblies.kt:startPreviewSession",
            message = "startPreviewSession",
            data = mapOf(
                "trigger" to trigger,
                "timeoutMs" to PpcsInitialConnectWindow.BOUNDED_BUDGET_MS,
                "requestTimeoutMs" to LiveViewViewModel.DEFAULT_REQUEST_TIMEOUT_MS,
                "allowedPhaseBudgets" to listOf(
                    "user_preflight",
                    "pre_preview_retry_grace",
                    "service_one_release_recovery",
                ),
                "grantIssuedOnce" to true,
                "previewOwnerScopeActive" to lifecycleOwner.lifecycle.currentState.isAtLeast(
                    Lifecycle.State.STARTED
                ),
            ),
        )
        // #endregion
    }

    // Runs again whenever the cached firmware changes. The previous values are read before they
    // are overwritten, so the log records the change from old to new; on the first run "previous"
    // is whatever those fields already held.
    LaunchedEffect(model.state.value.cachedFirmware) {
        val previousApp = previousIpcEnableApp
        val previousImplLevel = previousIpcEnableImplLevel
        val nextApp = model.state.value.cachedFirmware?.ipcEnableApp
        val nextImplLevel = model.state.value.cachedFirmware?.ipcEnableImplLevel
        previousIpcEnableApp = nextApp
        previousIpcEnableImplLevel = nextImplLevel
        // #region agent log
        AgentDebugLog.log(
            logTag = "LiveViewFlow",
            phase = "route",
            event = "profile_version_changed",
            values = mapOf(
                "deviceId" to route.deviceId,
                "previousApp" to previousApp,
                "previousImplLevel" to previousImplLevel,
                "nextApp" to nextApp,
                "nextImplLevel" to nextImplLevel,
            ),
            hypothesisId = "A",
        )
        // #endregion
    }

    // The back press goes to an open dialog first, then to leaving fullscreen, and only then
    // navigates up with a thumbnail refresh if one is pending.
    BackHandler(onBack = {
        // An open dialog takes the back press first
        if (!consumeDialogBackIfNeeded(activity)) {
            if (isFullscreen.value) {
                requestExitFullscreen(controller = fullscreenController)
            } else {
                navigateUpWithThumbnailRefreshIfNeeded(navigationState, route, navigateUp, thumbnailRefreshPending)
            }
        }
    })

    // The collector restarts whenever surface readiness or the prepared lease changes. It maps
    // each state to "mentions a password error" by checking the error code, the message, the error
    // text and the FATAL phase name against fixed phrases.
    LaunchedEffect(model, surfaceReady.value, preparedSessionLease.value) {
        model.state
            .map { snapshot ->
                listOfNotNull(
                    snapshot.lastError?.code,
                    snapshot.lastError?.message,
                    snapshot.error,
                    snapshot.phase.takeIf { it == LiveViewPhase.FATAL }?.name,
                ).any { candidate ->
                    candidate.contains("password", ignoreCase = true) ||
                        candidate.contains("password error", ignoreCase = true) ||
                        candidate.contains("账号或密码错误")
                }
            }
            .distinctUntilChanged()
            .filter { it }
            .collect {
                // #region agent log
                AgentDebugLog.log(
                    logTag = "PpcsLeaseService",
                    phase = "password_error_dialog",
                    event = "trigger",
                    values = mapOf(
                        "deviceId" to route.deviceId,
                        "surfaceReady" to isSurfaceReady(surfaceReady),
                        "latestLease" to preparedSessionLease.value?.let(AgentDebugLog::describeLease),
                        "lifecycleState" to lifecycleOwner.lifecycle.currentState.name,
                        "resumed" to lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
                        "stack" to AgentDebugLog.stackSummary("LookCam", limit = 10),
                    ),
                    hypothesisId = "H10_H45",
                )
                // #endregion
                showPasswordErrorDialog()
            }
    }

    // Maps resume, pause and stop events to the preview handlers, and on dispose removes the
    // observer and tears everything down.
    DisposableEffect(lifecycleOwner, model) {
        val onLifecycleEvent: (Lifecycle.Event) -> Unit = { event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> handleViewResumed()
                Lifecycle.Event.ON_PAUSE -> handleViewPaused()
                Lifecycle.Event.ON_STOP -> handleViewStopped()
                else -> Unit
            }
        }
        val observer = LifecycleEventObserver { _, event -> onLifecycleEvent(event) }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            fullscreenController.cancel()
            forceFreshSessionOnNextStart.value = false
            previewStartWatchdogJob.value?.cancel()
            previewStartWatchdogJob.value = null
            previewResumeWatchdogJob.value?.cancel()
            previewResumeWatchdogJob.value = null
            previewLifecycleJob.value?.cancel()
            previewLifecycleJob.value = null
            // Pending posts are cleared before the start job is cancelled, so a queued start
            // cannot launch a fresh job after teardown.
            readyHost.removeCallbacksAndMessages(null)
            previewStartJob.value?.cancel()
            previewStartJob.value = null
            // Wrapped in runCatching so a failed stop does not skip the cleanup steps after it.
            runCatching { stopLivePreviewBlocking() }
            SettingsDirtyTracker.consume(route.deviceId)
            lifecycleOwner.lifecycle.removeObserver(observer)
            qualityDialog.value?.dismiss()
            qualityDialog.value = null
            // Releases the lease with destroyBridge = true, which ends the session that forced
            // starts had been reusing.
            releasePreparedSession(
                preparedSessionLease = preparedSessionLease,
                deviceId = route.deviceId,
                reason = "route.dispose",
                destroyBridge = true,
            )
        }
    }

    // Entering fullscreen switches to landscape. Leaving it restores orientation only when
    // playback is not itself in fullscreen; otherwise nothing happens.
    LaunchedEffect(isFullscreen.value) {
        when {
            isFullscreen.value -> fullscreenController.enterLandscape()
            !isPlaybackFullscreen(isFullscreen) -> fullscreenController.exitFullscreen()
        }
    }

    LiveViewRouteScreen(
        model = model,
        route = route,
        frameCount = frameCount,
        showHeader = LiveViewHeaderVisibility.shouldShowHeader(
            isFullscreen = isFullscreen.value
        ),
        loadingPhase = model.frameRenderLoadingPhase,
        isFullscreen = LiveViewFullscreenRequestGuard.isFullscreen(isFullscreen),
        onToggleFullscreen = ::toggleFullscreen,
        onBack = navigateUp,
        onLock = ::showLockConfirmDialog,
        onQuality = ::showQualityDialog,
        onTrim = {
            scope.launchSingleFlight(trimAction) {
                launchRouteAction()
            }
        },
        onSettings = openSettings@{
            // Clicks on the settings control within 500 ms of the last accepted one are ignored.
            if (!consumeSharedControlClick(SharedControlSurfaceId.LIVE_SETTINGS, 500L)) {
                return@openSettings
            }
            beginSettingsNavigationTransition(
                navigationState = navigationState,
                scope = scope,
                dialogSync = dialogSync,
                models = listOf(model),
                navigate = {
                    navigateBack()
                    navigationState.settingsReturnTarget.value = SharedReturnTarget(
                        route = SettingsReturnRoutes.LIVE_VIEW,
                        deviceId = route.deviceId,
                        isMultiView = false,
                    )
                    navigationState.pendingSettingsOriginRoute.value =
                        com.pelvivio.look_cam.navigation.SettingsOriginRoute.LiveView(route.deviceId)
                    navigationState.settingsRequests.tryEmit(SettingsRequest())
                },
            )
        },
        onFullscreenBack = {
            requestExitFullscreen(controller = fullscreenController)
        },
        onPreviewViewCreated = { view ->
            previewView.value = view
            surfaceReady.value = false
            glViewResumed.value = false
            view.setDisplayNum(1)
            view.setLayout(1)
            view.setExclusive(true)
            view.setVideoGestureEnabled(true)
            view.setTouchHandlingEnabled(true)
            view.isFocusable = false
            view.isFocusableInTouchMode = false
            // Each decoded YUV frame is drawn into the current preview view
            renderTarget.value = YuvRenderTarget { yuv, width, height ->
                val currentView = previewView.value ?: return@YuvRenderTarget
                frameCount.incrementAndGet()
                currentView.currentDisplay().displayVideo(yuv, width, height, 0)
                currentView.requestFrameRender()
                model.dismissLoadingAfterFrameRenderIfNeeded()
            }
            if (
                routeResumed.value &&
                !previewPausedForBackground.value &&
                !pendingResumeAfterSurfaceReady.value
            ) {
                // Resumes at once only when the route is resumed, not paused for background, and
                // not waiting on a surface-ready resume. Otherwise a later lifecycle or surface
                // path does it.
                resumePreviewHost(
                    previewView = previewView,
                    surfaceReady = surfaceReady,
                    glViewResumed = glViewResumed,
                    reason = "preview.createdWhileResumed",
                )
            }
        },
        onHostActivated = {
            // 宿主激活时无需处理
        },
        onHostDeactivated = {
            // 离开宿主时立即停止渲染
            setGlViewResumed(glViewResumed, false)
            setPreviewView(previewView, null)
            setSurfaceReady(surfaceReady, false)
            setRenderTarget(renderTarget, null)
        },
        surfaceHostGeneration = surfaceHostGeneration,
    )
}

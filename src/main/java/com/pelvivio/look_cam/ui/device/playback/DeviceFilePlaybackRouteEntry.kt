/*
 * Runs one playback route. It builds a view model for the route entry, keeps the route's state in
 * remembered holders, and connects lifecycle, surface and button events to one start function and
 * one release function. Each start and each release adds one to playbackStartGeneration, so a
 * start launched earlier holds a smaller number than the counter. A release stops the controller
 * in a job kept in releaseJob, and the next start passes that job on as pendingRelease. Going to
 * the background pauses playback; coming back resumes it and arms a watchdog that restarts on a
 * fresh session if no progress arrives. Fullscreen and control visibility run through
 * PlaybackFullscreenOrientationController, which reads and writes this function's state through
 * lambdas.
 */
package com.pelvivio.look_cam.ui.device.playback

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import android.view.ViewTreeObserver
import com.pelvivio.dialog.api.alert
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.result.AlertResult
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.DeviceFilePlaybackRoute
import com.pelvivio.look_cam.ppcs.media.live.PlaybackFileConfig
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ui.common.FullscreenEntrySource
import com.pelvivio.look_cam.ui.common.PlaybackFullscreenOrientationController
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.compose.interop.rememberRouteViewModel
import com.pelvivio.look_cam.ui.device.LivePreviewUiError
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val TAG = "DeviceFilePlaybackRouteEntry"
/**
 * In fullscreen, the controls hide 4 000 ms after the latest showChrome call.
 */
private const val CHROME_AUTO_HIDE_MS = 4_000L
/**
 * The play/pause feedback stays visible for 600 ms after the most recent toggle.
 */
private const val PLAY_PAUSE_FEEDBACK_MS = 600L
/**
 * A resume gets 8 000 ms to report progress before the watchdog releases it and starts again.
 */
private const val RESUME_WATCHDOG_MS = 8_000L

/**
 * Plays one file from the camera's SD card over P2P: the view model loads the device password,
 * the first surface starts the stream, background pauses it and the next start resumes it.
 */
@Composable
fun DeviceFilePlaybackRouteEntry(
    route: DeviceFilePlaybackRoute,
    onNavigateBack: () -> Boolean,
    onUiEvent: (UiEvent) -> Unit,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    // Jobs that must outlive this composition, such as starting, stopping and background pausing,
    // run in this activity's lifecycleScope instead of the composition scope.
    val activity = rememberMainActivity()
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val logger = remember { ServiceLocator.logger }
    // Keyed by entryToken, so recompositions reuse one factory, and only a new entry of the route
    // builds a new one.
    val factory = remember(route.entryToken) {
        DeviceFilePlaybackViewModel.Factory(
            deviceId = route.deviceId,
            remotePath = route.remotePath,
            fileName = route.fileName,
            repository = ServiceLocator.deviceRepository,
            controller = ServiceLocator.livePreviewController(route.deviceId),
            logger = logger,
        )
    }
    // The entryToken in the key gives each route entry its own view model, even when two entries
    // share the same device and file.
    val vm: DeviceFilePlaybackViewModel = rememberRouteViewModel(
        route = route,
        key = "device-playback-${route.entryToken}",
        factory = factory,
    )
    val uiState by vm.uiState.collectAsStateWithLifecycle()
    val playbackConfig by vm.playbackConfig.collectAsStateWithLifecycle()
    // One-shot events from the view model go straight to onUiEvent, collected only while the
    // lifecycle allows.
    vm.uiEvent.CollectUiEventsWithLifecycle(onUiEvent = onUiEvent)

    val previewView = remember { mutableStateOf<DisplayManagerView?>(null) }
    val renderTarget = remember { mutableStateOf<YuvRenderTarget?>(null) }
    val surfaceReady = remember { mutableStateOf(false) }
    val surfaceHostGeneration = remember { mutableIntStateOf(0) }
    val isFullscreen = remember { mutableStateOf(false) }
    val controlsVisible = remember { mutableStateOf(true) }
    val hideChromeJob = remember { mutableStateOf<Job?>(null) }
    val playPauseFeedbackVisible = remember { mutableStateOf(false) }
    val playPauseFeedbackJob = remember { mutableStateOf<Job?>(null) }
    val autoFullscreenSuppressed = remember { mutableStateOf(false) }
    val fullscreenEntrySource = remember { mutableStateOf<FullscreenEntrySource?>(null) }
    val pendingRestoreUserOrientation = remember { mutableStateOf(false) }

    // The generation counter and the started flag are atomic because coroutines and lifecycle
    // callbacks both read and change them.
    val playbackStartGeneration = remember { AtomicInteger(0) }
    val playbackControllerStarted = remember { AtomicBoolean(false) }
    // The flag starts from the lifecycle's current state instead of waiting for an ON_START event
    // to set it.
    val viewStartedFlag = remember { AtomicBoolean(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) }
    val playbackResumeWatchdogJob = remember { mutableStateOf<Job?>(null) }
    val awaitingResumeFrame = remember { mutableStateOf(false) }
    val backgroundResumePauseGuardUntilElapsedMs = remember { mutableLongStateOf(0L) }
    val currentStartAllowsAutoRetry = remember { mutableStateOf(false) }
    // Eligible starts true and consumed starts false; the auto-retry sets them to false and true,
    // so each composition of this route retries automatically at most once.
    val initialPlaybackAutoRetryEligible = remember { mutableStateOf(true) }
    val initialPlaybackAutoRetryConsumed = remember { mutableStateOf(false) }
    val lastPlaybackPositionMs = remember { mutableLongStateOf(0L) }
    // Set to true by retry, by the watchdog and by the auto-retry; the next start reads it once
    // and clears it.
    val forceFreshSessionOnNextStart = remember { mutableStateOf(false) }
    val backgroundReleaseJob = remember { mutableStateOf<Job?>(null) }
    val releaseJob = remember { mutableStateOf<Job?>(null) }
    val startJob = remember { mutableStateOf<Job?>(null) }
    val backgroundPauseJob = remember { mutableStateOf<Job?>(null) }
    val startedConfig = remember { mutableStateOf<PlaybackFileConfig?>(null) }
    val backgroundPauseRunning = remember { mutableStateOf(false) }
    // The Refs are remembered while their lambdas are reassigned on each composition, so code that
    // received a Ref earlier still calls the latest start and dialog lambdas.
    val startPlayback = remember { Ref.ObjectRef<(PlaybackFileConfig, Boolean) -> Unit>() }
    val showPlaybackEndedDialog = remember { Ref.ObjectRef<() -> Unit>() }

    // Passes this route's state holders to releasePlaybackController, so callers only need to give
    // a reason.
    fun release(reason: String) = releasePlaybackController(
        playbackStartGeneration, playbackControllerStarted, activity, backgroundReleaseJob,
        playbackResumeWatchdogJob, awaitingResumeFrame, backgroundResumePauseGuardUntilElapsedMs,
        releaseJob, startJob, backgroundPauseJob, startedConfig, backgroundPauseRunning, vm, reason,
    )

    // The Boolean says whether a failure of this start may be retried once with a fresh session.
    startPlayback.element = start@{ config, allowAutoRetry ->
        val target = renderTarget.value ?: return@start
        // Each start takes a new number. For example, if a start with number 3 is still running
        // when this one takes 4, the earlier start now holds a number below the counter.
        val generation = playbackStartGeneration.incrementAndGet()
        // The flag is read and then cleared, so only this start sees it. After a retry, this start
        // gets allowWarmSessionReuse = false, and the start after it may reuse a session again.
        val allowWarmSessionReuse = !forceFreshSessionOnNextStart.value
        forceFreshSessionOnNextStart.value = false
        currentStartAllowsAutoRetry.value = allowAutoRetry
        // startedConfig is set before the launch, so the auto-start effect below sees a non-null
        // value and does not start a second time.
        startedConfig.value = config
        // The stop job from the last release is captured now and handed to the coroutine as
        // pendingRelease.
        val pendingRelease = releaseJob.value
        // Launched in the activity's scope, so the start is not cancelled when this composition
        // ends; release drops the reference and bumps the generation instead of cancelling the
        // job.
        startJob.value = activity.lifecycleScope.launch {
            startPlaybackCoroutine(
                pendingRelease, playbackStartGeneration, generation, logger, playbackControllerStarted, vm,
                config, target, allowWarmSessionReuse, viewStartedFlag, playbackResumeWatchdogJob,
                awaitingResumeFrame, backgroundResumePauseGuardUntilElapsedMs, currentStartAllowsAutoRetry,
                initialPlaybackAutoRetryEligible, context, startPlayback, initialPlaybackAutoRetryConsumed,
                lastPlaybackPositionMs, forceFreshSessionOnNextStart, activity, backgroundReleaseJob, releaseJob,
                startJob, backgroundPauseJob, startedConfig, backgroundPauseRunning, showPlaybackEndedDialog,
            )
        }
    }
    // The dialog runs in the composition scope, so leaving the route cancels a dialog that is
    // still waiting.
    showPlaybackEndedDialog.element = {
        scope.launch {
            val result = ServiceLocator.dialogs.alert(
                AlertSpec {
                    title = resources.getString(R.string.playback_end_dialog_title).asUiText()
                    message = resources.getString(R.string.playback_end_dialog_message).asUiText()
                    confirm("replay", resources.getString(R.string.playback_end_action_replay))
                    cancel("back", resources.getString(R.string.playback_end_action_back))
                }
            )
            // Confirming replays from 0 and resets the saved progress first, with auto-retry off.
            // Any other result navigates back. When the config is null, replay does nothing.
            if (result == AlertResult.Confirmed) {
                lastPlaybackPositionMs.longValue = 0L
                vm.playbackConfig.value?.let { startPlayback.element(it.copy(startPos = 0L), false) }
            } else {
                onNavigateBack()
            }
        }
    }

    // Shows the controls, cancels any pending hide and, only in fullscreen, schedules a new hide.
    // For example, a tap at 0 s hides the controls at 4 s, and a second tap at 3 s moves the hide
    // to 7 s.
    fun showChrome() {
        controlsVisible.value = true
        cancelChromeAutoHide(hideChromeJob)
        if (isFullscreen.value) {
            hideChromeJob.value = scope.launch {
                delay(CHROME_AUTO_HIDE_MS)
                controlsVisible.value = false
            }
        }
    }

    // Built again on each composition and never remembered; its getters and setters reach the
    // remembered state, so every instance sees the same fullscreen state. Leaving fullscreen
    // always shows the controls.
    val orientationController = PlaybackFullscreenOrientationController(
        isFullscreen = { isFullscreen.value },
        setFullscreenUi = { fullscreen, showControls ->
            isFullscreen.value = fullscreen
            if (showControls || !fullscreen) showChrome()
        },
        isAutoFullscreenSuppressed = { autoFullscreenSuppressed.value },
        setAutoFullscreenSuppressed = { autoFullscreenSuppressed.value = it },
        fullscreenEntrySource = { fullscreenEntrySource.value },
        setFullscreenEntrySource = { fullscreenEntrySource.value = it },
        isPendingRestoreUserOrientation = { pendingRestoreUserOrientation.value },
        setPendingRestoreUserOrientation = { pendingRestoreUserOrientation.value = it },
        requestedOrientation = { activity.requestedOrientation },
        setRequestedOrientation = { activity.requestedOrientation = it },
    )

    // Each toggle restarts the feedback timer. For example, two toggles 400 ms apart keep the
    // feedback visible until 1 000 ms after the first one.
    fun togglePlayPause() {
        playPauseFeedbackJob.value?.cancel()
        playPauseFeedbackVisible.value = true
        playPauseFeedbackJob.value = scope.launch {
            delay(PLAY_PAUSE_FEEDBACK_MS)
            playPauseFeedbackVisible.value = false
        }
        vm.togglePlayPause()
    }

    fun exit() {
        // In fullscreen, back only leaves fullscreen; a second back leaves the route.
        if (isFullscreen.value) orientationController.requestExitFullscreen() else onNavigateBack()
    }

    // The progress is kept so a retried start resumes where the failed one stopped.
    LaunchedEffect(uiState.positionMs) {
        // Positions of zero are ignored, so a report of zero never erases saved progress; only
        // replay resets it to zero on purpose.
        if (uiState.positionMs > 0L) lastPlaybackPositionMs.longValue = uiState.positionMs
    }

    // Starts once the password is known and a surface can take frames; a running start is kept.
    LaunchedEffect(playbackConfig, renderTarget.value, surfaceReady.value) {
        // The effect runs again only when one of its keys changes. After a release clears
        // startedConfig, playback starts again when the config, render target or surface readiness
        // changes, for example when retry creates a new surface host.
        val config = playbackConfig ?: return@LaunchedEffect
        if (renderTarget.value == null || !surfaceReady.value || startedConfig.value != null) return@LaunchedEffect
        // The start resumes from the saved progress, and auto-retry is allowed only while the
        // single initial retry has not been used.
        startPlayback.element(config.copy(startPos = lastPlaybackPositionMs.longValue), initialPlaybackAutoRetryEligible.value)
    }

    // Stop pauses the stream and start resumes it; the watchdog restarts a resume that shows no frame.
    DisposableEffect(lifecycleOwner, vm) {
        // The observer is added again whenever lifecycleOwner or vm changes, and removed on
        // dispose.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    viewStartedFlag.set(true)
                    vm.markStartedForBackgroundResume()
                    // A resume happens only when the view model asks for it and the controller was
                    // started; otherwise ON_START only marks the route as started.
                    if (vm.uiState.value.shouldResumeWhenStarted && playbackControllerStarted.get()) {
                        // awaitingResumeFrame stays true until markBackgroundResumeActive sees
                        // progress, and the watchdog checks that flag when its time runs out.
                        awaitingResumeFrame.value = true
                        cancelPlaybackResumeWatchdog(playbackResumeWatchdogJob)
                        // Any earlier watchdog was cancelled just above, so only one runs at a
                        // time. The watchdog lives in the composition scope, so leaving the route
                        // cancels it.
                        playbackResumeWatchdogJob.value = scope.launch {
                            delay(RESUME_WATCHDOG_MS)
                            if (awaitingResumeFrame.value) {
                                logger.w(TAG, "background.resume.watchdog restart")
                                // The release comes first and the fresh-session flag is set before
                                // the start, because the start reads and clears that flag. The
                                // restart does not auto-retry.
                                release("resume.watchdog")
                                forceFreshSessionOnNextStart.value = true
                                vm.playbackConfig.value?.let {
                                    startPlayback.element(it.copy(startPos = lastPlaybackPositionMs.longValue), false)
                                }
                            }
                        }
                        // The resume is requested only after the watchdog is armed, so progress
                        // that arrives at once can already clear it.
                        vm.resumeAfterBackground()
                    }
                }

                Lifecycle.Event.ON_STOP -> {
                    viewStartedFlag.set(false)
                    // The view model is paused on every stop. The controller is paused only when
                    // it had been started and the view model asks for a resume on the next start.
                    vm.pauseForBackground()
                    if (playbackControllerStarted.get() && vm.uiState.value.shouldResumeOnStart) {
                        // An earlier pause job is cancelled, so only one controller pause runs at
                        // a time.
                        backgroundPauseJob.value?.cancel()
                        backgroundPauseJob.value = activity.lifecycleScope.launch {
                            // The finally block resets the running flag even when the pause throws
                            // or its job is cancelled.
                            backgroundPauseRunning.value = true
                            try {
                                vm.playbackController.pausePlayback()
                            } finally {
                                backgroundPauseRunning.value = false
                            }
                        }
                    }
                }

                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Losing window focus (a dialog or the shade on top) keeps the chrome on screen.
    val view = LocalView.current
    // Registered against the current view and registered again when the view changes; the returned
    // WindowFocusListenerDisposable is the effect's dispose result.
    DisposableEffect(view) {
        val listener = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
            if (!hasFocus) showChrome()
        }
        val treeObserver = view.viewTreeObserver
        treeObserver.addOnWindowFocusChangeListener(listener)
        WindowFocusListenerDisposable(treeObserver, listener)
    }

    // The controller is released when this effect leaves composition or when vm changes.
    DisposableEffect(vm) {
        onDispose { release("route.dispose") }
    }
    DisposableEffect(activity) {
        PlaybackRouteDisposable(orientationController, activity, hideChromeJob)
    }

    // System back and the top bar's up arrow both go through exit, so both leave fullscreen before
    // leaving the route.
    androidx.activity.compose.BackHandler(onBack = ::exit)

    // Retry releases the controller, reloads only when no config is known yet, forces a fresh
    // session and bumps surfaceHostGeneration, so a new host brings a new render target and the
    // auto-start runs again. A tap hides the controls only when they are visible in fullscreen and
    // otherwise shows them. A new host is set to one exclusive display.
    DeviceFilePlaybackScreen(
        state = uiState,
        logger = logger,
        isFullscreen = isFullscreen.value,
        controlsVisible = controlsVisible.value,
        playPauseFeedbackVisible = playPauseFeedbackVisible.value,
        playPauseFeedbackIsPlaying = uiState.isPlaying,
        onNavigateUp = ::exit,
        onRetryClick = {
            release("retry")
            if (playbackConfig == null) vm.reload()
            // The failed session is not reused; a new surface host starts the stream again.
            forceFreshSessionOnNextStart.value = true
            surfaceHostGeneration.intValue += 1
        },
        onPlayClick = ::togglePlayPause,
        onSurfaceTap = {
            if (controlsVisible.value && isFullscreen.value) controlsVisible.value = false else showChrome()
        },
        onSurfaceDoubleTap = ::togglePlayPause,
        onFullscreenClick = {
            if (isFullscreen.value) orientationController.requestExitFullscreen() else orientationController.requestEnterFullscreen()
        },
        onOrientationChanged = orientationController::onOrientationChanged,
        surfaceHostGeneration = surfaceHostGeneration.intValue,
        onPreviewCreated = { host ->
            previewView.value = host
            host.setDisplayNum(1)
            host.setLayout(1)
            host.setExclusive(true)
            renderTarget.value = YuvRenderTarget { yuv, width, height ->
                val currentView = previewView.value ?: return@YuvRenderTarget
                // Each frame goes to whichever host is current. After that host is released,
                // previewView is null and frames are dropped by the early return.
                currentView.currentDisplay().displayVideo(yuv, width, height, 0)
                currentView.requestFrameRender()
            }
        },
        onPreviewReleased = { host ->
            if (previewView.value === host) {
                // Only the host currently held is cleared, so a late release from a host that
                // retry has already replaced does not drop the new surface or stop its playback.
                previewView.value = null
                renderTarget.value = null
                release("surface.released")
            }
        },
        onPreviewSurfaceReadyChanged = { ready -> surfaceReady.value = ready },
    )
}

/**
 * The field is set to null after cancelling, so later code finds no pending hide.
 */
internal fun cancelChromeAutoHide(state: MutableState<Job?>) {
    state.value?.cancel()
    state.value = null
}

/**
 * The field is set to null, so a new watchdog can be armed and nothing later cancels a job that
 * has already finished.
 */
internal fun cancelPlaybackResumeWatchdog(state: MutableState<Job?>) {
    state.value?.cancel()
    state.value = null
}

/**
 * A progress report while a background resume waits for its frame proves the stream runs again.
 */
internal fun markBackgroundResumeActive(
    vm: DeviceFilePlaybackViewModel,
    logger: Logger,
    awaitingResumeFrame: MutableState<Boolean>,
    playbackResumeWatchdogJob: MutableState<Job?>,
    backgroundResumePauseGuardUntilElapsedMs: MutableLongState,
    reason: String,
) {
    // Acts only while a resume is waiting, so the first progress report after a resume confirms
    // it, and later reports do nothing.
    if (!awaitingResumeFrame.value) return
    logger.d(TAG, "background.resume.active reason=$reason")
    cancelPlaybackResumeWatchdog(playbackResumeWatchdogJob)
    awaitingResumeFrame.value = false
    // The watchdog, the waiting flag and the guard time are all reset before the view model is
    // told, so a second report returns early.
    backgroundResumePauseGuardUntilElapsedMs.longValue = 0L
    vm.onPlaybackResumedFromBackground()
}

/**
 * Makes any pending start stale, cancels the route's playback jobs and stops the controller in a
 * job that the next start waits for.
 */
internal fun releasePlaybackController(
    playbackStartGeneration: AtomicInteger,
    playbackControllerStarted: AtomicBoolean,
    activity: MainActivity,
    backgroundReleaseJob: MutableState<Job?>,
    playbackResumeWatchdogJob: MutableState<Job?>,
    awaitingResumeFrame: MutableState<Boolean>,
    backgroundResumePauseGuardUntilElapsedMs: MutableLongState,
    releaseJob: MutableState<Job?>,
    startJob: MutableState<Job?>,
    backgroundPauseJob: MutableState<Job?>,
    startedConfig: MutableState<PlaybackFileConfig?>,
    backgroundPauseRunning: MutableState<Boolean>,
    vm: DeviceFilePlaybackViewModel,
    reason: String,
) {
    // Bumping the generation makes any start still in flight hold an older number than the
    // counter.
    playbackStartGeneration.incrementAndGet()
    // The start job reference is dropped without cancelling the job; the generation bump above is
    // what marks that start as stale.
    startJob.value = null
    // The background pause is cancelled and its running flag cleared, so a paused state does not
    // outlast the release.
    backgroundPauseJob.value?.cancel()
    backgroundPauseJob.value = null
    backgroundPauseRunning.value = false
    backgroundReleaseJob.value?.cancel()
    backgroundReleaseJob.value = null
    cancelPlaybackResumeWatchdog(playbackResumeWatchdogJob)
    awaitingResumeFrame.value = false
    backgroundResumePauseGuardUntilElapsedMs.longValue = 0L
    // Clearing startedConfig lets the auto-start effect start again the next time its keys change.
    startedConfig.value = null
    playbackControllerStarted.set(false)
    // The controller is read before the launch, so the job stops the controller that was current
    // at release time.
    val controller = vm.playbackController
    // stop runs in the activity's scope, so it finishes even when the route is disposed; the job
    // is kept so the next start can receive it as pendingRelease.
    releaseJob.value = activity.lifecycleScope.launch {
        ServiceLocator.logger.d(TAG, "playback.release reason=$reason")
        controller.stop()
    }
}

/**
 * The first start that fails is retried once on a fresh session from the last position; returns
 * whether the retry took over the error.
 */
internal fun retryInitialPlaybackStartIfNeeded(
    logger: Logger,
    startPlayback: Ref.ObjectRef<(PlaybackFileConfig, Boolean) -> Unit>,
    currentStartAllowsAutoRetry: MutableState<Boolean>,
    initialPlaybackAutoRetryEligible: MutableState<Boolean>,
    initialPlaybackAutoRetryConsumed: MutableState<Boolean>,
    lastPlaybackPositionMs: MutableLongState,
    vm: DeviceFilePlaybackViewModel,
    forceFreshSessionOnNextStart: MutableState<Boolean>,
    playbackStartGeneration: AtomicInteger,
    playbackControllerStarted: AtomicBoolean,
    activity: MainActivity,
    backgroundReleaseJob: MutableState<Job?>,
    playbackResumeWatchdogJob: MutableState<Job?>,
    awaitingResumeFrame: MutableState<Boolean>,
    backgroundResumePauseGuardUntilElapsedMs: MutableLongState,
    releaseJob: MutableState<Job?>,
    startJob: MutableState<Job?>,
    backgroundPauseJob: MutableState<Job?>,
    startedConfig: MutableState<PlaybackFileConfig?>,
    backgroundPauseRunning: MutableState<Boolean>,
    error: LivePreviewUiError,
): Boolean {
    // All three conditions must hold: this start allowed a retry, the route is still eligible, and
    // no retry has been used. For example, the first start passes eligible = true and fails, so it
    // is retried; the retry passes false, so its own failure returns false.
    if (!currentStartAllowsAutoRetry.value ||
        !initialPlaybackAutoRetryEligible.value ||
        initialPlaybackAutoRetryConsumed.value
    ) {
        return false
    }
    // Without a config there is nothing to restart; the flags are left unchanged, so a later
    // failure can still be retried.
    val config = vm.playbackConfig.value ?: return false
    // Both flags are set before the restart, so a failure of the restart itself can never trigger
    // another automatic retry.
    initialPlaybackAutoRetryConsumed.value = true
    initialPlaybackAutoRetryEligible.value = false
    logger.w(TAG, "playback.autoRetry error=$error")
    releasePlaybackController(
        playbackStartGeneration, playbackControllerStarted, activity, backgroundReleaseJob,
        playbackResumeWatchdogJob, awaitingResumeFrame, backgroundResumePauseGuardUntilElapsedMs,
        releaseJob, startJob, backgroundPauseJob, startedConfig, backgroundPauseRunning, vm, "autoRetry",
    )
    // The flag is set after the release and before the start, which reads it and so skips warm
    // session reuse.
    forceFreshSessionOnNextStart.value = true
    startPlayback.element(config.copy(startPos = lastPlaybackPositionMs.longValue), false)
    return true
}

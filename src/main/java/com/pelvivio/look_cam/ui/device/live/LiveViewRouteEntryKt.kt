/*
 * Routes live-view screen events into the preview and control helpers, with all screen state
 * passed in as Compose state holders instead of being kept here. The surface-ready callback
 * chooses between three paths: doing nothing, a deferred background resume through
 * handleViewResumed, or a fresh startPreview. The view-released callback clears hosted state only
 * for the view that is still current. Control buttons forward to LiveViewViewModel and then
 * restart the controls auto-hide timer, while a talk press cancels that timer and a talk release
 * restarts it. The one-line setters each write a single state holder, and the dispose effect
 * cancels the auto-hide job and releases talk.
 */
package com.pelvivio.look_cam.ui.device.live

import android.content.Context
import android.content.res.Resources
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import com.pelvivio.dialog.api.UiText
import com.pelvivio.dialog.api.spec.ValidationMessage
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.navigation.LiveViewRoute
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewConfig
import com.pelvivio.look_cam.ppcs.media.live.LiveStreamOption
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease
import com.pelvivio.look_cam.ui.common.FullscreenEntrySource
import com.pelvivio.look_cam.ui.common.PlaybackFullscreenOrientationController
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.dialog.AppDialogHandle
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Called when the preview surface becomes ready or goes away; resumes or (re)starts the preview as needed.
fun handleLiveViewRouteEntryBoolean(startedConfig: MutableState<LivePreviewConfig?>, routeResumed: MutableState<Boolean>, previewView: MutableState<DisplayManagerView?>, renderTarget: MutableState<YuvRenderTarget?>, surfaceReady: MutableState<Boolean>, glViewResumed: MutableState<Boolean>, activity: MainActivity, model: LiveViewViewModel, renderedFrameCount: AtomicLong, forceFreshSessionOnNextStart: MutableState<Boolean>, hasPreviewFrame: MutableState<Boolean>, surfaceHostGeneration: MutableIntState, previewPausedForBackground: MutableState<Boolean>, initialPreviewAutoRetryEligible: MutableState<Boolean>, initialPreviewAutoRetryConsumed: MutableState<Boolean>, scope: CoroutineScope, currentStartAllowsAutoRetry: MutableState<Boolean>, owner: LifecycleOwner, preparedSessionLease: MutableState<PpcsSessionLease?>, previewStartWatchdogJob: MutableState<Job?>, previewResumeWatchdogJob: MutableState<Job?>, recreatePreviewHostOnResume: MutableState<Boolean>, pendingResumeAfterSurfaceReady: MutableState<Boolean>, previewLifecycleJob: MutableState<Job?>, route: LiveViewRoute, showPasswordErrorDialog: Ref.ObjectRef<() -> Unit>, ready: Boolean): Unit {
    // The flag is stored before any early return, so later resume or start logic can see whether a
    // surface exists even when this call does nothing else.
    surfaceReady.value = ready
    if (!ready) {
        // Losing the surface clears the GL resumed flag, so the next ready callback takes the
        // start path again instead of assuming frames are still flowing.
        glViewResumed.value = false
        return
    }
    // A surface that becomes ready while the route is not resumed only records the flag, and no
    // preview is started from here in that case.
    if (!routeResumed.value) {
        return
    }
    // The host view is resumed before either the resume path or the start path runs, passing a
    // reason tag that names this callback.
    resumePreviewHost(previewView, surfaceReady, glViewResumed, "preview.surfaceReady")
    // A resume from background that was deferred until the surface was ready goes through the
    // full resume path, which has its own start logic, so this function returns instead of also
    // calling startPreview.
    if (previewPausedForBackground.value && pendingResumeAfterSurfaceReady.value) {
        handleViewResumed(activity, model, renderedFrameCount, routeResumed, recreatePreviewHostOnResume, forceFreshSessionOnNextStart, surfaceHostGeneration, previewStartWatchdogJob, surfaceReady, glViewResumed, previewView, renderTarget, hasPreviewFrame, previewPausedForBackground, pendingResumeAfterSurfaceReady, scope, previewResumeWatchdogJob, owner, currentStartAllowsAutoRetry, startedConfig, previewLifecycleJob, initialPreviewAutoRetryEligible, initialPreviewAutoRetryConsumed, preparedSessionLease, route, showPasswordErrorDialog)
        return
    }
    // Example: if pending is true but paused is false, pending is cleared here and control falls
    // through to startPreview, so a stale flag cannot send a later surface-ready call to
    // handleViewResumed.
    if (pendingResumeAfterSurfaceReady.value) {
        pendingResumeAfterSurfaceReady.value = false
    }
    // This is reached only when the surface is ready, the route is resumed and no background
    // resume is waiting, so the same state holders go on to a normal start.
    startPreview(model, scope, startedConfig, routeResumed, previewView, renderTarget, surfaceReady, glViewResumed, forceFreshSessionOnNextStart, hasPreviewFrame, previewPausedForBackground, initialPreviewAutoRetryEligible, initialPreviewAutoRetryConsumed, currentStartAllowsAutoRetry, preparedSessionLease, previewStartWatchdogJob, previewResumeWatchdogJob, route, showPasswordErrorDialog, surfaceHostGeneration, recreatePreviewHostOnResume, pendingResumeAfterSurfaceReady, activity, owner, previewLifecycleJob, false)
}

// Clears the preview state only when the released view is the one currently hosted.
fun onPreviewViewReleased(previewView: MutableState<DisplayManagerView?>, surfaceReady: MutableState<Boolean>, previewStarted: MutableState<Boolean>, renderTarget: MutableState<YuvRenderTarget?>, view: DisplayManagerView): Unit {
    // The identity check (!==) means a release from a view that has already been replaced in
    // previewView leaves the newer view's state untouched.
    if (previewView.value !== view) {
        return
    }
    // Both readiness and started flags drop to false, so the next surface-ready or start call
    // treats the next hosted view as new.
    surfaceReady.value = false
    previewStarted.value = false
    // The view and its render target are cleared together through the shared setters.
    setPreviewView(previewView, null)
    setRenderTarget(renderTarget, null)
}

/**
 * Every button handler below follows one pattern: forward the action to the view model, then
 * restart the controls auto-hide timer with the same visible, locked and job states.
 */
fun handleMuteClick(model: LiveViewViewModel, chromeVisible: MutableState<Boolean>, chromeLocked: MutableState<Boolean>, scope: CoroutineScope, chromeHideJob: MutableState<Job?>): Unit {
    model.onMuteClick()
    resetChromeAutoHideAfterInteraction(chromeVisible, chromeLocked, scope, chromeHideJob)
}

/**
 * Unlike the other handlers, a press only cancels the auto-hide job and does not restart it. The
 * timer is restarted by handleTalkRelease.
 */
fun handleTalkPress(chromeHideJob: MutableState<Job?>, activity: MainActivity, talkPending: MutableState<Boolean>, talkHeld: MutableState<Boolean>, model: LiveViewViewModel, resources: Resources): Unit {
    cancelChromeAutoHide(chromeHideJob)
    // Both the permission request and the talk start are delegated, and talkPending and talkHeld
    // are handed over for that helper to update.
    requestTalkPermissionAndStart(activity, talkPending, talkHeld, model, resources)
}

fun handleTalkRelease(model: LiveViewViewModel, talkHeld: MutableState<Boolean>, chromeVisible: MutableState<Boolean>, chromeLocked: MutableState<Boolean>, scope: CoroutineScope, chromeHideJob: MutableState<Job?>): Unit {
    // Talk is released first and the timer restarted second, the reverse of the order in
    // handleTalkPress.
    releaseTalk(model, talkHeld)
    resetChromeAutoHideAfterInteraction(chromeVisible, chromeLocked, scope, chromeHideJob)
}

fun handleCaptureClick(model: LiveViewViewModel, chromeVisible: MutableState<Boolean>, chromeLocked: MutableState<Boolean>, scope: CoroutineScope, chromeHideJob: MutableState<Job?>): Unit {
    model.onCaptureClick()
    resetChromeAutoHideAfterInteraction(chromeVisible, chromeLocked, scope, chromeHideJob)
}

fun handleRecordClick(model: LiveViewViewModel, chromeVisible: MutableState<Boolean>, chromeLocked: MutableState<Boolean>, scope: CoroutineScope, chromeHideJob: MutableState<Job?>): Unit {
    model.onRecordClick()
    resetChromeAutoHideAfterInteraction(chromeVisible, chromeLocked, scope, chromeHideJob)
}

fun handleFlipHClick(model: LiveViewViewModel, chromeVisible: MutableState<Boolean>, chromeLocked: MutableState<Boolean>, scope: CoroutineScope, chromeHideJob: MutableState<Job?>): Unit {
    model.onFlipHClick()
    resetChromeAutoHideAfterInteraction(chromeVisible, chromeLocked, scope, chromeHideJob)
}

fun handleFlipVClick(model: LiveViewViewModel, chromeVisible: MutableState<Boolean>, chromeLocked: MutableState<Boolean>, scope: CoroutineScope, chromeHideJob: MutableState<Job?>): Unit {
    model.onFlipVClick()
    resetChromeAutoHideAfterInteraction(chromeVisible, chromeLocked, scope, chromeHideJob)
}

fun handleBrightnessClick(model: LiveViewViewModel, chromeVisible: MutableState<Boolean>, chromeLocked: MutableState<Boolean>, scope: CoroutineScope, chromeHideJob: MutableState<Job?>): Unit {
    model.onBrightnessClick()
    resetChromeAutoHideAfterInteraction(chromeVisible, chromeLocked, scope, chromeHideJob)
}

fun handleSaturationClick(model: LiveViewViewModel, chromeVisible: MutableState<Boolean>, chromeLocked: MutableState<Boolean>, scope: CoroutineScope, chromeHideJob: MutableState<Job?>): Unit {
    model.onSaturationClick()
    resetChromeAutoHideAfterInteraction(chromeVisible, chromeLocked, scope, chromeHideJob)
}

fun handleBrightnessSeekStop(model: LiveViewViewModel, chromeVisible: MutableState<Boolean>, chromeLocked: MutableState<Boolean>, scope: CoroutineScope, chromeHideJob: MutableState<Job?>, value: Int): Unit {
    // The seek value reaches the view model unchanged, because no clamping or range check happens
    // here.
    model.onBrightnessSeekStop(value)
    resetChromeAutoHideAfterInteraction(chromeVisible, chromeLocked, scope, chromeHideJob)
}

fun handleSaturationSeekStop(model: LiveViewViewModel, chromeVisible: MutableState<Boolean>, chromeLocked: MutableState<Boolean>, scope: CoroutineScope, chromeHideJob: MutableState<Job?>, value: Int): Unit {
    // As with brightness, the saturation value is passed through as is.
    model.onSaturationSeekStop(value)
    resetChromeAutoHideAfterInteraction(chromeVisible, chromeLocked, scope, chromeHideJob)
}

fun handleLedClick(model: LiveViewViewModel, chromeVisible: MutableState<Boolean>, chromeLocked: MutableState<Boolean>, scope: CoroutineScope, chromeHideJob: MutableState<Job?>): Unit {
    model.onLedClick()
    resetChromeAutoHideAfterInteraction(chromeVisible, chromeLocked, scope, chromeHideJob)
}

fun handleLightClick(model: LiveViewViewModel, chromeVisible: MutableState<Boolean>, chromeLocked: MutableState<Boolean>, scope: CoroutineScope, chromeHideJob: MutableState<Job?>): Unit {
    model.onLightClick()
    resetChromeAutoHideAfterInteraction(chromeVisible, chromeLocked, scope, chromeHideJob)
}

fun handleLockClick(scope: CoroutineScope, lockAction: SingleFlightAction, model: LiveViewViewModel, resources: Resources, chromeVisible: MutableState<Boolean>, chromeLocked: MutableState<Boolean>, chromeHideJob: MutableState<Job?>): Unit {
    // The confirm dialog is shown and the timer is reset in the same call, so the auto-hide
    // countdown restarts while the dialog is open.
    showLockConfirmDialog(scope, lockAction, model, resources)
    resetChromeAutoHideAfterInteraction(chromeVisible, chromeLocked, scope, chromeHideJob)
}

fun handleQualityAction(qualityAction: SingleFlightAction, scope: CoroutineScope, model: LiveViewViewModel, qualityDialog: MutableState<AppDialogHandle?>, openQuality: (List<LiveStreamOption>) -> AppDialogHandle, chromeVisible: MutableState<Boolean>, chromeLocked: MutableState<Boolean>, chromeHideJob: MutableState<Job?>): Unit {
    // openQuality maps a list of stream options to a dialog handle. Both it and qualityDialog go
    // to showQualityDialog, and qualityAction is passed along as well.
    showQualityDialog(qualityAction, scope, model, qualityDialog, openQuality)
    resetChromeAutoHideAfterInteraction(chromeVisible, chromeLocked, scope, chromeHideJob)
}

fun handleCloudTipClick(model: LiveViewViewModel, chromeVisible: MutableState<Boolean>, chromeLocked: MutableState<Boolean>, scope: CoroutineScope, chromeHideJob: MutableState<Job?>): Unit {
    model.onCloudTipClick()
    resetChromeAutoHideAfterInteraction(chromeVisible, chromeLocked, scope, chromeHideJob)
}

fun resolveLiveViewDialogUiText(resources: Resources, message: ValidationMessage): String {
    // The when has no else branch, so it depends on UiText having exactly these two subtypes. Raw
    // text is returned as is, and resource text is formatted with its args spread as varargs. For
    // example, args [3] with a string holding %d yields that string with 3 in place.
    return when (val text = message.text) {
        is UiText.Raw -> text.value
        is UiText.Res -> resources.getString(text.resId, *text.args.toTypedArray())
    }
}

internal fun liveViewUiState(state: State<LiveViewUiState>): LiveViewUiState {
    // When read inside a composable, this value read subscribes the caller to later changes of the
    // state.
    return state.value
}

fun setPreviewView(state: MutableState<DisplayManagerView?>, value: DisplayManagerView?): Unit {
    // Each setter below writes exactly one state holder, and a write to a Compose MutableState
    // schedules recomposition for readers that observed it.
    state.value = value
}

fun setRenderTarget(state: MutableState<YuvRenderTarget?>, value: YuvRenderTarget?): Unit {
    state.value = value
}

internal fun setPreviewConfig(state: MutableState<LivePreviewConfig?>, value: LivePreviewConfig?): Unit {
    // A null value clears the stored preview config.
    state.value = value
}

fun setPreviewLease(state: MutableState<PpcsSessionLease?>, value: PpcsSessionLease?): Unit {
    // Passing null drops the reference to the session lease held in this state.
    state.value = value
}

internal fun setRetryCount(state: MutableIntState, value: Int): Unit {
    // This uses intValue on MutableIntState, which holds the Int without boxing.
    state.intValue = value
}

fun setDialogHandle(state: MutableState<AppDialogHandle?>, value: AppDialogHandle?): Unit {
    // A null value clears the stored dialog handle.
    state.value = value
}

internal fun setFullscreenSource(state: MutableState<FullscreenEntrySource?>, value: FullscreenEntrySource?): Unit {
    state.value = value
}

internal fun setStartJob(state: MutableState<Job?>, value: Job?): Unit {
    state.value = value
}

internal fun setTalkJob(state: MutableState<Job?>, value: Job?): Unit {
    state.value = value
}

internal fun setResumeJob(state: MutableState<Job?>, value: Job?): Unit {
    state.value = value
}

fun setChromeJob(state: MutableState<Job?>, value: Job?): Unit {
    state.value = value
}

// Tears down live-view resources when the route leaves composition.
internal fun orientationDisposeEffect(controller: PlaybackFullscreenOrientationController, activity: MainActivity?, route: LiveViewRoute, qualityAction: SingleFlightAction, lockAction: SingleFlightAction, talkAction: SingleFlightAction, previewAction: SingleFlightAction, previewView: MutableState<DisplayManagerView?>, surfaceReady: MutableState<Boolean>, previewStarted: MutableState<Boolean>, renderTarget: MutableState<YuvRenderTarget?>, previewLease: MutableState<PpcsSessionLease?>, previewConfig: MutableState<LivePreviewConfig?>, startJob: MutableState<Job?>, model: LiveViewViewModel, owner: LifecycleOwner, viewResumed: MutableState<Boolean>, hostReady: MutableState<Boolean>, startPending: MutableState<Boolean>, talkHeld: MutableState<Boolean>, talkPending: MutableState<Boolean>, muted: MutableState<Boolean>, chromeHideJob: MutableState<Job?>, previewRunning: MutableState<Boolean>, fullscreenPending: MutableState<Boolean>, effectScope: DisposableEffectScope): DisposableEffectResult {
    // The cleanup runs when the effect is disposed. The auto-hide job is cancelled before talk is
    // released, so no pending hide fires during teardown.
    return effectScope.onDispose {
        cancelChromeAutoHide(chromeHideJob)
        releaseTalk(model, talkHeld)
    }
}

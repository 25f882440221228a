/*
 * Handles the live preview when the Android view resumes, choosing between rebuilding the preview
 * host, resuming a preview paused for background, and starting the preview normally. The last two
 * run only once a surface is ready and a DisplayManagerView exists; otherwise a pending flag
 * records that the resume must wait. The functions share state through Compose MutableState
 * holders passed in by the caller and read and write the same flags and jobs. A background resume
 * arms a watchdog coroutine that compares the rendered-frame counter with a snapshot after a
 * timeout. If no new frame arrived, the watchdog stops the preview, rebuilds its host and forces a
 * fresh session on the next start.
 */
package com.pelvivio.look_cam.ui.device.live

import android.view.WindowManager
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.navigation.LiveViewRoute
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewConfig
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease
import com.pelvivio.look_cam.ui.device.toAppResult
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Clears the resume-related flags before anything else, so the rebuilt host does not replay an old
 * resume, and sets the flag that makes the next start use a fresh session.
 */
internal fun scheduleFreshPreviewRestart(
    model: LiveViewViewModel,
    previewResumeWatchdogJob: MutableState<Job?>,
    recreatePreviewHostOnResume: MutableState<Boolean>,
    pendingResumeAfterSurfaceReady: MutableState<Boolean>,
    forceFreshSessionOnNextStart: MutableState<Boolean>,
    activity: MainActivity,
    owner: LifecycleOwner,
    previewStartWatchdogJob: MutableState<Job?>,
    currentStartAllowsAutoRetry: MutableState<Boolean>,
    previewPausedForBackground: MutableState<Boolean>,
    hasPreviewFrame: MutableState<Boolean>,
    startedConfig: MutableState<LivePreviewConfig?>,
    previewLifecycleJob: MutableState<Job?>,
    surfaceHostGeneration: MutableIntState,
    surfaceReady: MutableState<Boolean>,
    glViewResumed: MutableState<Boolean>,
    previewView: MutableState<DisplayManagerView?>,
    renderTarget: MutableState<YuvRenderTarget?>,
    reason: String
) {
    // This runs both from the watchdog itself and from other callers, so any remaining resume
    // watchdog is cancelled before the teardown begins.
    cancelPreviewResumeWatchdog(previewResumeWatchdogJob)
    recreatePreviewHostOnResume.value = false
    pendingResumeAfterSurfaceReady.value = false
    // startPreview receives this flag (see the normal resume path below), so the restart after the
    // host is rebuilt opens a new session instead of reusing the old one.
    forceFreshSessionOnNextStart.value = true
    model.onPreviewRestarting()
    // The preview is stopped before the host is recreated, so the watchdogs, lifecycle job and
    // started config belong to the old host while they are torn down.
    fullyStopPreview(
        activity,
        model,
        owner,
        previewStartWatchdogJob,
        previewResumeWatchdogJob,
        currentStartAllowsAutoRetry,
        previewPausedForBackground,
        pendingResumeAfterSurfaceReady,
        hasPreviewFrame,
        startedConfig,
        previewLifecycleJob
    )
    // The reason string is passed only to the host rebuild, and it tags which path caused it, such
    // as "background.resume.timeout" from the watchdog.
    recreatePreviewHost(
        surfaceHostGeneration,
        previewStartWatchdogJob,
        surfaceReady,
        glViewResumed,
        previewView,
        renderTarget,
        hasPreviewFrame,
        reason
    )
}

// Restarts the preview from scratch when no new frame has been rendered
// shortly after resuming from background.
internal fun armPreviewResumeWatchdog(
    scope: CoroutineScope,
    previewResumeWatchdogJob: MutableState<Job?>,
    renderedFrameCount: AtomicLong,
    previewPausedForBackground: MutableState<Boolean>,
    model: LiveViewViewModel,
    recreatePreviewHostOnResume: MutableState<Boolean>,
    pendingResumeAfterSurfaceReady: MutableState<Boolean>,
    forceFreshSessionOnNextStart: MutableState<Boolean>,
    activity: MainActivity,
    owner: LifecycleOwner,
    previewStartWatchdogJob: MutableState<Job?>,
    currentStartAllowsAutoRetry: MutableState<Boolean>,
    hasPreviewFrame: MutableState<Boolean>,
    startedConfig: MutableState<LivePreviewConfig?>,
    previewLifecycleJob: MutableState<Job?>,
    surfaceHostGeneration: MutableIntState,
    surfaceReady: MutableState<Boolean>,
    glViewResumed: MutableState<Boolean>,
    previewView: MutableState<DisplayManagerView?>,
    renderTarget: MutableState<YuvRenderTarget?>,
    expectedFrameCount: Long
) {
    // Cancels any earlier resume watchdog so repeated resumes do not leave several timers racing
    // to restart the preview.
    cancelPreviewResumeWatchdog(previewResumeWatchdogJob)
    previewResumeWatchdogJob.value = scope.launch {
        delay(LIVE_VIEW_BACKGROUND_RESUME_TIMEOUT_MS)
        // The stored reference is cleared before the checks, so the cancel at the start of
        // scheduleFreshPreviewRestart finds no job pointing at this running coroutine.
        previewResumeWatchdogJob.value = null
        // If the app went back to background during the wait, nothing is restarted; the next
        // resume deals with it.
        if (previewPausedForBackground.value) return@launch
        // Progress means the counter strictly passed the snapshot: with a snapshot of 120, a count
        // of 121 skips the restart, while a count still at 120 triggers it.
        if (renderedFrameCount.get() > expectedFrameCount) return@launch
        scheduleFreshPreviewRestart(
            model = model,
            previewResumeWatchdogJob = previewResumeWatchdogJob,
            recreatePreviewHostOnResume = recreatePreviewHostOnResume,
            pendingResumeAfterSurfaceReady = pendingResumeAfterSurfaceReady,
            forceFreshSessionOnNextStart = forceFreshSessionOnNextStart,
            activity = activity,
            owner = owner,
            previewStartWatchdogJob = previewStartWatchdogJob,
            currentStartAllowsAutoRetry = currentStartAllowsAutoRetry,
            previewPausedForBackground = previewPausedForBackground,
            hasPreviewFrame = hasPreviewFrame,
            startedConfig = startedConfig,
            previewLifecycleJob = previewLifecycleJob,
            surfaceHostGeneration = surfaceHostGeneration,
            surfaceReady = surfaceReady,
            glViewResumed = glViewResumed,
            previewView = previewView,
            renderTarget = renderTarget,
            reason = "background.resume.timeout"
        )
    }
}

/**
 * The branches are exclusive and checked in priority order: a pending host rebuild, then a
 * background pause, then a normal start.
 */
internal fun handleViewResumed(
    activity: MainActivity,
    model: LiveViewViewModel,
    renderedFrameCount: AtomicLong,
    viewResumed: MutableState<Boolean>,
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
    owner: LifecycleOwner,
    currentStartAllowsAutoRetry: MutableState<Boolean>,
    startedConfig: MutableState<LivePreviewConfig?>,
    previewLifecycleJob: MutableState<Job?>,
    autoRetryAllowed: MutableState<Boolean>,
    surfaceReadyOnStart: MutableState<Boolean>,
    sessionLease: MutableState<PpcsSessionLease?>,
    route: LiveViewRoute,
    startCallback: Ref.ObjectRef<() -> Unit>
) {
    // Marked resumed first, because startPreview in the normal path receives this state.
    viewResumed.value = true
    // Keeps the screen on while the live view is resumed.
    activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    // A rebuild requested earlier takes precedence; this branch only recreates the host and
    // neither resumes nor starts the preview itself.
    if (recreatePreviewHostOnResume.value) {
        recreatePreviewHostOnResume.value = false
        forceFreshSessionOnNextStart.value = true
        model.onPreviewRestarting()
        return recreatePreviewHost(
            surfaceHostGeneration,
            previewStartWatchdogJob,
            surfaceReady,
            glViewResumed,
            previewView,
            renderTarget,
            hasPreviewFrame,
            "lifecycle.onResume.afterStop"
        )
    }
    if (previewPausedForBackground.value) {
        if (surfaceReady.value && previewView.value != null) {
            // The snapshot is taken before the lifecycle action is launched, so any frame rendered
            // after this moment counts as progress for the watchdog.
            val expectedFrameCount = renderedFrameCount.get()
            launchPreviewLifecycleAction(scope, previewLifecycleJob) {
                // The pause flag must be cleared before the watchdog is armed, because the
                // watchdog quits without restarting while this flag is true.
                previewPausedForBackground.value = false
                pendingResumeAfterSurfaceReady.value = false
                resumePreviewHost(
                    previewView,
                    surfaceReady,
                    glViewResumed,
                    "background.resume"
                )
                // The controller result is converted with toAppResult but not inspected here; a
                // resume that yields no frames is caught by the watchdog instead.
                model.controller.resumePreviewAfterBackground().toAppResult()
                // After a background resume, the UI may still show listening while the controller
                // reports it disabled; in that case the model is told the restore failed.
                if (
                    model.uiState.value.isListening &&
                    !model.controller.isListeningEnabled()
                ) {
                    model.onListeningRestoreFailed()
                }
                // Armed only after the resume calls, so the timeout measures how long the resumed
                // preview takes to render a frame.
                armPreviewResumeWatchdog(
                    scope = scope,
                    previewResumeWatchdogJob = previewResumeWatchdogJob,
                    renderedFrameCount = renderedFrameCount,
                    previewPausedForBackground = previewPausedForBackground,
                    model = model,
                    recreatePreviewHostOnResume = recreatePreviewHostOnResume,
                    pendingResumeAfterSurfaceReady = pendingResumeAfterSurfaceReady,
                    forceFreshSessionOnNextStart = forceFreshSessionOnNextStart,
                    activity = activity,
                    owner = owner,
                    previewStartWatchdogJob = previewStartWatchdogJob,
                    currentStartAllowsAutoRetry = currentStartAllowsAutoRetry,
                    hasPreviewFrame = hasPreviewFrame,
                    startedConfig = startedConfig,
                    previewLifecycleJob = previewLifecycleJob,
                    surfaceHostGeneration = surfaceHostGeneration,
                    surfaceReady = surfaceReady,
                    glViewResumed = glViewResumed,
                    previewView = previewView,
                    renderTarget = renderTarget,
                    expectedFrameCount = expectedFrameCount
                )
            }
        } else {
            // Without a ready surface and view, the resume is deferred and the pause flag stays
            // set, so the deferred path still knows this was a background resume.
            pendingResumeAfterSurfaceReady.value = true
        }
        return
    }
    // Normal resume: the host is resumed and the preview started only when both the surface and
    // the view exist.
    if (surfaceReady.value && previewView.value != null) {
        pendingResumeAfterSurfaceReady.value = false
        resumePreviewHost(
            previewView,
            surfaceReady,
            glViewResumed,
            "lifecycle.onResume"
        )
        startPreview(model, scope, startedConfig, viewResumed, previewView, renderTarget, surfaceReady, glViewResumed, forceFreshSessionOnNextStart, hasPreviewFrame, previewPausedForBackground, autoRetryAllowed, surfaceReadyOnStart, currentStartAllowsAutoRetry, sessionLease, previewStartWatchdogJob, previewResumeWatchdogJob, route, startCallback, surfaceHostGeneration, recreatePreviewHostOnResume, pendingResumeAfterSurfaceReady, activity, owner, previewLifecycleJob, false)
    } else {
        // Deferred like the background case; the pending flag marks that a start is still owed
        // once the surface becomes ready.
        pendingResumeAfterSurfaceReady.value = true
    }
}

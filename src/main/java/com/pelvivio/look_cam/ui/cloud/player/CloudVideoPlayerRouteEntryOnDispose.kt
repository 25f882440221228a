/*
 * Tears down the cloud video player route when its composition effect is disposed. dispose works
 * on the many state holders passed to the constructor. It first deactivates the run guard, so that
 * runs already in flight stop counting as current. It then cancels pending jobs, stops both the
 * plain and the encrypted player, and drops the view and render references. Finally it resets
 * playback state, restores orientation and releases the retained controller for the route's
 * device.
 */
package com.pelvivio.look_cam.ui.cloud.player

import android.net.Uri
import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.CloudVideoPlayerRoute
import com.pelvivio.look_cam.ppcs.media.cloud.CloudEncryptedPlaybackController
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ui.common.PlaybackFullscreenOrientationController
import kotlinx.coroutines.Job

/**
 * 云端回放 route 入口的拆除分支。
 */
internal class CloudVideoPlayerRouteEntryOnDispose
/**
 * Every mutable holder here is written by dispose; the plain lists, flags and strings are only
 * read and passed on to resetPlaybackState.
 */
constructor(private val routePlaybackGuard: CloudVideoPlayerRouteRunGuard, private val encryptedController: CloudEncryptedPlaybackController, private val orientationController: PlaybackFullscreenOrientationController, private val activity: MainActivity, private val route: CloudVideoPlayerRoute, private val routeResumed: MutableState<Boolean>, private val encryptedResumeWatchdogJob: MutableState<Job?>, private val autoHideJob: MutableState<Job?>, private val hidePlayPauseFeedbackJob: MutableState<Job?>, private val playPauseFeedbackVisible: MutableState<Boolean>, private val progressTickerJob: MutableState<Job?>, private val previewView: MutableState<DisplayManagerView?>, private val glViewResumed: MutableState<Boolean>, private val videoView: MutableState<VideoView?>, private val renderTarget: MutableState<YuvRenderTarget?>, private val surfaceReady: MutableState<Boolean>, private val pendingResumeAfterSurfaceReady: MutableState<Boolean>, private val encryptedMode: Boolean, private val encryptedSourceSeeds: List<String>, private val sourceUris: List<Uri>, private val prepared: MutableState<Boolean>, private val currentSourceIndex: MutableIntState, private val resumePositionMs: MutableIntState, private val encryptedIsPlaying: MutableState<Boolean>, private val backgroundResumeInFlight: MutableState<Boolean>, private val backgroundResumePauseGuardUntilElapsedMs: MutableLongState, private val shouldResumePlaybackAfterBackground: MutableState<Boolean>, private val playbackEndedDialogShown: MutableState<Boolean>, private val playbackEndedDialogJob: MutableState<Job?>, private val encryptedFirstFrameGeneration: MutableIntState, private val encryptedProgressGeneration: MutableIntState, private val inferredEncryptedSourceDurationsMs: List<Long>, private val sourceDurationsMs: MutableState<List<Long>>, private val playbackTimePlaceholder: String, private val screenState: MutableState<CloudVideoPlayerUiState>, private val pendingInitialStart: MutableState<Boolean>) : DisposableEffectResult {
    override fun dispose() {
        // Deactivating first bumps the guard's generation, so code that checks isCurrentRun treats
        // its run as stale before the jobs below are cancelled.
        routePlaybackGuard.deactivate()
        routeResumed.value = false
        cancelEncryptedResumeWatchdog(encryptedResumeWatchdogJob)
        cancelAutoHideControls(autoHideJob)
        cancelPlayPauseFeedback(hidePlayPauseFeedbackJob, playPauseFeedbackVisible)
        cancelProgressTicker(progressTickerJob)
        pausePreviewHost(previewView, glViewResumed, "dispose")
        // Both players are stopped whatever encryptedMode is; the ?. skips a VideoView that was
        // never set.
        videoView.value?.stopPlayback()
        encryptedController.stop()
        // References are cleared only after stopping, because stopPlayback is reached through
        // videoView.value above and would be skipped once the value is null.
        renderTarget.value = null
        previewView.value = null
        videoView.value = null
        surfaceReady.value = false
        glViewResumed.value = false
        pendingResumeAfterSurfaceReady.value = false
        // The reset gets the ended-dialog job and flag too, and the lines after it cancel and
        // clear them directly, so they end up cancelled and false whatever the reset did.
        resetPlaybackState(encryptedMode, encryptedSourceSeeds, sourceUris, encryptedResumeWatchdogJob, prepared, currentSourceIndex, resumePositionMs, encryptedIsPlaying, backgroundResumeInFlight, backgroundResumePauseGuardUntilElapsedMs, shouldResumePlaybackAfterBackground, playbackEndedDialogShown, playbackEndedDialogJob, encryptedFirstFrameGeneration, encryptedProgressGeneration, inferredEncryptedSourceDurationsMs, route, sourceDurationsMs, playbackTimePlaceholder, screenState)
        playbackEndedDialogJob.value?.cancel()
        playbackEndedDialogJob.value = null
        playbackEndedDialogShown.value = false
        pendingInitialStart.value = false
        // Orientation is reset locally before the activity re-syncs its policy with the current
        // route.
        orientationController.resetForDispose()
        activity.syncOrientationPolicyWithCurrentRoute()
        // Released last, after encryptedController.stop(), keyed by the route's device id and a
        // dispose tag string.
        ServiceLocator.releaseRetainedCloudEncryptedPlaybackController(route.deviceId, "cloudVideoPlayer.dispose")
    }
}

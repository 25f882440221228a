/*
 * Handles the record toggle for cloud playback. When a recording is active, the guarded call hands
 * off to finishRecording with the playback, surface and recording state. Otherwise it asks the
 * controller to start recording. On a successful start it sets isRecording, launches the record
 * timer in the given scope, renders the recording chrome and shows a toast. A failed start only
 * shows the error message. The playback and surface holders are passed through only so the stop
 * path can act on them.
 */
package com.pelvivio.look_cam.ui.cloud.playback

import android.content.Context
import android.content.res.Resources
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.CloudPlaybackRoute
import com.pelvivio.look_cam.ppcs.media.cloud.CloudEncryptedPlaybackController
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.repository.media.MediaRepository
import com.pelvivio.look_cam.ui.media.toAppResult
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidationStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Toggles recording: finishes an active recording, otherwise starts a new one.
internal suspend fun startRecordingFlow(
    routePlaybackGuard: CloudPlaybackRouteRunGuard,
    playbackController: CloudEncryptedPlaybackController,
    resources: Resources,
    context: Context,
    isRecording: MutableState<Boolean>,
    scope: CoroutineScope,
    recordTimePlaceholder: String,
    recordTimerJob: MutableState<Job?>,
    recordTimeText: MutableState<String>,
    chromeState: MutableState<CloudPlaybackChromeState>,
    route: CloudPlaybackRoute,
    prepared: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    playbackEnded: MutableState<Boolean>,
    playerBuffering: MutableState<Boolean>,
    currentRequest: MutableState<CloudPlaybackPlayRequest?>,
    pendingStartRequest: MutableState<CloudPlaybackPlayRequest?>,
    shouldResumePlaybackAfterBackground: MutableState<Boolean>,
    surfaceReady: MutableState<Boolean>,
    surfaceHostGeneration: MutableIntState,
    previewView: MutableState<DisplayManagerView?>,
    renderTarget: MutableState<YuvRenderTarget?>,
    mediaRepository: MediaRepository,
    localMediaRefreshInvalidationStore: RefreshInvalidationStore,
    ) {
    // Once the route guard is inactive, nothing happens, not even a toast.
    if (!routePlaybackGuard.isActive()) {
        return
    }
    // The current isRecording value picks the branch, so a second tap while recording stops
    // instead of starting again.
    if (isRecording.value) {
        finishRecording(
            routePlaybackGuard,
            playbackController,
            resources,
            context,
            route,
            prepared,
            isPlaying,
            playbackEnded,
            playerBuffering,
            currentRequest,
            pendingStartRequest,
            shouldResumePlaybackAfterBackground,
            surfaceReady,
            surfaceHostGeneration,
            previewView,
            renderTarget,
            mediaRepository,
            localMediaRefreshInvalidationStore,
            recordTimePlaceholder,
            recordTimerJob,
            isRecording,
            recordTimeText,
            chromeState,
            true,
        )
        // Returning here keeps the stop path from falling through into startRecording.
        return
    }
    when (val result = playbackController.startRecording().toAppResult()) {
        is AppResult.Success -> {
            // isRecording is set first, so the timer and renderRecordingState below are given the
            // updated flag.
            isRecording.value = true
            scope.startRecordTimer(
                recordTimePlaceholder,
                recordTimerJob,
                isRecording,
                recordTimeText,
                chromeState,
            )
            // Renders the recording state right away rather than waiting for the timer to update
            // it.
            renderRecordingState(isRecording, recordTimeText, chromeState)
            ServiceLocator.toaster.show(resources.getString(R.string.live_view_record_started))
        }

        is AppResult.Error -> {
            // On failure isRecording stays false and no timer starts; only the error message is
            // shown.
            ServiceLocator.toaster.show(result.message.asString(context))
        }
    }
}

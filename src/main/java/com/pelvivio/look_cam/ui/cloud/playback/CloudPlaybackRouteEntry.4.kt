/*
 * Drives the recording timer and the end of a recording during cloud playback. startRecordTimer
 * launches a coroutine that writes an elapsed mm:ss label about once per second and re-renders the
 * chrome. finishRecording asks the playback controller to stop recording, then tears that timer
 * down whether or not the stop succeeded. Both functions share the job, running-flag, text and
 * chrome states, so finishRecording must receive the same states passed to startRecordTimer. The
 * timer loop ends once its coroutine is cancelled or the running flag reads false.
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
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal fun CoroutineScope.startRecordTimer(
    timerTag: String,
    recordTimerJob: MutableState<Job?>,
    isTimerRunning: MutableState<Boolean>,
    recordTimeText: MutableState<String>,
    chromeState: MutableState<CloudPlaybackChromeState>
) {
    // Runs the stop path on these same states before the flag is set true and a new job is stored,
    // so an earlier timer is handled before the new one starts.
    stopRecordTimer(timerTag, recordTimerJob, isTimerRunning, recordTimeText, chromeState)
    // The flag must be true before launching; otherwise the loop condition fails on its first
    // check and no time is ever written.
    writeRecording(isTimerRunning, true)
    writeRecordTimerJob(
        recordTimerJob,
        launch {
            // Ticks once per second while recording, showing the elapsed time as mm:ss.
            var second = 0
            while (isActive && readRecording(isTimerRunning)) {
                // At second 75 this gives 75 / 60 = 1 and 75 % 60 = 15, so "01:15". Minutes are
                // not capped at 59, so one hour reads "60:00".
                val nextText = String.format(Locale.getDefault(), "%02d:%02d", second / 60, second % 60)
                writeRecordTimeText(recordTimeText, nextText)
                renderRecordingState(isTimerRunning, recordTimeText, chromeState)
                // The delay comes after the write, so "00:00" appears at once rather than a second
                // later.
                delay(1000L)
                second += 1
            }
        }
    )
}

internal suspend fun finishRecording(
    guard: CloudPlaybackRouteRunGuard,
    controller: CloudEncryptedPlaybackController,
    resources: Resources,
    context: Context,
    route: CloudPlaybackRoute,
    isRecording: MutableState<Boolean>,
    isPreviewing: MutableState<Boolean>,
    isConnected: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    pendingRequest: MutableState<CloudPlaybackPlayRequest?>,
    lastRequest: MutableState<CloudPlaybackPlayRequest?>,
    isFullscreen: MutableState<Boolean>,
    isMuted: MutableState<Boolean>,
    elapsedSeconds: MutableIntState,
    displayView: MutableState<DisplayManagerView?>,
    renderTarget: MutableState<YuvRenderTarget?>,
    mediaRepository: MediaRepository,
    refreshStore: RefreshInvalidationStore,
    timerTag: String,
    recordTimerJob: MutableState<Job?>,
    isTimerRunning: MutableState<Boolean>,
    recordTimeText: MutableState<String>,
    chromeState: MutableState<CloudPlaybackChromeState>,
    showToast: Boolean
) {
    // When the guard reports the run is no longer active, nothing is stopped, logged or shown, and
    // the timer is left as it is.
    if (!guard.isActive()) return
    logRouteEvent(
        route,
        guard,
        isRecording,
        isPreviewing,
        isConnected,
        isLoading,
        pendingRequest,
        lastRequest,
        isFullscreen,
        isMuted,
        elapsedSeconds,
        displayView,
        renderTarget,
        "record.stop.request",
        "showToast=$showToast"
    )
    // Only Success and Error are handled. Both branches stop the timer, so the recording display
    // ends even when the controller fails to stop.
    when (val result = controller.stopRecording().toAppResult()) {
        is AppResult.Success -> {
            // Only a successful stop reports a local media change to the repository and refresh
            // store; a failed stop leaves them untouched.
            notifyLocalMediaChanged(mediaRepository, refreshStore, route)
            stopRecordTimer(timerTag, recordTimerJob, isTimerRunning, recordTimeText, chromeState)
            logRouteEvent(
                route,
                guard,
                isRecording,
                isPreviewing,
                isConnected,
                isLoading,
                pendingRequest,
                lastRequest,
                isFullscreen,
                isMuted,
                elapsedSeconds,
                displayView,
                renderTarget,
                "record.stop.success",
                "showToast=$showToast"
            )
            // showToast lets callers finish silently, while the log still records the outcome
            // either way.
            if (showToast) {
                ServiceLocator.toaster.show(resources.getString(R.string.live_view_record_saved))
            }
        }

        is AppResult.Error -> {
            stopRecordTimer(timerTag, recordTimerJob, isTimerRunning, recordTimeText, chromeState)
            logRouteEvent(
                route,
                guard,
                isRecording,
                isPreviewing,
                isConnected,
                isLoading,
                pendingRequest,
                lastRequest,
                isFullscreen,
                isMuted,
                elapsedSeconds,
                displayView,
                renderTarget,
                "record.stop.error",
                "showToast=$showToast message=${result.message.asString(context)}"
            )
            if (showToast) {
                // The same error message appears in both the log entry and the toast.
                ServiceLocator.toaster.show(result.message.asString(context))
            }
        }
    }
}

/*
 * Wraps cancelPlaybackScrub as a no-argument function object, so callers can pass the cancel step
 * around as a plain () -> Unit without handling the guard and scrub state themselves.
 */
package com.pelvivio.look_cam.ui.cloud.playback

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class CancelPlaybackScrubAction(
    private val routePlaybackGuard: CloudPlaybackRouteRunGuard,
    private val pendingTimelinePlayJob: MutableState<Job?>,
    private val pendingTimelinePlaybackPosition: MutableState<CloudPlaybackTimelinePosition?>,
    private val timelinePlaybackDelayPassed: MutableState<Boolean>,
    private val isTimelineScrubbing: MutableState<Boolean>,
    private val activeScrubBaseDay: MutableState<String?>,
    private val lastScrubPreviewDay: MutableState<String?>,
    private val chromeState: MutableState<CloudPlaybackChromeState>,
) : () -> Unit {
    /**
     * Each call forwards the same state holders, so it acts on their values at call time rather
     * than on values captured at construction.
     */
    override fun invoke() {
        cancelPlaybackScrub(
            routePlaybackGuard,
            pendingTimelinePlayJob,
            pendingTimelinePlaybackPosition,
            timelinePlaybackDelayPassed,
            isTimelineScrubbing,
            activeScrubBaseDay,
            lastScrubPreviewDay,
            chromeState,
        )
    }
}

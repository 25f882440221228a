/*
 * Returned from a DisposableEffect to undo playback-screen state on leaving composition: it resets
 * fullscreen orientation, cancels the pending chrome auto-hide job held in the shared state, then
 * re-syncs the activity's orientation policy.
 */
package com.pelvivio.look_cam.ui.device.playback

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.ui.common.PlaybackFullscreenOrientationController
import kotlinx.coroutines.Job

internal class PlaybackRouteDisposable(
    private val orientationController: PlaybackFullscreenOrientationController,
    private val activity: MainActivity,
    private val hideChromeJobState: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        orientationController.resetForDispose()
        cancelChromeAutoHide(hideChromeJobState)
        // Runs after the controller reset, so the activity's route-based orientation policy is the
        // last one applied.
        activity.syncOrientationPolicyWithCurrentRoute()
    }
}

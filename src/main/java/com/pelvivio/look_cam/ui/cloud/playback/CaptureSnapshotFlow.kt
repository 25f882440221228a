/*
 * Takes a snapshot from the cloud playback controller and reports the outcome by toast. On success
 * it also runs notifyLocalMediaChanged with the repository, invalidation store and route before
 * showing the capture-success text.
 */
package com.pelvivio.look_cam.ui.cloud.playback

import android.content.Context
import android.content.res.Resources
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.CloudPlaybackRoute
import com.pelvivio.look_cam.ppcs.media.cloud.CloudEncryptedPlaybackController
import com.pelvivio.look_cam.repository.media.MediaRepository
import com.pelvivio.look_cam.ui.media.toAppResult
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidationStore

internal suspend fun captureSnapshotFlow(
    routePlaybackGuard: CloudPlaybackRouteRunGuard,
    playbackController: CloudEncryptedPlaybackController,
    resources: Resources,
    context: Context,
    mediaRepository: MediaRepository,
    localMediaRefreshInvalidationStore: RefreshInvalidationStore,
    route: CloudPlaybackRoute,
    ) {
    // Once the route guard reports inactive, nothing is captured and no toast is shown.
    if (!routePlaybackGuard.isActive()) {
        return
    }
    // toAppResult turns the controller's result into an AppResult, so the when needs only the
    // Success and Error branches.
    when (val result = playbackController.captureSnapshot().toAppResult()) {
        is AppResult.Success -> {
            notifyLocalMediaChanged(
                mediaRepository,
                localMediaRefreshInvalidationStore,
                route,
            )
            ServiceLocator.toaster.show(resources.getString(R.string.live_view_capture_success))
        }

        is AppResult.Error -> {
            // The error message is resolved with the Context, while the success text comes from
            // Resources.
            ServiceLocator.toaster.show(result.message.asString(context))
        }
    }
}

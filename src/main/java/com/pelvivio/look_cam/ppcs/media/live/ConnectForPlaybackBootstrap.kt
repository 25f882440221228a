/*
 * Opens a playback session through the controller's session opener, passing the controller's
 * virtual device id and password.
 */
package com.pelvivio.look_cam.ppcs.media.live

import com.pelvivio.look_cam.ppcs.session.PpcsSessionPurpose

internal suspend fun LivePreviewControllerImpl.connectForPlaybackBootstrap(
    allowWarmSessionReuse: Boolean,
): LivePreviewSessionOpenResult {
    return sessionOpener.connectForPreview(
        virtualDeviceId = virtualId,
        password = password,
        allowWarmSessionReuse = allowWarmSessionReuse,
        purpose = PpcsSessionPurpose.Playback,
    )
}

/*
 * Opens a preview session for start-up with the controller's virtual device id and password.
 */
package com.pelvivio.look_cam.ppcs.media.live

internal suspend fun LivePreviewControllerImpl.connectForStartBootstrap(
    allowWarmSessionReuse: Boolean,
): LivePreviewSessionOpenResult {
    // No purpose is passed, so the opener's own default applies.
    return sessionOpener.connectForPreview(
        virtualDeviceId = virtualId,
        password = password,
        allowWarmSessionReuse = allowWarmSessionReuse,
    )
}

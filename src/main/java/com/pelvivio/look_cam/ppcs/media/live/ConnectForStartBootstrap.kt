package com.pelvivio.look_cam.ppcs.media.live

/**
 * Leaves out purpose, so the default of connectForPreview applies; warm-session reuse is left to
 * the caller.
 */
private suspend fun LivePreviewControllerImpl.connectForStartBootstrap(
    allowWarmSessionReuse: Boolean,
): LivePreviewSessionOpenResult {
    return sessionOpener.connectForPreview(
        virtualId = virtualId,
        password = password,
        allowWarmSessionReuse = allowWarmSessionReuse,
    )
}

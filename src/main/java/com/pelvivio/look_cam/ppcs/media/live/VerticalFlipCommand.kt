/*
 * Sends a vertical flip through the controller's command sender and returns its result.
 */
package com.pelvivio.look_cam.ppcs.media.live

import com.pelvivio.look_cam.ppcs.session.PpcsCommandResult

internal suspend fun LivePreviewControllerImpl.verticalFlipCommand(): PpcsCommandResult {
    return sessionCommandSender.verticalFlip()
}

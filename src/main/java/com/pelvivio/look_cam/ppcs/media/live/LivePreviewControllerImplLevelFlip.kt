/*
 * Sends a level flip through the controller's command sender and returns the raw command result.
 */
package com.pelvivio.look_cam.ppcs.media.live

import com.pelvivio.look_cam.ppcs.session.PpcsCommandResult

internal suspend fun levelFlipCommand(impl: LivePreviewControllerImpl): PpcsCommandResult =
    impl.sessionCommandSender.levelFlip()

/*
 * Switches the device light by sending a set-light request whose status is 1 when enabled and 0
 * when disabled.
 */
package com.pelvivio.look_cam.ppcs.media.live

import com.pelvivio.look_cam.ppcs.protocol.media.PpcsSetLightRequest
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResult

internal suspend fun setLightCommand(impl: LivePreviewControllerImpl, enabled: Boolean): PpcsCommandResult =
    impl.sessionCommandSender.setLight(PpcsSetLightRequest(lightStatus = if (enabled) 1 else 0))

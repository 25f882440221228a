/*
 * Switches the device LED by sending a set-LED request whose status is 1 when enabled and 0 when
 * disabled.
 */
package com.pelvivio.look_cam.ppcs.media.live

import com.pelvivio.look_cam.ppcs.protocol.media.PpcsSetLedRequest
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResult

internal suspend fun setLedCommand(impl: LivePreviewControllerImpl, enabled: Boolean): PpcsCommandResult =
    impl.sessionCommandSender.setLed(PpcsSetLedRequest(ledStatus = if (enabled) 1 else 0))

/*
 * Sets image brightness: the requested value is clamped to 0..63, placed in a video-info request
 * built from the brightness argument alone, and sent inside the controller's runControlCommand,
 * which yields a LivePreviewResult<Unit>.
 */
package com.pelvivio.look_cam.ppcs.media.live

import com.pelvivio.look_cam.ppcs.protocol.media.PpcsSetDevVideoInfoRequest
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResult
import kotlin.ranges.coerceIn

private suspend fun setBrightnessCommand(impl: LivePreviewControllerImpl, v: Int): PpcsCommandResult =
    impl.sessionCommandSender.setDevVideoInfo(
        PpcsSetDevVideoInfoRequest(brightness = v),
    )

/**
 * Clamping happens before sending, so 80 goes out as 63 and -5 as 0.
 */
internal suspend fun setBrightness(
    impl: LivePreviewControllerImpl,
    value: Int,
): LivePreviewResult<Unit> = impl.runControlCommand { setBrightnessCommand(impl, value.coerceIn(0, 63)) }

/*
 * Sets image saturation the same way brightness is set: the value is clamped to 0..63 and sent in
 * a video-info request built from the saturation argument alone, wrapped by runControlCommand.
 */
package com.pelvivio.look_cam.ppcs.media.live

import com.pelvivio.look_cam.ppcs.protocol.media.PpcsSetDevVideoInfoRequest
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResult
import kotlin.ranges.coerceIn

private suspend fun setSaturationCommand(impl: LivePreviewControllerImpl, v: Int): PpcsCommandResult =
    impl.sessionCommandSender.setDevVideoInfo(
        PpcsSetDevVideoInfoRequest(saturation = v),
    )

/**
 * The range is inclusive, so 63 passes unchanged, 64 becomes 63, and any negative value becomes 0.
 */
internal suspend fun setSaturation(
    impl: LivePreviewControllerImpl,
    value: Int,
): LivePreviewResult<Unit> = impl.runControlCommand { setSaturationCommand(impl, value.coerceIn(0, 63)) }

/*
 * Turns listening on or off through the controller's open-audio command; this call does not
 * suspend.
 */
package com.pelvivio.look_cam.ppcs.media.live

import com.pelvivio.look_cam.ppcs.session.PpcsCommandResult

internal fun setListeningResult(impl: LivePreviewControllerImpl, enabled: Boolean): PpcsCommandResult =
    impl.sendOpenAudioCommand(enabled)

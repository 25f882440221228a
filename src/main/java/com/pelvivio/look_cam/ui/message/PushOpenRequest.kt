package com.pelvivio.look_cam.ui.message

import androidx.lifecycle.SavedStateHandle

internal class PushOpenRequest(
    private val graphHandle: SavedStateHandle,
    private val viewModel: MessageViewModel,
) {
    suspend operator fun invoke(refreshToken: Long) {
        // A zero token means there is no pending push request.
        if (refreshToken == 0L) {
            return
        }
        // A missing or blank id becomes an empty string after trimming and is still handed on.
        val deviceId = graphHandle.get<String>("messagePushDeviceId")
            ?.trim()
            .orEmpty()
        // Consume the request so it is handled only once.
        graphHandle["messagePushRefreshToken"] = 0L
        graphHandle["messagePushDeviceId"] = ""
        // Runs only after the handle is cleared, so a failure here cannot leave the request
        // pending.
        handlePushOpenRequest(viewModel, deviceId)
    }
}

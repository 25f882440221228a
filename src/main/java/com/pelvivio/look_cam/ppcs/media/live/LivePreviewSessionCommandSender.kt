/*
 * Wraps a PpcsSessionManager so live-preview code can send device commands without passing the
 * target device id or timezone each time. Every method reads both providers at call time and
 * passes their values, together with the request, to the matching session-manager extension. A
 * change to the current virtual device id or timezone therefore takes effect on the next command.
 * Queries return typed results that carry a parsed response, most setters return a bare
 * PpcsCommandResult, and send reduces a one-way command to a Boolean.
 */
package com.pelvivio.look_cam.ppcs.media.live

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.sendOneWayTypedCommand
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsDevStreamResponse
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsDevVideoInfoResponse
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevInfoRequest
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevInfoResponse
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevStreamRequest
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.PpcsGetDevVideoInfoRequest
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.getDevInfo
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.getDevStream
import com.pelvivio.look_cam.ppcs.protocol.deviceinfo.getDevVideoInfo
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsLevelFlipRequest
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsOpenAudioRequest
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsOpenLockRequest
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsOpenVideoRequest
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsPlaybackFileRequest
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsSetDevVideoInfoRequest
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsSetLedRequest
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsSetLightRequest
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsVerticalFlipRequest
import com.pelvivio.look_cam.ppcs.protocol.media.levelFlip
import com.pelvivio.look_cam.ppcs.protocol.media.openAudio
import com.pelvivio.look_cam.ppcs.protocol.media.openLock
import com.pelvivio.look_cam.ppcs.protocol.media.openVideo
import com.pelvivio.look_cam.ppcs.protocol.media.playbackFile
import com.pelvivio.look_cam.ppcs.protocol.media.setDevVideoInfo
import com.pelvivio.look_cam.ppcs.protocol.media.setLed
import com.pelvivio.look_cam.ppcs.protocol.media.setLight
import com.pelvivio.look_cam.ppcs.protocol.media.verticalFlip
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsStateResultResponse
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager

/**
 * The providers are lambdas rather than fixed values, so each command uses the id and timezone
 * current when it is sent. In every method the device id provider is invoked before the timezone
 * provider, following Kotlin's left-to-right argument order.
 */
class LivePreviewSessionCommandSender(
    private val sessionManager: PpcsSessionManager,
    private val virtualDeviceIdProvider: () -> String,
    private val timezoneHoursProvider: () -> Int,
) {
    /**
     * Returns true only when the result is PpcsCommandResult.Success. Every other result becomes
     * false, so the caller cannot tell one failure kind from another.
     */
    suspend fun send(request: PpcsJsonCommandRequest): Boolean =
        sessionManager.sendOneWayTypedCommand(
            virtualDeviceIdProvider(),
            request,
            timezoneHours = timezoneHoursProvider(),
        ).let { it is PpcsCommandResult.Success }

    /**
     * The default request lets callers query video info with no arguments. The result carries the
     * parsed PpcsDevVideoInfoResponse, not just a status.
     */
    suspend fun getDevVideoInfo(
        request: PpcsGetDevVideoInfoRequest = PpcsGetDevVideoInfoRequest(),
    ): PpcsTypedCommandResult<PpcsDevVideoInfoResponse> = sessionManager.getDevVideoInfo(
        virtualDeviceIdProvider(),
        request,
        timezoneHoursProvider(),
    )

    /**
     * Follows the same pattern as getDevVideoInfo, typed to PpcsGetDevInfoResponse.
     */
    suspend fun getDevInfo(
        request: PpcsGetDevInfoRequest = PpcsGetDevInfoRequest(),
    ): PpcsTypedCommandResult<PpcsGetDevInfoResponse> = sessionManager.getDevInfo(
        virtualDeviceIdProvider(),
        request,
        timezoneHoursProvider(),
    )

    /**
     * Follows the same pattern, typed to PpcsDevStreamResponse.
     */
    suspend fun getDevStream(
        request: PpcsGetDevStreamRequest = PpcsGetDevStreamRequest(),
    ): PpcsTypedCommandResult<PpcsDevStreamResponse> = sessionManager.getDevStream(
        virtualDeviceIdProvider(),
        request,
        timezoneHoursProvider(),
    )

    /**
     * The only setter-style call here whose result is typed, to PpcsStateResultResponse, so the
     * device's reported state comes back along with success or failure.
     */
    suspend fun openLock(request: PpcsOpenLockRequest): PpcsTypedCommandResult<PpcsStateResultResponse> =
        sessionManager.openLock(
            virtualDeviceIdProvider(),
            request,
            timezoneHoursProvider(),
        )

    /**
     * No response body is parsed here; the caller receives only the untyped command result.
     */
    suspend fun setDevVideoInfo(request: PpcsSetDevVideoInfoRequest): PpcsCommandResult =
        sessionManager.setDevVideoInfo(
            virtualDeviceIdProvider(),
            request,
            timezoneHoursProvider(),
        )

    /**
     * The default request allows a flip with no arguments; levelFlip below works the same way.
     */
    suspend fun verticalFlip(request: PpcsVerticalFlipRequest = PpcsVerticalFlipRequest()): PpcsCommandResult =
        sessionManager.verticalFlip(
            virtualDeviceIdProvider(),
            request,
            timezoneHoursProvider(),
        )

    suspend fun levelFlip(request: PpcsLevelFlipRequest = PpcsLevelFlipRequest()): PpcsCommandResult =
        sessionManager.levelFlip(
            virtualDeviceIdProvider(),
            request,
            timezoneHoursProvider(),
        )

    /**
     * setLed, setLight, openVideo, openAudio and playbackFile have no default request, so every
     * caller must build one explicitly.
     */
    suspend fun setLed(request: PpcsSetLedRequest): PpcsCommandResult = sessionManager.setLed(
        virtualDeviceIdProvider(),
        request,
        timezoneHoursProvider(),
    )

    suspend fun setLight(request: PpcsSetLightRequest): PpcsCommandResult = sessionManager.setLight(
        virtualDeviceIdProvider(),
        request,
        timezoneHoursProvider(),
    )

    suspend fun openVideo(request: PpcsOpenVideoRequest): PpcsCommandResult = sessionManager.openVideo(
        virtualDeviceIdProvider(),
        request,
        timezoneHoursProvider(),
    )

    suspend fun openAudio(request: PpcsOpenAudioRequest): PpcsCommandResult = sessionManager.openAudio(
        virtualDeviceIdProvider(),
        request,
        timezoneHoursProvider(),
    )

    suspend fun playbackFile(request: PpcsPlaybackFileRequest): PpcsCommandResult = sessionManager.playbackFile(
        virtualDeviceIdProvider(),
        request,
        timezoneHoursProvider(),
    )
}

/*
 * Adds PpcsSessionManager extension functions that each send one media or device-control request
 * to a virtual device, pairing the request with a fixed spec object. Most go through
 * sendOneWayTypedCommand with a default PpcsOneWayCommandSpec and return a plain
 * PpcsCommandResult. openLock and openLockVideo instead use sendTypedCommand with a spec that
 * names a reply command, a timeout and a decoder, and they return a typed result holding a
 * PpcsStateResultResponse. Every function also forwards a timezone offset in hours, which defaults
 * to the value TimeUtil reports.
 */
package com.pelvivio.look_cam.ppcs.protocol.media

import com.pelvivio.look_cam.common.time.TimeUtil
import com.pelvivio.look_cam.ppcs.protocol.PpcsOneWayCommandSpec
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandSpec
import com.pelvivio.look_cam.ppcs.protocol.sendOneWayTypedCommand
import com.pelvivio.look_cam.ppcs.protocol.sendTypedCommand
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsStateResultDecoder
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsStateResultResponse
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager

/**
 * Each one-way spec is built once with default settings and shared by every call of its matching
 * function. None of them sets a reply name, timeout or decoder.
 */
private val SetDevVideoInfoSpec = PpcsOneWayCommandSpec()

private val DoCaptureSpec = PpcsOneWayCommandSpec()

private val VerticalFlipSpec = PpcsOneWayCommandSpec()

private val LevelFlipSpec = PpcsOneWayCommandSpec()

private val SetLedSpec = PpcsOneWayCommandSpec()

private val SetLightSpec = PpcsOneWayCommandSpec()

private val SwitchLightSpec = PpcsOneWayCommandSpec()

/**
 * Names "OpenLock" as the command to wait for, allows 2500 ms, and decodes the reply with
 * PpcsStateResultDecoder into a PpcsStateResultResponse.
 */
private val OpenLockSpec = PpcsTypedCommandSpec(
    waitForCmd = "OpenLock",
    timeoutMs = 2_500L,
    decoder = PpcsStateResultDecoder,
)

/**
 * Uses the same 2500 ms timeout and decoder as OpenLockSpec but is keyed on "OpenLockVideo", so
 * openLockVideo waits on its own command name.
 */
private val OpenLockVideoSpec = PpcsTypedCommandSpec(
    waitForCmd = "OpenLockVideo",
    timeoutMs = 2_500L,
    decoder = PpcsStateResultDecoder,
)

private val OpenVideoSpec = PpcsOneWayCommandSpec()

private val OpenAudioSpec = PpcsOneWayCommandSpec()

private val OpenDevVoiceSpec = PpcsOneWayCommandSpec()

private val PlaybackFileSpec = PpcsOneWayCommandSpec()

private val PauseLiveviewSpec = PpcsOneWayCommandSpec()

/**
 * The timezoneHours default is evaluated at each call, so a caller that omits it sends the offset
 * TimeUtil reports at that moment. Passing a value overrides it.
 */
suspend fun PpcsSessionManager.setDevVideoInfo(
    virtualDeviceId: String,
    request: PpcsSetDevVideoInfoRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsCommandResult = sendOneWayTypedCommand(virtualDeviceId, request, SetDevVideoInfoSpec, timezoneHours)

/**
 * The request defaults to a PpcsDoCaptureRequest built with no arguments, so a capture can be
 * triggered with only the device id.
 */
suspend fun PpcsSessionManager.doCapture(
    virtualDeviceId: String,
    request: PpcsDoCaptureRequest = PpcsDoCaptureRequest(),
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsCommandResult = sendOneWayTypedCommand(virtualDeviceId, request, DoCaptureSpec, timezoneHours)

/**
 * Like doCapture, the flip helpers have a no-argument default request, so callers may pass only
 * the device id.
 */
suspend fun PpcsSessionManager.verticalFlip(
    virtualDeviceId: String,
    request: PpcsVerticalFlipRequest = PpcsVerticalFlipRequest(),
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsCommandResult = sendOneWayTypedCommand(virtualDeviceId, request, VerticalFlipSpec, timezoneHours)

suspend fun PpcsSessionManager.levelFlip(
    virtualDeviceId: String,
    request: PpcsLevelFlipRequest = PpcsLevelFlipRequest(),
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsCommandResult = sendOneWayTypedCommand(virtualDeviceId, request, LevelFlipSpec, timezoneHours)

/**
 * Unlike the capture and flip helpers, setLed has no default request, so the caller must build the
 * PpcsSetLedRequest.
 */
suspend fun PpcsSessionManager.setLed(
    virtualDeviceId: String,
    request: PpcsSetLedRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsCommandResult = sendOneWayTypedCommand(virtualDeviceId, request, SetLedSpec, timezoneHours)

suspend fun PpcsSessionManager.setLight(
    virtualDeviceId: String,
    request: PpcsSetLightRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsCommandResult = sendOneWayTypedCommand(virtualDeviceId, request, SetLightSpec, timezoneHours)

/**
 * switchLight has a default request while setLight requires one. Both take the one-way path and
 * return a PpcsCommandResult.
 */
suspend fun PpcsSessionManager.switchLight(
    virtualDeviceId: String,
    request: PpcsSwitchLightRequest = PpcsSwitchLightRequest(),
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsCommandResult = sendOneWayTypedCommand(virtualDeviceId, request, SwitchLightSpec, timezoneHours)

/**
 * Returns a PpcsTypedCommandResult carrying the decoded state response instead of a bare
 * PpcsCommandResult. The command name to wait for and the timeout both come from OpenLockSpec.
 */
suspend fun PpcsSessionManager.openLock(
    virtualDeviceId: String,
    request: PpcsOpenLockRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsTypedCommandResult<PpcsStateResultResponse> = sendTypedCommand(virtualDeviceId, request, OpenLockSpec, timezoneHours)

/**
 * Takes the same path as openLock, but with OpenLockVideoSpec and a PpcsOpenLockVideoRequest.
 */
suspend fun PpcsSessionManager.openLockVideo(
    virtualDeviceId: String,
    request: PpcsOpenLockVideoRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsTypedCommandResult<PpcsStateResultResponse> = sendTypedCommand(virtualDeviceId, request, OpenLockVideoSpec, timezoneHours)

/**
 * openVideo, openAudio and openDevVoice use one-way specs, so they return PpcsCommandResult rather
 * than a decoded response.
 */
suspend fun PpcsSessionManager.openVideo(
    virtualDeviceId: String,
    request: PpcsOpenVideoRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsCommandResult = sendOneWayTypedCommand(virtualDeviceId, request, OpenVideoSpec, timezoneHours)

suspend fun PpcsSessionManager.openAudio(
    virtualDeviceId: String,
    request: PpcsOpenAudioRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsCommandResult = sendOneWayTypedCommand(virtualDeviceId, request, OpenAudioSpec, timezoneHours)

suspend fun PpcsSessionManager.openDevVoice(
    virtualDeviceId: String,
    request: PpcsOpenDevVoiceRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsCommandResult = sendOneWayTypedCommand(virtualDeviceId, request, OpenDevVoiceSpec, timezoneHours)

/**
 * playbackFile and pauseLiveview take required requests and follow the same one-way path as the
 * other stream helpers.
 */
suspend fun PpcsSessionManager.playbackFile(
    virtualDeviceId: String,
    request: PpcsPlaybackFileRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsCommandResult = sendOneWayTypedCommand(virtualDeviceId, request, PlaybackFileSpec, timezoneHours)

suspend fun PpcsSessionManager.pauseLiveview(
    virtualDeviceId: String,
    request: PpcsPauseLiveviewRequest,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsCommandResult = sendOneWayTypedCommand(virtualDeviceId, request, PauseLiveviewSpec, timezoneHours)
